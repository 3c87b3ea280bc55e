/*
 * Thread factory that makes daemon threads with numbered names, so these threads never keep the
 * process alive.
 */
package app.network;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BleCaptureThreadFactory implements ThreadFactory {

        /**
         * Static, so all instances share the numbering, which starts at 1.
         */
        public static final AtomicInteger counter = new AtomicInteger(1);

        public BleCaptureThreadFactory() {
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r, "BleOpusRawCapture-" + counter.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }
