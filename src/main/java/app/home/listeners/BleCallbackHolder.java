package app.home.listeners;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.HomeActivity;

import app.bluetooth.AutoBleConnector;
import app.payment.ParamRunnable;
import app.payment.TaskRunnable;
import app.payment.UiTaskRunnable;
import ble.BleListener;
import ble.ConnectionState;

/**
 * The home screen's Bluetooth listener. Audio packets are decoded on the screen's audio executor;
 * everything else is handed to the main thread: connection states, errors, a device status with
 * its message, and the device being ready, which refreshes the battery.
 */
public final class BleCallbackHolder implements BleListener {
    public final HomeActivity activity;

    public BleCallbackHolder(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(ConnectionState state, BluetoothDevice device) {
        activity.mainHandler.post(new DispatchRunnable(this, state, device, 1));
    }

    @Override
    public void onDataReceived(byte[] packet) {
        activity.audioExecutor.execute(new UiTaskRunnable(this, 12, packet));
    }

    @Override
    public void onFailure(int type, String message) {
        activity.mainHandler.post(new UiTaskRunnable(this, 11, message));
    }

    @Override
    public void onStatus(int status, String stateText) {
        activity.mainHandler.post(new ParamRunnable(this, stateText, status, 1));
    }

    @Override
    public void onReady() {
        activity.mainHandler.post(new TaskRunnable(7, this));
    }

    /**
     * The earbuds' button: a press starts recording from them, a release stops it without sending
     * them a stop of their own.
     */
    @Override
    public void onNotifyChanged(boolean recording) {
        if (recording) {
            activity.startBleRecording(false, false);
        } else if (activity.isBleRecording()) {
            activity.suppressFinalFrame = true;
            activity.stopHomeRecording(true);
        }
    }

    /** A failure the connection reports, such as a refused binding, is shown. */
    @Override
    public void onWarning(String message) {
        activity.showErrorMessage(message);
    }

    @Override
    public void onLog(String message) {
        HomeActivity.logBleCommand("BLE_LOG", message);
    }

    /** The home screen's own automatic connection hears the scan and the earbuds' identity. */
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, String advertisedName) {
        AutoBleConnector connector = activity.autoConnector;
        if (connector != null) {
            connector.onDeviceFound(device, advertisedName);
        }
    }

    @Override
    public void onNameRead(String name) {
        AutoBleConnector connector = activity.autoConnector;
        if (connector != null) {
            connector.onDeviceMacReceived(name);
        }
    }

    @Override
    public void onStatusText(String message) {
        AutoBleConnector connector = activity.autoConnector;
        if (connector != null) {
            connector.onClientIdReceived(message);
        }
    }
}
