package app.holder;

/**
 * Holds the one object that a listener, presenter or task works for: a screen, the home top bar's
 * adapter, a text field or a session manager.
 */
public final class ActivityHolder {
    public final Object value;

    public ActivityHolder(Object value) {
        this.value = value;
    }
}
