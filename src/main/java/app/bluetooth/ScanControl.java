/*
 * Scanner operations: state queries, scanning by name list, and per-address nudge and removal.
 */
package app.bluetooth;

public interface ScanControl {

    boolean isBluetoothReady();

    void ensureScanning(String[] names);

    void requestNudge(String mac);

    boolean isScanning();

    boolean isConnected();

    void removeDevice(String mac);
}
