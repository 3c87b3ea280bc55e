/*
 * Thread factory for WavRecorder's save executor. It makes daemon threads numbered from 1 by a
 * counter that all instances share.
 */
package app.network;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class WavCaptureThreadFactory implements ThreadFactory {
        public static final AtomicInteger counter = new AtomicInteger(1);

        public WavCaptureThreadFactory() {
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r, "PcmSessionWavCapture-" + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
