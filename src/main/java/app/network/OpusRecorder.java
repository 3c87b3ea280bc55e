package app.network;

import android.content.Context;

import app.payment.UiTaskRunnable;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone as Opus: a PcmRecorder captures 16 kHz mono PCM, which OpusEncoder turns
 * into packets on encodeExecutor; each packet goes to frameListener and each failure to
 * errorListener, both on callbackExecutor. One capture is a session with its own number.
 */
public final class OpusRecorder {
    public final Context context;
    public final int sampleRate = 16000;
    public final int channelCount = 1;
    public final int bitRate = 24000;
    public final ExecutorService encodeExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    public volatile int audioMode = 1;
    public volatile boolean recording;
    public volatile OpusEncoder encoder;
    public volatile PcmRecorder pcmRecorder;
    public volatile PacketListener frameListener;
    public volatile ErrorCallback3 errorListener;
    public int sessionCount;

    public OpusRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Numbers a new capture; a capture still running refuses it.
     */
    public synchronized int openSession() {
        if (recording) {
            throw new IllegalStateException("Opus recording is already running.");
        }
        return ++sessionCount;
    }

    public synchronized void fail(Exception error) {
        recording = false;
        notifyError(error);
    }

    public final void notifyError(Exception error) {
        ErrorCallback3 listener = errorListener;
        if (listener != null) {
            RuntimeException failure = error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
            callbackExecutor.execute(() -> listener.onError(failure));
        }
    }

    public final void dispatchChunks(List<byte[]> packets) {
        PacketListener listener = frameListener;
        if (listener == null) {
            return;
        }
        for (byte[] packet : packets) {
            callbackExecutor.execute(() -> listener.onPacket(packet));
        }
    }

    /**
     * Stops the capture, then lets the encoder hand out its last packets (UiTaskRunnable kind 25),
     * waiting for that at most a second.
     */
    public final void stop() {
        PcmRecorder input;
        synchronized (this) {
            if (!recording) {
                return;
            }
            recording = false;
            input = pcmRecorder;
            pcmRecorder = null;
        }
        if (input != null) {
            input.stopCapture();
            input.release();
        }
        CountDownLatch finished = new CountDownLatch(1);
        try {
            encodeExecutor.execute(new UiTaskRunnable(this, 25, finished));
            finished.await(1, TimeUnit.SECONDS);
        } catch (java.util.concurrent.RejectedExecutionException | InterruptedException ignored) {
        }
    }
}
