package ui;

import app.network.VoxiUtils;

import androidx.activity.result.ActivityResultCallback;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;

import java.util.Map;

/**
 * The scan screen's request answers: kind 0 the nearby-devices permissions, which must all be
 * granted, kind 1 the request to turn Bluetooth on. Either way the scan starts once it can.
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final BluetoothScanActivity activity;
    public final int kind;

    public PermissionResultCallback(BluetoothScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        BluetoothScanActivity screen = activity;
        if (kind == 0) {
            VoxiUtils.removePermissionOverlay(screen);
            if (((Map) result).containsValue(Boolean.FALSE)) {
                screen.showStatus(screen.getString(R.string.ble_permission_required));
                return;
            }
        } else if (screen.scanController == null || !screen.scanController.bleManager.isBluetoothEnabled()) {
            screen.showStatus(screen.getString(R.string.bluetooth_required));
            return;
        }
        screen.startScan();
    }
}
