/*
 * Handles activity results for the add-device screen, with the kind code picking the case. Kind 0
 * takes a permission-request result map: it removes the permission overlay, then starts a scan
 * only if every entry is granted, and otherwise shows and toasts a permission-required message.
 * Any other kind follows a Bluetooth request and scans only when a scanner exists and Bluetooth is
 * on.
 */
package devices;

import androidx.activity.result.ActivityResultCallback;

import app.network.VoxiUtils;

import scan.DeviceScanner;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;

import java.util.Iterator;
import java.util.Map;

public final class AddDeviceResultHandler implements ActivityResultCallback {
    public final AddDeviceActivity activity;
    public final int kind;

    public AddDeviceResultHandler(AddDeviceActivity addDeviceActivity, int i) {
        this.kind = i;
        this.activity = addDeviceActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        DeviceScanner scanner;
        AddDeviceActivity addDeviceActivity = this.activity;
        switch (this.kind) {
            case 0:
                Map map = (Map) obj;
                addDeviceActivity.getClass();
                // The overlay is removed before the results are checked, so it goes away whether
                // or not the permissions were granted.
                VoxiUtils.removePermissionOverlay(addDeviceActivity);
                Iterator it = map.values().iterator();
                while (it.hasNext()) {
                    Boolean bool = (Boolean) it.next();
                    // A null entry counts as denied, and the first denial ends the loop; an empty
                    // map never enters it and goes straight to the scan.
                    if (bool == null || !bool.booleanValue()) {
                        addDeviceActivity.showEmptyMessage(addDeviceActivity.getString(R.string.ble_permission_required));
                        VoxiUtils.showResourceToast(addDeviceActivity, R.string.ble_permission_required, VoxiUtils.getToastOffsetPx(addDeviceActivity), 0);
                        return;
                    }
                }
                addDeviceActivity.startScanIfReady();
                return;
            default:
                // A missing scanner is treated the same as Bluetooth being off, so both show the
                // Bluetooth-required message.
                if ((scanner = addDeviceActivity.scanner) != null && scanner.bleConnection.isBluetoothEnabled()) {
                    addDeviceActivity.startScanIfReady();
                    return;
                } else {
                    addDeviceActivity.showEmptyMessage(addDeviceActivity.getString(R.string.bluetooth_required));
                    return;
                }
        }
    }
}
