package app.network;

/**
 * Hears the input level of a running capture.
 */
public interface AudioCallbackForwarder {
    void onLevel(float level);
}
