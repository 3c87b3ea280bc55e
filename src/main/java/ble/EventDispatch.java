/*
 * Passes the owner's packet text to a listener: as a name read for kind 0, as status text for kind
 * 1; any other kind only null-checks the listener.
 */
package ble;

public final class EventDispatch implements ListenerRegistry {
    public final int kind;
    public final PacketResult owner;

    public EventDispatch(PacketResult owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void addListener(BleListener listener) {
        switch (kind) {
            case 0:
                listener.onNameRead(owner.text);
                return;
            case 1:
                listener.onStatusText(owner.text);
                return;
            default:
                String value = owner.text;
                listener.getClass();
                return;
        }
    }
}
