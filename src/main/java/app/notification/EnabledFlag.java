/*
 * Holds one boolean enabled value that is fixed when the object is built.
 */
package app.notification;

public final class EnabledFlag {
    public final boolean enabled;

    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public EnabledFlag(int variant, boolean enabled) {
        this.enabled = enabled;
    }
}
