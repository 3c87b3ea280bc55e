/*
 * Sends the scan screen's two buttons to the activity; each tap picks its action by the kind given
 * at construction.
 */
package ui;

import android.view.View;

import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;

/**
 * The scan screen's buttons: kind 0 goes back, kind 1 scans again.
 */
public final class ClickListener implements View.OnClickListener {
    public final BluetoothScanActivity activity;
    public final int kind;

    public ClickListener(BluetoothScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Only kind 0 goes back; any other kind, not just 1, starts a new scan.
        if (kind == 0) {
            activity.finish();
        } else {
            activity.startScan();
        }
    }
}
