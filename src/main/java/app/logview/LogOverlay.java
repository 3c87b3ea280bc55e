/*
 * Keeps app log lines in two places: a bounded in-memory list for the overlay card, and a file
 * copy written through a single-thread executor. log() stamps and formats each line, appends the
 * screen copy under logLock, and either queues the file copy under fileLock or hands it to the
 * executor once startFileLogging has chosen the cache file. Screen refreshes run on the main
 * handler: log() posts a task that calls scheduleRefresh, and the scheduled flag merges bursts
 * into one updateText after 120 ms. Views are reached through weak references that
 * LogOverlayAttachTask sets and clears, so each accessor tolerates null.
 */
package app.logview;

import com.dalvetro.VoxiGo.R;
import app.common.LoginResult;
import app.home.listeners.CaptureContext;
import app.translation.NamedThreadFactory;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide log buffer shown in a draggable overlay card and mirrored to a file in the cache directory.
 */
public final class LogOverlay {
    /**
     * Formatted screen lines, oldest first, capped at 2000 entries and guarded by logLock.
     */
    public final ArrayList memoryLines;
    /**
     * File lines logged before startFileLogging picks a file. They are guarded by fileLock and
     * moved out in one batch when it does.
     */
    public final ArrayList pendingLines;
    public final Handler mainHandler;
    /**
     * Shared instance, created when the class is initialised.
     */
    public static final LogOverlay INSTANCE;
    /**
     * One worker thread, so file tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService ioExecutor;

    public final Object logLock;
    /**
     * A single reused delayed task, which lets removeCallbacks cancel a pending refresh.
     */
    public final LogOverlayTask refreshTask;

    /**
     * Weak references to the host activity and overlay views, so the overlay does not keep a
     * finished activity alive. Any of them may be null or cleared.
     */
    public WeakReference activityRef;
    public WeakReference rootRef;
    public WeakReference cardRef;
    public WeakReference scrollRef;
    public WeakReference textRef;

    /**
     * Last applied card position, written after each move and when a drag ends.
     */
    public float cardX;

    public Context appContext;

    public float cardY;

    /**
     * Set when a drag gesture on the card ends or is cancelled.
     */
    public boolean dragEnded;

    /**
     * fileActive and activeLogFile are set together under fileLock when startFileLogging succeeds.
     */
    public boolean fileActive;

    public File activeLogFile;

    public final Object fileLock;

    /**
     * True from the first scheduleRefresh until updateText runs. Non-immediate refresh requests
     * made in between are dropped.
     */
    public boolean scheduled;

    /**
     * Volatile so that log() calls on any thread see the latest value.
     */
    public volatile boolean visible;

