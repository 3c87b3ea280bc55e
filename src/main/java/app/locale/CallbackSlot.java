package app.locale;

/**
 * Holds a single {@link ReadyCallback}.
 *
 * <p>Setting a new callback runs it right away when the slot is already started.
 * While the slot is busy, setting a callback waits until it is no longer busy.
 */
public final class CallbackSlot {

    public boolean started;
    public boolean busy;
    public ReadyCallback callback;

    /** Stores the callback and runs it at once if the slot is started. */
    public final void setCallback(ReadyCallback cb) {
        synchronized (this) {
            // Waits until another thread clears busy and notifies; wait releases the monitor while
            // parked.
            while (busy) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                    // retry the wait
                }
            }
            // The same callback again: nothing to do.
            if (callback == cb) return;
            callback = cb;
            if (!started || cb == null) return;
        }
        // Reached only when the slot is started and the callback changed to a non-null one.
        cb.onReady();
    }
}
