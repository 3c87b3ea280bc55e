package app.locale;

/** Callback held and run by {@link CallbackSlot}. */
public interface ReadyCallback {
    /** Runs the callback. */
    void onReady();
}
