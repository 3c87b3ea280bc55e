/*
 * Receives BLE connection events; only onStateChanged must be implemented and every other method
 * defaults to doing nothing, except onWarning and onFailure, which forward their message to onLog
 * so a listener overriding only onLog still sees them.
 */
package ble;

import android.bluetooth.BluetoothDevice;

public interface BleListener {
    default void onEnabledChanged(boolean enabled) {
    }

    void onStateChanged(ConnectionState state, BluetoothDevice device);

    default void onDeviceFound(BluetoothDevice device, int rssi, String advertisedName) {
    }

    default void onLog(String message) {
    }

    default void onWarning(String message) {
        onLog(message);
    }

    default void onFailure(int type, String message) {
        onLog(message);
    }

    default void onStatusText(String message) {
    }

    default void onDataReceived(byte[] packet) {
    }

    default void onStatus(int status, String stateText) {
    }

    default void onNotifyChanged(boolean notifyEnabled) {
    }

    default void onNameRead(String name) {
    }

    default void onReady() {
    }
}
