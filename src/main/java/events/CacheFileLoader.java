package events;

import android.content.Context;

import java.util.Map;

import app.logview.LogOverlay;

/**
 * The event log in the external cache directory: the context whose cache holds it. Its events
 * are appended and read back by the dispatch tasks, and each one read back goes to the log view.
 */
public final class CacheFileLoader {
    public final Context context;

    public CacheFileLoader(Context context) {
        this.context = context;
    }

    public void dispatchEntry(Map fields, String code) {
        LogOverlay.INSTANCE.logNet("EVENT_" + code, String.valueOf(fields));
    }
}
