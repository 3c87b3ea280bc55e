package app.home.listeners;

import app.logview.LogOverlay;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Runs one piece of background work, by kind: kind 2 appends one log line to the log file, kind 4
 * appends the lines buffered before file logging started.
 */
public final class CaptureContext implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public CaptureContext(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public CaptureContext(Object first, Object second, Object third, int kind) {
        this(kind, first, second, third);
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                LogOverlay.appendLines((File) second, Collections.singletonList(third));
                return;
            case 4:
                LogOverlay.appendLines((File) second, (List) third);
                return;
            default:
                return;
        }
    }
}
