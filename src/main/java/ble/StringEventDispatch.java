/*
 * Passes its string to a listener as a warning for kind 0, or as a log line for any other kind.
 */
package ble;

public final class StringEventDispatch implements ListenerRegistry {
    public final int kind;
    public final String value;

    public StringEventDispatch(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void addListener(BleListener listener) {
        switch (kind) {
            case 0:
                listener.onWarning(value);
                return;
            default:
                listener.onLog(value);
                return;
        }
    }
}
