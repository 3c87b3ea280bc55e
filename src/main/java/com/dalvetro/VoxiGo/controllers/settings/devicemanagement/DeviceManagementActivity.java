/*
 * Shows the state of the shared Bluetooth connection beside the matching cloud binding record, app
 * and phone information, permission status and action rows, and wires the buttons to
 * DeviceManagementClickHandler. refreshDeviceInfo recomputes every row from current state each
 * time it runs; it is called from onCreate, onResume and loadDeviceInfo. loadDeviceInfo runs once
 * per instance, resets the notification-row defaults and hands a ConnectivityChecker to a single
 * background thread. The binding list is read from the BindingRepository singleton and requested
 * in onCreate only when nothing is cached. bleCallback is registered only between onStart and
 * onStop, and onDestroy dismisses any dialog and shuts the executor down.
 */
package com.dalvetro.VoxiGo.controllers.settings.devicemanagement;

import androidx.appcompat.app.AlertDialog;

import app.payment.CallbackHandler;

import ble.BleConnection;

import ui.dialog.DialogBuilder;

import app.network.AccountManager;
import app.network.ApiClient;
import app.network.BindingRepository;
import app.network.VoxiUtils;
import app.network.DeviceRecord;

import app.util.UserProfile;

import devices.ConnectivityChecker;
import devices.DeviceManagementClickHandler;
import devices.DeviceManagementCallback;
import devices.DeviceManagementConnectionListener;
import devices.DeviceManagementFailureHandler;

import text.StringUtils;

import androidx.core.content.ContextCompat;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备管理页面 —— 展示蓝牙已连接设备详情、权限状态、云端绑定状态、操作入口。
 */
public final class DeviceManagementActivity extends BaseSwipeBackActivity {

    // ── 颜色常量 ──
    public static final int COLOR_GREY   = Color.rgb(0x8C, 0x8C, 0x8C);
    /**
     * Orange marks not-ready or missing states, green marks ready or granted states, and grey is
     * used for plain information.
     */
    public static final int COLOR_ORANGE = Color.rgb(0xFA, 0x8C, 0x29);
    public static final int COLOR_GREEN  = Color.rgb(0x33, 0xB3, 0x4D);
    public static final int COLOR_RED    = Color.rgb(0xF2, 0x52, 0x47);

    // ── 数据 ──
    public String    defaultDeviceName;
    /**
     * Colour of the notifications row summary, paired with defaultDeviceName; both are reset to
     * the not-set text and grey in onCreate and loadDeviceInfo.
     */
    public int       nameColor;
    public BleConnection bleManager;

    // ── 基础设施 ──
    public final Handler  mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so submitted tasks run one at a time in submission order; shutdownNow in
     * onDestroy interrupts whatever is running.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Makes loadDeviceInfo a one-shot per activity instance.
     */
    public boolean infoLoaded = false;

    /**
     * A single instance is created so the same object can be added in onStart and removed in
     * onStop.
     */
    public final DeviceManagementConnectionListener bleCallback = new DeviceManagementConnectionListener(this);
    /**
     * Dismissed and cleared in onDestroy so no dialog window outlives the activity.
     */
    public androidx.appcompat.app.AlertDialog dialog;

