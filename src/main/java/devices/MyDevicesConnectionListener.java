/*
 * BLE listener that reacts only to state changes: when the link reports connected or ready, it
 * asks the my-devices screen to move to device management. All other states are ignored.
 */
package devices;

import ble.BleListener;
import ble.ConnectionState;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

public final class MyDevicesConnectionListener implements BleListener {
    public final MyDevicesActivity activity;

    public MyDevicesConnectionListener(MyDevicesActivity myDevicesActivity) {
        this.activity = myDevicesActivity;
    }

    @Override
    public final void onStateChanged(ConnectionState bleState, BluetoothDevice bluetoothDevice) {
        if (bleState == ConnectionState.CONNECTED || bleState == ConnectionState.READY) {
            this.activity.redirectToManagementIfConnected();
        }
    }
}
