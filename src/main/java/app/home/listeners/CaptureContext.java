package app.home.listeners;

import app.logview.LogOverlay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one piece of work, by kind: kind 2 appends one log line to the log file, kind 3 places the
 * attached log card, kind 4 appends the lines buffered before file logging started. Built from a
 * context, it is the home screen's raw audio capture: the bytes of one recording with their frame
 * count, start time and source, saved one file at a time on its executor.
 */
public final class CaptureContext implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public Context context;
    public String fileNamePrefix;
    public final Object lock = new Object();
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    public ExecutorService executor;
    public boolean capturing;
    public volatile boolean cancelled;
    public int frameCount;
    public long startedAt;
    public String source;

    public CaptureContext(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public CaptureContext(Object first, Object second, Object third, int kind) {
        this(kind, first, second, third);
    }

    public CaptureContext(Context context) {
        this(-1, null, null, null);
        this.context = context.getApplicationContext();
        this.fileNamePrefix = "home";
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Drops what was captured and stops capturing.
     */
    public final void reset() {
        synchronized (lock) {
            capturing = false;
            data.reset();
            frameCount = 0;
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                LogOverlay.appendLines((File) second, Collections.singletonList(third));
                return;
            case 3: {
                // The attached card goes back where it was dragged to, else just below the top bar.
                LogOverlay overlay = (LogOverlay) first;
                boolean placed = overlay.dragEnded;
                overlay.moveCard(placed ? overlay.cardX : 0F, placed ? overlay.cardY : LogOverlay.dp((Context) third, 72));
                return;
            }
            case 4:
                LogOverlay.appendLines((File) second, (List) third);
                return;
            default:
                return;
        }
    }
}
