package controller;

import app.ble.BleDeviceInfo;
import app.network.VoxiUtils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import ble.BleConnection;
import ble.BleListener;
import ble.ConnectionState;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;

import java.util.LinkedHashMap;

/**
 * The scan screen's presenter: the devices that the BLE scan finds, one row each by address, the
 * spinner while it scans, and the state of the device being connected (its row's bondState: 1 not
 * connected, 2 connecting, 3 connected, 4 failed).
 */
public final class DeviceConnectionController implements BleListener {
    public final BluetoothScanActivity activity;
    public final BleConnection bleManager;
    public final Context context;
    public final LinkedHashMap<String, BleDeviceInfo> devices = new LinkedHashMap<>();
    public String connectingDevice;
    public BluetoothDevice selectedDevice;

    public DeviceConnectionController(BluetoothScanActivity activity, BleConnection bleManager, Context context) {
        this.activity = activity;
        this.bleManager = bleManager;
        this.context = context;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, String advertisedName) {
        String address = BleConnection.trimToEmpty(device.getAddress());
        if (address.isEmpty()) {
            return;
        }
        BleDeviceInfo known = devices.get(address);
        devices.put(address, new BleDeviceInfo(device, address, BleConnection.trimToEmpty(advertisedName), rssi, known == null ? 1 : known.bondState));
        refreshDeviceList();
    }

    @Override
    public void onStateChanged(ConnectionState state, BluetoothDevice device) {
        activity.progressBar.setVisibility(state == ConnectionState.SCANNING ? View.VISIBLE : View.GONE);
        if (state == ConnectionState.SCANNING) {
            activity.showStatus(context.getString(R.string.scan_scanning));
        } else if (state == ConnectionState.IDLE && devices.isEmpty()) {
            activity.showStatus(context.getString(R.string.app_home_scan_idle_stopped));
        } else if (connectingDevice != null && (state == ConnectionState.CONNECTED || state == ConnectionState.READY)) {
            selectedDevice = device;
            updateState(3, connectingDevice);
            activity.showStatus(context.getString(R.string.device_status_connected));
        } else if (connectingDevice != null && state == ConnectionState.DISCONNECTED) {
            selectedDevice = null;
            updateState(4, connectingDevice);
            activity.showStatus(context.getString(R.string.device_status_failed));
        }
    }

    /** A failure the connection reports, such as a refused binding, is shown to the user. */
    @Override
    public void onWarning(String message) {
        VoxiUtils.showToastAtOffset(activity, message, VoxiUtils.getToastOffsetPx(activity));
    }

    /**
     * Sets the state of the rows of the device with this name. The link is one at a time, so another
     * row that read connected is no longer connected.
     */
    public final void updateState(int state, String name) {
        for (BleDeviceInfo info : devices.values().toArray(new BleDeviceInfo[0])) {
            if (info.name.equals(name)) {
                devices.put(info.address, new BleDeviceInfo(info.device, info.address, info.name, info.rssi, state));
            } else if (info.bondState == 3) {
                devices.put(info.address, new BleDeviceInfo(info.device, info.address, info.name, info.rssi, 1));
            }
        }
        refreshDeviceList();
    }

    public final void refreshDeviceList() {
        activity.deviceAdapter.items.clear();
        activity.deviceAdapter.items.addAll(devices.values());
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
