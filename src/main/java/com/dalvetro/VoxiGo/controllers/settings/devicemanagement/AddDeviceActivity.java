/*
 * Runs the add-device screen: a list of scanned devices, its empty-state text, and the checks that
 * must pass before a Bluetooth scan starts. onCreate wires the adapter and buttons, builds the
 * highlighted guide text, then creates a DeviceScanner, registers it on the application's shared
 * BleConnection and pushes the current connection state to it at once. startScanIfReady walks the
 * gates in order (adapter present, permissions granted, Bluetooth enabled), and each failing gate
 * shows a message or launches a request and returns without scanning. onDestroy reverses the
 * registration and stops the scan.
 */
package com.dalvetro.VoxiGo.controllers.settings.devicemanagement;

import app.network.VoxiUtils;
import app.records.MultiTypeAdapter;

import ble.BleConnection;
import ble.ConnectionState;

import scan.DeviceScanner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import devices.AddDeviceClickHandler;
import devices.AddDeviceResultHandler;

import java.util.ArrayList;

/**
 * 添加设备页
 *
 * 职责：
 *   1. 展示扫描结果列表
 *   2. 权限请求、蓝牙开关请求
 *   3. 检查通过后启动扫描（DeviceScanner Presenter 负责扫描状态）
 */
public final class AddDeviceActivity extends BaseSwipeBackActivity {

    public static final int DEFAULT_STATE = 0;

    // ── Launchers ──
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new AddDeviceResultHandler(this, 0));
    /**
     * Both launchers are registered as field initializers, before the activity starts, which
     * registerForActivityResult requires; their results go to AddDeviceResultHandler with 0 for
     * permissions and 1 for the enable request.
     */
    public final ActivityResultLauncher enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new AddDeviceResultHandler(this, 1));

    // ── UI ──
    public TextView countView;
    /**
     * Shown by the ListView whenever the adapter is empty; showEmptyMessage writes status text
     * into it.
     */
    public TextView emptyView;

    // ── 列表适配器（ListView adapter，通过 .items 直接操作数据） ──
    public MultiTypeAdapter deviceAdapter;

    // ── Presenter ──
    public DeviceScanner scanner;

    // ════════════════════════════════════════
    //  生命周期
    // ════════════════════════════════════════

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_add_device);

        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.add_device_root), true, true, true, true);

        ImageButton backBtn = findViewById(R.id.add_device_back);
        TextView btnAdd = findViewById(R.id.add_device_btn_add);
        ListView list = findViewById(R.id.add_device_list);
        TextView guide = findViewById(R.id.add_device_guide);
        countView = findViewById(R.id.add_device_count);
        emptyView = findViewById(R.id.add_device_empty);

        // 1. 创建列表 adapter + 绑定
        deviceAdapter = new MultiTypeAdapter(
                new AddDeviceResultHandler(this, 2));
        list.setAdapter(deviceAdapter);
        // The ListView itself switches between the list and this view according to the adapter's
        // item count.
        list.setEmptyView(emptyView);
        // No item-click listener is set on the list itself.
        list.setOnItemClickListener(null);

        // 2. 绑定按钮
        backBtn.setOnClickListener(new AddDeviceClickHandler(this, 0));
        btnAdd.setOnClickListener(new AddDeviceClickHandler(this, 1));

        // 3. 设置高亮引导文字
        if (guide != null) {
            String guideStr = getString(R.string.add_device_guide);
            String highlight = getString(R.string.add_device_guide_highlight);
            SpannableString spannable = new SpannableString(guideStr);
            // Only the first occurrence is coloured; if the highlight text is not a substring of
            // the guide, indexOf gives -1 and the text is shown plain. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE.
            int start = guideStr.indexOf(highlight);
            if (start >= 0) {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.rgb(0xFF, 0x7A, 0x00)),
                        start, start + highlight.length(),
                        33);
            }
            guide.setText(spannable);
        }

        // 4. 设置已找到设备数文字
        if (countView != null) {
            // The count starts at 0 before any scan result arrives.
            countView.setText(getString(R.string.add_device_found_fmt, 0));
        }

        // 5. 初始化 Presenter，注册连接状态监听并同步当前状态
        VoxiGoApplication app = (VoxiGoApplication) getApplication();
        BleConnection ble = app.getBleManager();
        DeviceScanner presenter = new DeviceScanner(this, ble, this);
        scanner = presenter;
        BleConnection connection = presenter.bleConnection;
        // The presenter is registered first and then fed the current state directly, so the screen
        // reflects a connection that already exists without waiting for the next change.
        connection.addListener(presenter);
        presenter.onStateChanged(connection.state, connection.device);
        boolean scanning = connection.state == ConnectionState.SCANNING;
        TextView emptyText = presenter.activity.emptyView;
        // If a scan is already running, the empty view shows the scanning text straight away.
        if (emptyText != null && scanning) {
            emptyText.setText(R.string.add_device_scanning);
        }

        // 6. 安排扫描
        startScanIfReady();
    }

    @Override
    public final void onDestroy() {
        // Teardown mirrors onCreate: unregister, stop scanning, then null the scanner so a later
        // startScanIfReady call returns at once.
        DeviceScanner presenter = scanner;
        if (presenter != null) {
            BleConnection ble = presenter.bleConnection;
            ble.removeListener(presenter);
            ble.stopScan();
            scanner = null;
        }
        // Removes the permission-purpose overlay that startScanIfReady may have shown.
        VoxiUtils.removePermissionOverlay(this);
        super.onDestroy();
    }

    // ════════════════════════════════════════
    //  扫描编排
    // ════════════════════════════════════════

    /** 检查权限 → 检查蓝牙 → 启动扫描 */
    public final void startScanIfReady() {
        DeviceScanner presenter = scanner;
        if (presenter == null) return;

        BleConnection ble = presenter.bleConnection;
        // A null adapter means the device has no Bluetooth; the message is final and no request is
        // made.
        if (ble.bluetoothAdapter == null) {
            showEmptyMessage(getString(R.string.bt_not_supported));
            return;
        }

        ArrayList<String> missing = ble.getMissingPermissions();
        if (!missing.isEmpty()) {
            // The purpose overlay is shown before the system prompt, and the scan is not started
            // here; the outcome reaches the handler built with 0.
            VoxiUtils.showPermissionPurposeOverlay(
                    this,
                    R.drawable.perm_ic_bluetooth,
                    R.string.perm_purpose_bt_devices,
                    R.string.perm_purpose_bt_detail);
            String[] perms = missing.toArray(new String[0]);
            permissionLauncher.launch(perms);
            return;
        }

        if (!ble.isBluetoothEnabled()) {
            // Asks the user to turn Bluetooth on; the outcome reaches the handler built with 1,
            // and no scan starts here.
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            enableBluetoothLauncher.launch(intent);
            return;
        }

        // 清空上次结果后开始扫描，10 秒超时
        presenter.devices.clear();
        presenter.selectedName = null;
        presenter.selectedAddress = null;
        presenter.refreshDevices();
        String scanningText = presenter.context.getString(R.string.add_device_scanning);
        presenter.activity.showEmptyMessage(scanningText);
        ble.startScan(10000L);
    }

    // ════════════════════════════════════════
    //  UI 内部方法
    // ════════════════════════════════════════

    public final void showEmptyMessage(String msg) {
        // Writes only while the list has no items, treating a null adapter as empty, so a found
        // device is not hidden behind a status message.
        if (emptyView != null && (deviceAdapter == null || deviceAdapter.items.size() == 0)) {
            emptyView.setText(msg);
        }
    }
}
