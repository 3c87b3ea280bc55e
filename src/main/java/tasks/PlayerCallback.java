package tasks;

import app.bluetooth.AudioSink;
import app.network.CaptureException;
import app.network.ErrorListener;

/**
 * The TTS player's error listener for an AudioSink (kind 4): a player that cannot start or write
 * ends the speech, so the microphone listens again.
 */
public final class PlayerCallback implements ErrorListener {
    public final int kind;
    public final AudioSink sink;

    public PlayerCallback(int kind, AudioSink sink) {
        this.kind = kind;
        this.sink = sink;
    }

    @Override
    public void onError(CaptureException exception) {
        sink.stopPlayback(false);
    }
}
