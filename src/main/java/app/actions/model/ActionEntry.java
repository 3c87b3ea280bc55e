package app.actions.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device row of the add-device list: the device, its address and name, the title shown (the
 * name, else the address) and its state: 1 connect, 2 connecting, 3 connected, 4 failed.
 */
public final class ActionEntry {
    public final BluetoothDevice device;
    public final String address;
    public final String name;
    public final String title;
    public final int state;

    public ActionEntry(BluetoothDevice device, String address, String name, int state) {
        this.device = device;
        this.address = address;
        this.name = name;
        this.title = name.isEmpty() ? address : name;
        this.state = state;
    }
}
