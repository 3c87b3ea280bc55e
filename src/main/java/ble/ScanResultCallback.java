/*
 * Forwards platform BLE scan callbacks to the connection. A failure clears the scanning flag,
 * returns the state to IDLE, dispatches a background task and reports the error code. Each result
 * that has a device is wrapped with its advertised name in a ResultDispatcher and dispatched.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.home.listeners.BackgroundTaskHandler;

import app.payment.ResultDispatcher;

public final class ScanResultCallback extends ScanCallback {
    public final BleConnection bleSession;

    public ScanResultCallback(BleConnection bleSession) {
        this.bleSession = bleSession;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        BleConnection connection = bleSession;
        connection.scanning = false;
        connection.setState(ConnectionState.IDLE, connection.device);
        connection.dispatch(new BackgroundTaskHandler(6));
        connection.reportError("BLE scan failed with error code: " + errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return;
        }
        // The scan record can be missing, in which case the name is null.
        String scanDeviceName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        ResultDispatcher dispatcher = new ResultDispatcher(device, result, scanDeviceName, 3);
        bleSession.dispatch(dispatcher);
    }
}
