package app.network;

/**
 * Hears the input level of a running capture; a listener that takes the level from the PCM
 * packets themselves leaves it unheard.
 */
public interface AudioCallbackForwarder {
    default void onLevel(float level) {
    }
}
