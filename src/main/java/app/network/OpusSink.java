/*
 * Receives a stream's format through onConfig and its encoded payload through onData. Either
 * method may throw IOException back to its caller.
 */
package app.network;

import java.io.IOException;

public interface OpusSink {
    void onConfig(int sampleRate, int channelCount) throws IOException;

    void onData(byte[] data) throws IOException;
}
