/*
 * BLE listener for the device-management screen. Each of its four callbacks (state change, status
 * text, readiness and name read) does the same thing: redraw the screen, but only while the
 * activity is active. The event arguments are never passed on, so the redraw takes no input from
 * the event itself.
 */
package devices;

import ble.BleListener;
import ble.ConnectionState;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

public final class DeviceManagementConnectionListener implements BleListener {
    public final DeviceManagementActivity activity;

    public DeviceManagementConnectionListener(DeviceManagementActivity deviceManagementActivity) {
        this.activity = deviceManagementActivity;
    }

    @Override
    public final void onStateChanged(ConnectionState bleState, BluetoothDevice bluetoothDevice) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        // An inactive activity skips the redraw, so events arriving while the screen is not active
        // leave its views alone.
        if(deviceManagementActivity.isActive()) {
            deviceManagementActivity.refreshDeviceInfo();
        }
    }

    @Override
    public final void onStatusText(String text) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        if(deviceManagementActivity.isActive()) {
            deviceManagementActivity.refreshDeviceInfo();
        }
    }

    @Override
    public final void onReady() {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        if(deviceManagementActivity.isActive()) {
            deviceManagementActivity.refreshDeviceInfo();
        }
    }

    @Override
    public final void onNameRead(String text) {

        DeviceManagementActivity deviceManagementActivity = this.activity;
        if(deviceManagementActivity.isActive()) {
            deviceManagementActivity.refreshDeviceInfo();
        }
    }
}
