package net;

import app.network.AudioCallbackForwarder;
import app.network.ErrorCallback3;
import app.network.OpusRecorder;
import app.network.PacketListener;
import app.payment.TaskRunnable;
import app.payment.UiTaskRunnable;

/**
 * The PCM capture's listener for an Opus recording: each PCM chunk is encoded on the recorder's
 * encoder thread (UiTaskRunnable kind 26); a capture failure stops the recording and is reported.
 */
public final class OpusRecorderCallback implements PacketListener, ErrorCallback3, AudioCallbackForwarder {
    public final OpusRecorder recorder;

    public OpusRecorderCallback(OpusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onPacket(byte[] pcm) {
        recorder.encodeExecutor.execute(new UiTaskRunnable(recorder, 26, pcm));
    }

    @Override
    public void onError(RuntimeException error) {
        recorder.notifyError(error);
        recorder.callbackExecutor.execute(new TaskRunnable(14, recorder));
    }
}
