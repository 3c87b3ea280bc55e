package app.network;

import java.util.LinkedHashMap;

/**
 * Receives a recognized text, whether it is final, and the message it came in.
 */
public interface StatusListener {
    void onStatus(String text, boolean isFinal, LinkedHashMap payload);
}
