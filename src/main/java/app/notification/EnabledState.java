/*
 * Holds one boolean enabled value that is fixed when the object is built.
 */
package app.notification;

public final class EnabledState {
    public final boolean enabled;

    public EnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    public EnabledState(int variant, boolean enabled) {
        this.enabled = enabled;
    }
}
