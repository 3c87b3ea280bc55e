/*
 * Stages of a BLE connection, set through setState as GATT callbacks arrive.
 */
package ble;

public enum ConnectionState {
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
    READY,
    DISCONNECTED
}
