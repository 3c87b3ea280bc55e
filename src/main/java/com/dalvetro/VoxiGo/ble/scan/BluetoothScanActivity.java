/*
 * Runs a Bluetooth LE device scan screen on top of the application-wide BleConnection. onCreate
 * binds the views and adapter, wraps the shared connection in a DeviceConnectionController, makes
 * that controller the connection's listener, syncs the UI to the current state and then calls
 * startScan. startScan checks its gates in order (adapter present, permissions granted, Bluetooth
 * enabled); a failing gate shows a status or launches a request and returns. Only when all pass
 * does it clear the previous results and start the scan. onDestroy unhooks the controller and
 * stops scanning, because the connection outlives this activity.
 */
package com.dalvetro.VoxiGo.ble.scan;

import app.records.MultiTypeAdapter;

import app.records.SettingsItemClickListener;

import ble.BleConnection;

import ble.ConnectionState;

import controller.DeviceConnectionController;

import ui.PermissionResultCallback;

import ui.ClickListener;

import app.logview.LogOverlay;

import app.logview.LogOverlayAttachTask;

import app.network.VoxiUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.ArrayList;

public class BluetoothScanActivity extends BaseSwipeBackActivity {
    /**
     * Public so the controller, which keeps a reference back to this activity, can reach these
     * views and this adapter.
     */
    public MultiTypeAdapter deviceAdapter;
    public TextView statusText;
    public TextView emptyText;
    public ProgressBar progressBar;

    public DeviceConnectionController scanController;

    /**
     * Registered as a field initializer so registration happens before the activity starts;
     * IDLE_CODE is a compile-time constant, so using it before its declaration is legal.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, IDLE_CODE));

    public static final int IDLE_CODE = 0;

    /**
     * Uses code IDLE_CODE + 1 = 1, so the shared callback class can tell this result apart from
     * the permission result, which uses 0.
     */
    public final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, IDLE_CODE + 1));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_scan);
        Window window = getWindow();
        VoxiUtils.setLightStatusBars(window, true);
        final View root = findViewById(R.id.scanRoot);
        VoxiUtils.applyPaddingFlags(root, true, true, true, true);

        final ImageButton backButton = findViewById(R.id.backButton);
        final MaterialButton scanButton = findViewById(R.id.scanButton);
        final ListView deviceList = findViewById(R.id.deviceList);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        emptyText = findViewById(R.id.emptyView);

        final int singleStateCode = 1;
        deviceAdapter = new MultiTypeAdapter(getLayoutInflater(), singleStateCode);
        deviceList.setAdapter(deviceAdapter);
        // The list shows emptyText in its place whenever the adapter has no rows.
        deviceList.setEmptyView(emptyText);

        // Both buttons share ClickListener and are told apart only by their codes, 0 for back and
        // 1 for scan.
        backButton.setOnClickListener(new ClickListener(BluetoothScanActivity.this, IDLE_CODE));
        scanButton.setOnClickListener(new ClickListener(BluetoothScanActivity.this, IDLE_CODE + 1));
        deviceList.setOnItemClickListener(new SettingsItemClickListener(1, BluetoothScanActivity.this));

        BleConnection bleManager = ((VoxiGoApplication) getApplication()).getBleManager();
        scanController = new DeviceConnectionController(this, bleManager, this);
        // Registering the controller here routes connection callbacks to it; onDestroy clears this
        // again.
        scanController.bleManager.listener = scanController;

        // Push the current connection state to the controller right away
        BleConnection connection = scanController.bleManager;
        // State and device are read straight from the shared connection, so the screen reflects
        // them before any callback arrives.
        scanController.onStateChanged(connection.state, connection.device);

        boolean isScanning = scanController.bleManager.state == ConnectionState.SCANNING;
        // The spinner is shown only if a scan is already running; startScan below may change the
        // state afterwards.
        scanController.activity.progressBar.setVisibility(isScanning ? View.VISIBLE : View.GONE);

        startScan();
    }

    @Override
    public final void onDestroy() {
        if (scanController != null) {
            // The listener is cleared before stopScan so the controller, which holds this
            // activity, is no longer called back from the connection.
            scanController.bleManager.listener = null;
            scanController.bleManager.stopScan();
        }

        // Removes the permission-purpose overlay that startScan may have shown.
        VoxiUtils.removePermissionOverlay(this);
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        LogOverlay overlay = LogOverlay.INSTANCE;
        // The overlay task is posted to the overlay's main handler with flag 1 here and flag 0 in
        // onStop.
        overlay.mainHandler.post(new LogOverlayAttachTask(overlay, this, 1));
    }

    @Override
    public final void onStop() {
        LogOverlay overlay = LogOverlay.INSTANCE;
        overlay.mainHandler.post(new LogOverlayAttachTask(overlay, this, 0));
        super.onStop();
    }

    public final void showStatus(String message) {
        statusText.setText(message);
    }

    public final void startScan() {
        if (scanController == null) {
            return;
        }

        // A null adapter ends the attempt with the not-supported status and no retry.
        if (scanController.bleManager.bluetoothAdapter == null) {
            showStatus(getString(R.string.bluetooth_not_supported));
            return;
        }

        ArrayList<String> missing = scanController.bleManager.getMissingPermissions();
        if (!missing.isEmpty()) {
            int iconRes = R.drawable.wheel_bluetooth;
            // The purpose overlay is shown first, then the system permission request is launched;
            // its result goes to the callback with code 0.
            VoxiUtils.showPermissionPurposeOverlay(
                    this,
                    iconRes,
                    R.string.permission_nearby_devices_title,
                    R.string.permission_nearby_devices_body
            );
            permissionLauncher.launch(missing.toArray(new String[0]));
            return;
        }

        if (!scanController.bleManager.isBluetoothEnabled()) {
            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result of the system enable dialog goes to the callback with code 1; the scan is
            // not started here.
            enableBluetoothLauncher.launch(enable);
            return;
        }

        // Fresh scan: drop previous results before scanning
        DeviceConnectionController controller = scanController;
        controller.devices.clear();
        controller.connectingDevice = null;
        controller.selectedDevice = null;
        controller.refreshDeviceList();
        controller.activity.showStatus(controller.context.getString(R.string.scan_scanning));
        // The argument 10000L is passed unchanged to the connection's startScan.
        controller.bleManager.startScan(10000L);
    }
}
