package events;

import android.content.Context;

/**
 * The event log in the external cache directory: the context whose cache holds it. Its events
 * are appended and read back by the dispatch tasks.
 */
public final class CacheFileLoader {
    public final Context context;

    public CacheFileLoader(Context context) {
        this.context = context;
    }
}
