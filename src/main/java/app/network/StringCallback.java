package app.network;

/**
 * Callback that delivers a single string result.
 */
public interface StringCallback {

    /**
     * Invoked with the string result of the operation.
     */
    void accept(String value);
}
