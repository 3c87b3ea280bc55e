/*
 * Keeps one process-wide CacheChecker, built on the first getCache call while locked on the
 * singleton, so concurrent callers share it.
 */
package app.cache;



import android.content.Context;

public final class CacheHolder {
    public static final CacheHolder instance = new CacheHolder();
    public CacheChecker cache = null;

    // Lazily creates one shared checker, preferring the application context.
    public static CacheChecker getCache(Context context) {
        synchronized (instance) {
            if (instance.cache == null) {
                // Falls back to the given context when it reports no application context.
                Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance.cache = new CacheChecker(appCtx, 2);
            }
            return instance.cache;
        }
    }
}