    // ════════════════════════════════════════
    //  生命周期
    // ════════════════════════════════════════

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_management_device);

        VoxiGoApplication app = (VoxiGoApplication) getApplication();
        bleManager = app.getBleManager();

        // 默认值
        defaultDeviceName = getString(R.string.management_device_not_set);
        nameColor = COLOR_GREY;

        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.management_device_root), true, true, true, false);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.management_btn_bar), false, false, false, true);

        ImageButton back = (ImageButton) findViewById(R.id.management_device_back);
        ImageButton help = (ImageButton) findViewById(R.id.management_device_help);
        View btnRemove = (TextView) findViewById(R.id.management_device_btn_remove);
        View freeTokenDetail = (TextView) findViewById(R.id.management_free_token_detail);
        View btnConnect = (TextView) findViewById(R.id.management_device_btn_connect);

        back.setOnClickListener(new DeviceManagementClickHandler(this, 1));
        help.setOnClickListener(new DeviceManagementClickHandler(this, 2));
        btnRemove.setOnClickListener(new DeviceManagementClickHandler(this, 3));
        freeTokenDetail.setOnClickListener(new DeviceManagementClickHandler(this, 4));
        // 连接设备按钮
        btnConnect.setOnClickListener(new DeviceManagementClickHandler(this, 5));

        // Rows are filled once with current state before loadDeviceInfo resets defaults and fills
        // them again.
        refreshDeviceInfo();
        loadDeviceInfo();

        // 绑定列表尚未加载时触发加载
        BindingRepository repo = BindingRepository.INSTANCE;
        // Only an empty cache triggers a request; until a result exists, refreshDeviceInfo skips
        // cloud matching and treats the device as unbound.
        if (repo.getResult() == null) {
            repo.requestBindings(new DeviceManagementFailureHandler(this, 0));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (bleManager != null) {
            // Added here and removed in onStop, so connection updates reach this screen only while
            // it is started.
            bleManager.addListener(bleCallback);
        }
    }

    @Override
    public final void onStop() {
        if (bleManager != null) {
            bleManager.removeListener(bleCallback);
        }
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the screen, so permission and connection rows pick up changes
        // made while it was away.
        refreshDeviceInfo();
    }

    @Override
    public final void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Stops any pending or running background check so it does not outlive the screen.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    // ════════════════════════════════════════
    //  状态检查
    // ════════════════════════════════════════

    public final boolean isActive() {
        // False once finish has been called or the activity is destroyed.
        return !isFinishing() && !isDestroyed();
    }

    // ════════════════════════════════════════
    //  设备信息管理
    // ════════════════════════════════════════

    public final void loadDeviceInfo() {
        // The flag is set before any work, so repeated calls return at once.
        if (infoLoaded) return;
        infoLoaded = true;
        defaultDeviceName = getString(R.string.management_device_not_set);
        nameColor = COLOR_GREY;
        refreshDeviceInfo();
        // The connectivity check runs on the background thread, not the main thread.
        ConnectivityChecker check = new ConnectivityChecker(this, 1);
        backgroundExecutor.execute(check);
    }

    public final void refreshDeviceInfo() {
        // connected needs both a live link and a known device, while ready comes only from
        // isDeviceReady; the connection row reads "connected" in green when ready, "connecting" in
        // orange when connected but not ready, and "not connected" in orange otherwise.
        boolean connected = bleManager != null && bleManager.isConnected() && bleManager.device != null;
        boolean ready     = bleManager != null && bleManager.isDeviceReady();
        String displayConnection = getString(R.string.bt_device_not_connected);
        String unknown    = getString(R.string.status_unknown);

        DeviceRecord matched = null;
        BluetoothDevice ble = bleManager != null ? bleManager.device : null;
        BindingRepository repo = BindingRepository.INSTANCE;
        DialogBuilder result = repo.getResult();
        if (result != null) {
            // The current MAC and every record's MAC pass through the same normalizeMacAddress
            // before comparison; a blank current MAC skips the search.
            String currentMac = BindingRepository.normalizeMacAddress(
                    bleManager != null ? nonBlankOr(bleManager.macAddress, "") : "");
            List<DeviceRecord> records = (List<DeviceRecord>) result.data;
            if (!currentMac.isEmpty()) {
                for (DeviceRecord d : records) {
                    if (currentMac.equals(BindingRepository.normalizeMacAddress(d.mac))) { matched = d; break; }
                }
            }
            // With no match the first record is used, so hasCloud is true whenever the binding
            // list is non-empty.
            if (matched == null && !records.isEmpty()) matched = records.get(0);
        }
        boolean hasCloud = matched != null;
        String cloudName = matched != null ? matched.name : "";
        String cloudMac  = matched != null ? matched.mac : "";

        // Name priority while connected: the device's Bluetooth name, then the cloud record name,
        // then "unknown"; while disconnected every identity row shows "unknown".
        String bestName = connected ? safeDeviceName(ble) : "";
        if (connected && bestName.isEmpty()) bestName = nonBlankOr(cloudName, unknown);

        String displayName, displayMac;
        if (connected) {
            displayName = nonBlankOr(bestName, nonBlankOr(cloudName, unknown));
            // The MAC row comes from the cloud record, while the BLE address row below comes from
            // the live connection.
            displayMac  = nonBlankOr(cloudMac, unknown);
        } else {
            displayName = unknown;
            displayMac  = unknown;
        }
        String displayBleAddress = (connected && bleManager != null && bleManager.hasMacAddress())
                ? nonBlankOr(bleManager.macAddress, unknown) : unknown;

        int connColor;
        if (ready) {
            displayConnection = getString(R.string.tracker_state_connected);
            connColor = COLOR_GREEN;
        } else {
            if (connected) {
                displayConnection = getString(R.string.tracker_state_connecting);
            }
            connColor = COLOR_ORANGE;
        }

        // -1 stands in when there is no manager; the battery text is shown only while connected
        // and the level is 0 or more.
        int batteryLevel = bleManager != null ? bleManager.batteryLevel : -1;
        String displayBattery = (connected && batteryLevel >= 0)
                ? getString(R.string.tracker_battery_fmt, batteryLevel) : unknown;

        bindInfoRow(findViewById(R.id.management_row_device_name),
                R.string.management_device_name, displayName, COLOR_GREY, R.drawable.management_ic_device, false);
        bindInfoRow(findViewById(R.id.management_row_device_mac),
                R.string.management_device_mac, displayMac, COLOR_GREY, R.drawable.management_ic_mac, false);
        bindInfoRow(findViewById(R.id.management_row_ble_address),
                R.string.management_device_ble_address, displayBleAddress, COLOR_GREY, R.drawable.management_ic_ble_address, false);
        bindInfoRow(findViewById(R.id.management_row_connection),
                R.string.management_device_connection, displayConnection, connColor, R.drawable.management_ic_connection, false);
        bindInfoRow(findViewById(R.id.management_row_battery),
                R.string.management_device_battery, displayBattery, COLOR_GREY, 0, true);

        String firmware;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String ver = pi.versionName != null ? pi.versionName : "";
            long code;
            // getLongVersionCode exists only from API 28; older releases read the int versionCode.
            // Traced: name "1.2.0" with code 15 gives "v1.2.0 (15)", the name alone gives
            // "v1.2.0", code 15 alone gives "v15".
            if (Build.VERSION.SDK_INT >= 28) code = pi.getLongVersionCode(); else code = pi.versionCode;
            if      (!ver.isEmpty() && code > 0) firmware = "v" + ver + " (" + code + ")";
            else if (!ver.isEmpty())              firmware = "v" + ver;
            else if (code > 0)                    firmware = "v" + code;
            else                                  firmware = getString(R.string.status_unknown);
        } catch (PackageManager.NameNotFoundException e) {
            firmware = getString(R.string.status_unknown);
        }
        bindInfoRow(findViewById(R.id.management_row_firmware),
                R.string.management_app_firmware_version, firmware, COLOR_GREY, R.drawable.management_ic_firmware, false);

        View osRow = findViewById(R.id.management_row_os_version);
        // Manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7"; a model that already
        // starts with the manufacturer, ignoring case, is shown alone; an empty manufacturer falls
        // back to the model or "unknown".
        String mfgRaw = nonBlankOr(android.os.Build.MANUFACTURER, "");
        String deviceRaw = nonBlankOr(android.os.Build.MODEL, "");
        String device = mfgRaw.isEmpty() ? nonBlankOr(deviceRaw, getString(R.string.status_unknown))
                : (deviceRaw.toLowerCase(Locale.US).startsWith(mfgRaw.toLowerCase(Locale.US))
                ? deviceRaw : StringUtils.concat(mfgRaw, " ", deviceRaw));
        bindInfoRow(osRow, R.string.management_os_version, device, COLOR_GREY, R.drawable.management_ic_phone, false);
        bindInfoRow(findViewById(R.id.management_row_platform),
                R.string.management_platform_version, "Android " + Build.VERSION.RELEASE, COLOR_GREY, 0, true);

        // 连接设备按钮
        TextView btnConnect = (TextView) findViewById(R.id.management_device_btn_connect);
        // When ready the button offers disconnect in green; otherwise it offers connect in red.
        btnConnect.setText(ready ? R.string.management_device_btn_disconnect
                : R.string.management_device_btn_connect_device);
        btnConnect.setTextColor(ready ? COLOR_GREEN : COLOR_RED);
        btnConnect.setBackgroundResource(ready ? R.drawable.management_device_btn_unbound_bg
                : R.drawable.management_device_btn_connect_bg);

        // 赠送 Token 状态行：仅在设备就绪时显示
        findViewById(R.id.management_free_token_detail).setVisibility(ready ? View.VISIBLE : View.GONE);
        // The remove button's bottom margin is 20 dp when ready and 24 dp otherwise, and it is
        // reapplied only when the pixel value differs, to avoid a needless relayout.
        View freeTokenBtn = (TextView) findViewById(R.id.management_device_btn_remove);
        ViewGroup.LayoutParams btnLp = freeTokenBtn.getLayoutParams();
        if (btnLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) btnLp;
            int btnMarginDp = ready ? 20 : 24;
            int btnMarginPx = Math.round(btnMarginDp * getResources().getDisplayMetrics().density);
            if (mlp.bottomMargin != btnMarginPx) {
                mlp.bottomMargin = btnMarginPx;
                freeTokenBtn.setLayoutParams(mlp);
            }
        }

        // 操作入口
        boolean hasPermissions = hasRequiredPermissions();
        bindActionRow(findViewById(R.id.management_row_notifications),
                R.string.management_device_notifications,
                nonBlankOr(defaultDeviceName, getString(R.string.management_device_not_set)),
                nameColor, R.drawable.management_ic_notification);
        View btRow = findViewById(R.id.management_row_bluetooth);
        String btSummary = getString(hasPermissions ? R.string.management_device_bluetooth_summary_on
                : R.string.management_device_bluetooth_summary_off);
        bindActionRow(btRow, R.string.management_device_bluetooth, btSummary,
                hasPermissions ? COLOR_GREEN : COLOR_ORANGE, R.drawable.management_ic_bluetooth);
        // 蓝牙行点击
        btRow.setOnClickListener(new DeviceManagementClickHandler(this, 0));
        // The config and keymap rows show their orange "on" summary only when the device is
        // neither ready nor bound in the cloud; either condition turns them green.
        String configSummary = (!ready && !hasCloud)
                ? getString(R.string.management_device_config_summary_on)
                : getString(R.string.management_device_config_summary_off);
        bindActionRow(findViewById(R.id.management_row_device_config),
                R.string.management_device_config, configSummary,
                (!ready && !hasCloud) ? COLOR_ORANGE : COLOR_GREEN, R.drawable.management_ic_language);
        String mappingSummary = (!ready && !hasCloud)
                ? getString(R.string.management_device_keymap_summary_on)
                : getString(R.string.management_device_keymap_summary_off);
        bindActionRow(findViewById(R.id.management_row_keymapping),
                R.string.management_device_keymap, mappingSummary,
                (ready || hasCloud) ? COLOR_GREEN : COLOR_ORANGE, R.drawable.management_ic_keys);
    }

    // ════════════════════════════════════════
    //  权限检查
    // ════════════════════════════════════════

    public final boolean hasRequiredPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        // Without a manager only RECORD_AUDIO is checked.
        if (bleManager != null) perms.addAll(BleConnection.getRequiredPermissions());
        perms.add("android.permission.RECORD_AUDIO");
        for (String p : perms) {
            // The first permission not granted makes the result false.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    // ════════════════════════════════════════
    //  行绑定辅助方法
    // ════════════════════════════════════════

    public static String nonBlankOr(String value, String fallback) {
        // Trims the value; null, empty or whitespace-only gives the fallback, so "  AB " becomes
        // "AB".
        if (value == null) return fallback;
        String t = value.trim();
        return t.isEmpty() ? fallback : t;
    }

    public static String safeDeviceName(BluetoothDevice d) {
        if (d == null) return "";
        try {
            // getName can throw SecurityException when Bluetooth connect permission is missing on
            // newer Android; that case and a blank name both return "".
            String name = d.getName();
            if (name != null && !name.trim().isEmpty()) return name.trim();
        } catch (SecurityException e) {
        }
        return "";
    }

    /**
     * The row must contain the four management_info ids; when showSpinner is true the icon is
     * hidden and iconRes is ignored.
     */
    public static void bindInfoRow(View row, int labelRes, String value, int valueColor, int iconRes, boolean showSpinner) {
        ImageView icon = (ImageView) row.findViewById(R.id.management_info_icon);
        View spinner = row.findViewById(R.id.management_info_spinner);
        TextView label = (TextView) row.findViewById(R.id.management_info_label);
        TextView val = (TextView) row.findViewById(R.id.management_info_value);
        if (showSpinner) {
            icon.setVisibility(View.GONE); spinner.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE); spinner.setVisibility(View.GONE);
            icon.setImageResource(iconRes);
        }
        label.setText(labelRes); val.setText(value); val.setTextColor(valueColor);
    }

    /**
     * The accent strip is tinted with the same colour as the summary text.
     */
    public static void bindActionRow(View row, int titleRes, String summary, int color, int iconRes) {
        ImageView icon = (ImageView) row.findViewById(R.id.management_action_icon);
        TextView title = (TextView) row.findViewById(R.id.management_action_title);
        TextView sum = (TextView) row.findViewById(R.id.management_action_summary);
        View accent = row.findViewById(R.id.management_action_accent);
        icon.setImageResource(iconRes); title.setText(titleRes); sum.setText(summary);
        sum.setTextColor(color); accent.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    // ════════════════════════════════════════
    //  账户信息加载
    // ════════════════════════════════════════

    /**
     * 加载账户信息，并请求权益列表与权益额度。
     */
    public static void loadAccountInfo(DeviceManagementActivity activity) {
        AccountManager am = AccountManager.instance;
        // The account is loaded before profile is read; a null profile is replaced by an empty one
        // so the callbacks always receive a user object.
        am.loadAccount();
        UserProfile user = am.profile;
        if (user == null) {
            user = new UserProfile("", "");
        }

        // The benefits fetch and the quota query are sent one after the other without waiting,
        // each with its own success and failure callbacks bound to the activity.
        ApiClient api = ApiClient.INSTANCE;
        // 加载权益
        api.fetchAllBenefits(
                new CallbackHandler(activity, 10, user),
                new DeviceManagementCallback(activity, 2));
        // 查询权益额度
        api.queryBenefitQuota("",
                new DeviceManagementCallback(activity, 3),
                new DeviceManagementCallback(activity, 4));
    }

}
