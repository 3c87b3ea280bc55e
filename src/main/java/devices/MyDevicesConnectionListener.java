package devices;

import ble.BleListener;
import ble.BleState;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

public final class MyDevicesConnectionListener implements BleListener {
    public final MyDevicesActivity activity;

    public MyDevicesConnectionListener(MyDevicesActivity myDevicesActivity) {
        this.activity = myDevicesActivity;
    }

    @Override
    public final void onStateChanged(BleState bleState, BluetoothDevice bluetoothDevice) {
        if (bleState == BleState.CONNECTED || bleState == BleState.READY) {
            int i = MyDevicesActivity.COLOR_TEXT_DARK;
            this.activity.redirectToManagementIfConnected();
        }
    }
}
