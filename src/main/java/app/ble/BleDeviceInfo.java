/*
 * Holds a BluetoothDevice with its address, name, RSSI and bond state, each stored once in a
 * public final field.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Information about a Bluetooth device.
 */
public final class BleDeviceInfo {
    public final BluetoothDevice device;
    public final String address;
    public final String name;
    public final int rssi;
    public final int bondState;

    /**
     * Arguments are stored unchecked, so a null device, address or name passes straight through.
     */
    public BleDeviceInfo(BluetoothDevice device, String address, String name, int rssi, int bondState) {
        this.device = device;
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.bondState = bondState;
    }
}