    public LogOverlay() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refreshTask = new LogOverlayTask(this, 1);
        this.logLock = new Object();
        this.fileLock = new Object();
        this.memoryLines = new ArrayList();
        this.pendingLines = new ArrayList();
        this.ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        this.visible = false;
    }

    static { INSTANCE = new LogOverlay(); }

    // Adds a line to the on-screen buffer and/or the log file; file lines are queued until file logging starts.
    public final void log(String tag, String category, String uiMessage, String fileMessage) {
        // Hours, minutes, seconds and milliseconds of the current time, for example 14:03:07.250.
        // Both the screen copy and the file copy of the line share it.
        String timestamp = String.format(Locale.US, "%1$tH:%1$tM:%1$tS.%1$tL", new Date());
        if (uiMessage != null) {
            String line = formatLine(timestamp, tag, category, uiMessage);
            Object lock = this.logLock;
            synchronized(lock) {
                this.memoryLines.add(line);

                // Drops the oldest lines until at most 2000 remain. With 2001 lines, one removal
                // at index 0 runs.
                while(this.memoryLines.size() > 2000) {
                    this.memoryLines.remove(0);
                }
            }
        }

        if (fileMessage != null) {
            String line = formatLine(timestamp, tag, category, fileMessage);
            File target = null;
            Object lock = this.fileLock;
            synchronized(lock) {
                // A line goes straight to the file only once logging is active. Otherwise it waits
                // in pendingLines so it is not lost.
                if (this.fileActive && this.activeLogFile != null) {
                    target = this.activeLogFile;
                } else {
                    this.pendingLines.add(line);
                }
            }
            // The task is queued outside fileLock, so the lock is not held while work is
            // submitted.
            if (target != null) {
                ioExecutor.execute(new CaptureContext(2, this, target, line));
            }
        }

        // The refresh is posted to the main thread because log() may run on any thread. Lines
        // meant only for the file do not trigger it.
        if (visible) {
            if (uiMessage != null) {
                mainHandler.post(new LogOverlayTask(this, 0));
            }

        }
    }

    /**
     * These convenience overloads send the same message to screen and file under a fixed tag: APP,
     * PAY, BLE or NET.
     */
    public final void log(String category, String message) {
        log("APP", category, message, message);
    }

    public final void logPay(String category, String message) {
        log("PAY", category, message, message);
    }

    public final void logBle(String category, String message) {
        log("BLE", category, message, message);
    }

    public final void logNet(String category, String message) {
        log("NET", category, message, message);
    }

    /**
     * Joins the buffered lines with newlines and adds no trailing newline. An empty buffer yields
     * the no_logs_yet string instead. Holding logLock stops log() from changing the list during
     * the copy.
     */
    public final String getLogText(Context context) {
        Object lock = this.logLock;
        synchronized(lock) {
            if (this.memoryLines.isEmpty()) {
                String placeholder = context.getString(R.string.no_logs_yet);
                return placeholder;
            }

            StringBuilder builder = new StringBuilder();
            int index = 0;

            for(int count = this.memoryLines.size(); index < count; ++index) {
                if (index > 0) {
                    builder.append('\n');
                }

                builder.append((String)this.memoryLines.get(index));
            }

            String text = builder.toString();
            return text;
        }
    }

    /**
     * Returns at once if a file is already active. Otherwise it stores the application context,
     * creates the logview folder in the cache directory and fixes the active file. Under the same
     * lock it snapshots and clears the queued lines, so each queued line is handed over once. If
     * the folder cannot be created, logging stays inactive and lines keep queuing.
     */
    public final void startFileLogging(Context context) {
        File target;
        ArrayList buffered;
        synchronized (fileLock) {
            if (fileActive && activeLogFile != null) {
                return;
            }
            appContext            = context.getApplicationContext();
            File dir              = new File(appContext.getCacheDir(), "logview");
            if (!dir.exists() && !dir.mkdirs()) return;
            target          = new File(dir, "acmeapp-logview-active.txt");
            activeLogFile   = target;
            fileActive      = true;
            buffered              = new ArrayList(pendingLines);
            pendingLines.clear();
        }
        // The snapshot and the chosen file are handed to the I/O executor as one task.
        ioExecutor.execute(new CaptureContext(this, target, buffered, 4));
    }

    /**
     * Returns null when no card is attached or the card has been collected.
     */
    public final MaterialCardView getCardView() {
        Reference ref = this.cardRef;
        MaterialCardView card = ref != null ? (MaterialCardView)ref.get() : null;
        return card;
    }

    // Moves the card, keeping it inside the root view with a 16dp margin.
    public final void moveCard(float x, float y) {
        MaterialCardView card;
        int padding;
        float minX;
        float maxX;
        float minY;
        float maxY;
        card = getCardView();
        if (card == null) {
            return;
        }

        Reference rootReference = this.rootRef;
        ViewGroup root = rootReference != null ? (ViewGroup) rootReference.get() : null;
        Reference activityReference = this.activityRef;
        Activity activity = activityReference != null ? (Activity)activityReference.get() : null;
        // Without a live root and activity the card stays where it is. Example: 16dp at density 2
        // is 32px, so a 1080px root and a 680px card allow x in [32, 368]. Math.max keeps maxX
        // from dropping below minX when the card is wider than the space.
        if (root != null && activity != null) {
            padding = dp(activity, 16);
            minX = (float)padding;
            maxX = Math.max(minX, (float)root.getWidth() - (float)card.getWidth() - (float)padding);
            minY = (float)padding;
            maxY = Math.max(minY, (float)root.getHeight() - (float)card.getHeight() - (float)padding);
            card.setX(Math.max(minX, Math.min(maxX, x)));
            card.setY(Math.max(minY, Math.min(maxY, y)));
            // Stores the clamped position that was actually applied, not the requested one.
            this.cardX = card.getX();
            this.cardY = card.getY();
        }
    }

    /**
     * now=true cancels any pending delayed refresh and updates at once. now=false posts one
     * delayed refresh unless one is already pending. For example, ten log calls within 120 ms
     * produce a single updateText.
     */
    public final void scheduleRefresh(boolean now) {
        if (this.scheduled) {
            if (now) {
                mainHandler.removeCallbacks(this.refreshTask);
                this.updateText();
            }

        } else {
            this.scheduled = true;
            if (now) {
                this.updateText();
            } else {
                mainHandler.postDelayed(this.refreshTask, 120L);
            }

        }
    }

    /**
     * Clears the pending flag first so the next log line can schedule again, then replaces the
     * whole text from the buffer. Nothing happens if the text view is gone.
     */
    public final void updateText() {
        scheduled = false;
        Reference textReference = this.textRef;
        TextView text = textReference != null ? (TextView)textReference.get() : null;
        if (text != null) {
            text.setText(getLogText(text.getContext()));
            Reference scrollReference = this.scrollRef;
            ScrollView scroll = scrollReference != null ? (ScrollView)scrollReference.get() : null;
            if (scroll != null) {
                // The LoginResult task is posted to the scroll view, so it runs after this call
                // returns.
                scroll.post(new LoginResult(8, scroll));
            }

        }
    }

    /**
     * Example: ("12:00:01.005", "BLE", "scan", "start") gives "12:00:01.005  [BLE/scan] start",
     * with two spaces after the time.
     */
    public static String formatLine(String timestamp, String tag, String category, String message) {
        return timestamp + "  [" + tag + "/" + category + "] " + message;
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 16dp at density 2.75 is 44px.
     */
    public static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float)value * density);
    }

    /**
     * Appends each line as UTF-8 followed by a newline byte (10). An empty list opens nothing.
     * Try-with-resources closes the stream even when a write fails.
     */
    public static void appendLines(File target, List lines) {
        if (!lines.isEmpty()) {
            try (FileOutputStream stream = new FileOutputStream(target, true)) {
                for (Object line : lines) {
                    stream.write(((String) line).getBytes(StandardCharsets.UTF_8));
                    stream.write(10);
                }
            } catch (IOException e) {
                // Write failures are ignored.
            }
        }

    }

    /**
     * Overwrites the target with the source in 8192-byte chunks until read returns -1.
     * IOExceptions propagate to the caller, and both streams are closed.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];

            while(true) {
                int read = input.read(buffer);
                if (read == -1) {
                    return;
                }

                output.write(buffer, 0, read);
            }
        }
    }
}
