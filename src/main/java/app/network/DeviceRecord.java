package app.network;

/**
 * A device bound to the account, as the binding list gives it: MAC address, name and client code.
 */
public final class DeviceRecord {
    public final String mac;
    public final String name;
    public final String key;

    public DeviceRecord(String mac, String name, String key) {
        this.mac = mac;
        this.name = name;
        this.key = key;
    }
}
