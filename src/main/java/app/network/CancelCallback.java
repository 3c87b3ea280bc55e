package app.network;

/**
 * Told that a request was cancelled.
 */
public interface CancelCallback {
    void onCancel();
}
