package app.concurrent;

import app.notification.ActivityReflection;

/**
 * Stops a destroyed activity on its main thread: target is the main thread, token the activity's
 * token, and stopped the state passed along.
 */
public final class DeferredInvocation implements Runnable {
    public final Object target;
    public final Object token;
    public final int kind;
    public final boolean stopped;

    public DeferredInvocation(Object target, Object token, int kind, boolean stopped) {
        this.target = target;
        this.token = token;
        this.kind = kind;
        this.stopped = stopped;
    }

    @Override
    public final void run() {
        try {
            if (ActivityReflection.stopMethod != null) {
                ActivityReflection.stopMethod.invoke(target, token, stopped, "AppCompat recreation");
            }
        } catch (Throwable ignored) {
        }
    }
}
