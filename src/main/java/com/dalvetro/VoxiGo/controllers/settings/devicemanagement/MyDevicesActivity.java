/*
 * Builds the device list at runtime, with one card per bound device, from the binding repository's
 * cached result, then asks the repository for fresh bindings. Which cards are open is held in
 * expandedKeys, keyed by each device's sn, mac or position. Every render rebuilds all views from
 * that set, so a card tap or a call to renderIfAlive redraws the list without losing that state.
 * While started, the page watches the application's BLE connection. The first time a connected
 * device is seen, the page opens DeviceManagementActivity and finishes itself.
 */
package com.dalvetro.VoxiGo.controllers.settings.devicemanagement;

import app.ui.viewholders.DispatchClickListener;

import ble.BleConnection;

import app.network.AccountManager;
import app.network.BindingRepository;
import app.network.ApiClient;
import app.network.VoxiUtils;
import app.network.DeviceRecord;

import app.util.UserProfile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import ui.dialog.DialogBuilder;

import app.payment.CallbackHandler;

import devices.MyDevicesCallback;
import devices.MyDevicesConnectionListener;
import devices.MyDevicesClickHandler;
import devices.MyDevicesFailureHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * MyDevicesActivity — "My devices" page: one white rounded card per device.
 *   • 默认展开第一台设备；点击卡片切换展开态（已展开则收起）
 *   • 展开态 = 设备名称 + 断开连接 + "sn号" + sn 值
 *   • 收起态仅显示 设备名称 + 断开连接 + 展开/收起 chevron
 *
 * BLE auto-redirect: while the page is started, a connected BLE device sends the
 * user once to DeviceManagementActivity. onStart subscribes, onStop unsubscribes,
 * and onResume checks the connection again.
 */
public final class MyDevicesActivity extends BaseSwipeBackActivity {

    /**
     * Opaque ARGB colors. Gray is used for the empty-state text and the sn label, and the danger
     * color for the disconnect text.
     */
    public static final int COLOR_TEXT_DARK = 0xFF1F2937;
    public static final int COLOR_TEXT_GRAY = 0xFF9CA3AF;
    public static final int COLOR_DANGER = 0xFFFF5C61;

    /**
     * Stays null until onCreate runs. renderDevices returns early while it is null.
     */
    public LinearLayout listContainer;

    /** 已展开的设备 key 集合（默认展开第一台）。 */
    public final HashSet<String> expandedKeys = new HashSet<>();

    /** 标记是否已默认展开第一台设备。 */
    public boolean defaultExpanded;

    /** BLE 管理器；应用不是 VoxiGoApplication 时为空。 */
    public BleConnection bleManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);

        bleManager = (getApplication() instanceof VoxiGoApplication)
                ? ((VoxiGoApplication) getApplication()).getBleManager()
                : null;

        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.statusBarSpacer), true, true, true, false);

        ImageButton backBtn = findViewById(R.id.backBtn);
        TextView titleText = findViewById(R.id.titleText);
        listContainer = findViewById(R.id.my_devices_list);

        backBtn.setOnClickListener(v -> finish());
        findViewById(R.id.my_devices_add).setOnClickListener(new MyDevicesClickHandler(this, 1));
        // 标题文字点击等同于点按返回键
        titleText.setOnClickListener(v -> finish());

        // 先用仓库缓存渲染，再请求刷新；结果到达后重新渲染。
        BindingRepository repository = BindingRepository.INSTANCE;
        renderDevices(repository.getResult());
        repository.requestBindings(new MyDevicesFailureHandler(this, 0));
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps a dialog from outliving the activity's window, which Android
        // reports as a leaked window. The field is then cleared so it does not hold the dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    // ===== 渲染 =====

    /**
     * Renders the device list, or an empty-state text when there are no devices.
     */
    public final void renderDevices(DialogBuilder devices) {
        // Guards calls that arrive before onCreate has found the container.
        if (listContainer == null) return;
        // Each render rebuilds the whole list from scratch. Without this, every redraw would
        // append a second copy of each card.
        listContainer.removeAllViews();

        // A null result is drawn the same way as an empty list, as the empty-state text.
        List<DeviceRecord> data = devices != null
                ? (List<DeviceRecord>) devices.data
                : Collections.<DeviceRecord>emptyList();
        if (data.isEmpty()) {
            TextView empty = new TextView(this);
            // 17 is Gravity.CENTER, which centers the text on both axes.
            empty.setGravity(17);
            empty.setText(R.string.my_devices_empty);
            empty.setTextColor(COLOR_TEXT_GRAY);
            empty.setTextSize(15.0f);
            empty.setPadding(dpToPx(12.0f), dpToPx(32.0f), dpToPx(12.0f), dpToPx(32.0f));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The same pair is used for the other
            // layout params below.
            empty.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            listContainer.addView(empty);
            return;
        }

        // The first card is opened only on the first non-empty render. If the user later closes
        // every card, later renders leave them all closed.
        if (!defaultExpanded) {
            expandedKeys.add(resolveDeviceName(data.get(0), 0));
            defaultExpanded = true;
        }

        for (int index = 0; index < data.size(); index++) {
            DeviceRecord device = data.get(index);
            // Two devices with the same sn or mac share one key, so tapping either card opens or
            // closes both. Keys built from the position follow the position, not the device, when
            // the list order changes.
            String key = resolveDeviceName(device, index);
            boolean open = expandedKeys.contains(key);

            MaterialCardView card = new MaterialCardView(this, null);
            card.setCardBackgroundColor(Color.WHITE);
            card.setCardElevation(0.0f);
            card.setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT));
            card.setStateListAnimator(null);
            card.setRadius(dpToPx(18.0f));
            card.setStrokeColor(0xFFE8EBF0);
            card.setStrokeWidth(dpToPx(1.0f));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
            cardLp.bottomMargin = dpToPx(18.0f);
            card.setLayoutParams(cardLp);

            LinearLayout inner = new LinearLayout(this);
            inner.setOrientation(LinearLayout.VERTICAL);
            // Open cards get 22dp vertical padding and closed cards get 20dp. The horizontal
            // padding is 22dp either way.
            inner.setPadding(dpToPx(22.0f),
                    open ? dpToPx(22.0f) : dpToPx(20.0f),
                    dpToPx(22.0f),
                    open ? dpToPx(22.0f) : dpToPx(20.0f));
            card.addView(inner, new ViewGroup.LayoutParams(-1, -2));

            // ===== 上方行：设备名称 + 断开连接 + 展开/收起 chevron =====
            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            // The header row has a fixed 32dp height, so the name, the disconnect text and the
            // chevron line up on one centered line.
            inner.addView(headerRow, new LinearLayout.LayoutParams(-1, dpToPx(32.0f)));

            TextView nameText = new TextView(this);
            // A blank or missing name falls back to the numbered default string. For example, the
            // second device (index 1) is given argument 2.
            nameText.setText(nonBlankOr(device.name, getString(R.string.my_devices_default_name, index + 1)));
            nameText.setTextColor(COLOR_TEXT_DARK);
            nameText.setTextSize(18.0f);
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            nameText.setSingleLine(true);
            // Width 0 with weight 1 lets the name take all spare width, which pushes the
            // disconnect text and the chevron to the right edge.
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                    0, -2, 1.0f);
            headerRow.addView(nameText, nameLp);

            TextView disconnectBtn = new TextView(this);
            disconnectBtn.setText(R.string.my_devices_disconnect);
            disconnectBtn.setTextSize(15.0f);
            disconnectBtn.setTypeface(Typeface.DEFAULT_BOLD);
            disconnectBtn.setTextColor(COLOR_DANGER);
            disconnectBtn.setClickable(true);
            // Each listener is given this card's own DeviceRecord, so a tap acts on the matching
            // device.
            disconnectBtn.setOnClickListener(new DispatchClickListener(this, 10, device));
            disconnectBtn.setGravity(Gravity.CENTER);
            headerRow.addView(disconnectBtn, new LinearLayout.LayoutParams(-2, -2));

            TextView chevron = new TextView(this);
            chevron.setText(open ? "^" : "v");
            chevron.setTextSize(18.0f);
            chevron.setTextColor(COLOR_TEXT_DARK);
            chevron.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(
                    dpToPx(28.0f), dpToPx(28.0f));
            chevLp.leftMargin = dpToPx(14.0f);
            headerRow.addView(chevron, chevLp);

            if (open) {
                // ===== sn号 行 + sn 值 =====
                TextView snLabel = new TextView(this);
                snLabel.setText(R.string.my_devices_serial_number);
                snLabel.setTextSize(14.0f);
                snLabel.setTypeface(Typeface.DEFAULT_BOLD);
                snLabel.setTextColor(COLOR_TEXT_GRAY);
                LinearLayout.LayoutParams snLp = new LinearLayout.LayoutParams(
                        -1, -2);
                snLp.topMargin = dpToPx(26.0f);
                inner.addView(snLabel, snLp);

                TextView snSub = new TextView(this);
                String unknownSn = getString(R.string.common_unknown);
                // A blank or missing sn shows the common "unknown" string instead of an empty
                // line.
                snSub.setText(nonBlankOr(device.key, unknownSn));
                snSub.setTextSize(16.0f);
                snSub.setTypeface(Typeface.DEFAULT_BOLD);
                snSub.setTextColor(COLOR_TEXT_DARK);
                LinearLayout.LayoutParams snValLp = new LinearLayout.LayoutParams(
                        -1, -2);
                snValLp.topMargin = dpToPx(10.0f);
                inner.addView(snSub, snValLp);
            }

            // 点击卡片即切换展开态；展开仅影响点击的卡片，不会漏到其它卡片。
            card.setOnClickListener(v -> {
                if (expandedKeys.contains(key)) {
                    expandedKeys.remove(key);
                } else {
                    expandedKeys.add(key);
                }
                renderDevices(BindingRepository.INSTANCE.getResult());
            });

            listContainer.addView(card);
        }
    }

    /** Re-renders the cached device list unless the page is finishing or destroyed. */
    public static void renderIfAlive(MyDevicesActivity activity) {
        // Callers may run after the page has finished. Skipping the render then avoids building
        // views for an activity that is going away.
        if (activity.isActivityAlive()) {
            activity.renderDevices(BindingRepository.INSTANCE.getResult());
        }
    }

    // ===== 工具 =====

    public final int dpToPx(float dp) {
        // Converts using the screen density and rounds to the nearest pixel. For example, 18dp at
        // density 2.75 is 49.5, which rounds to 50px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public AlertDialog loadingDialog;

    /**
     * Loads the stored account (an empty one when none is stored) and requests
     * the benefit list and the benefit quota.
     */
    public static void startScanning(MyDevicesActivity activity) {
        AccountManager accountManager = AccountManager.instance;
        accountManager.loadAccount();
        UserProfile stored = accountManager.profile;
        // Falls back to an empty profile so the request below is never given a null account.
        UserProfile account = stored == null ? new UserProfile("", "") : stored;

        ApiClient client = ApiClient.INSTANCE;
        client.fetchAllBenefits(
                new CallbackHandler(activity, 11, account),
                new MyDevicesCallback(activity, 0));

        // The quota request is sent right after the benefits request without waiting for it, so
        // the two replies can arrive in either order.
        client.queryBenefitQuota(
                "",
                new MyDevicesCallback(activity, 1),
                new MyDevicesCallback(activity, 2));
    }

    public final boolean isActivityAlive() {
        // True only while the activity is neither finishing nor destroyed. Both the redirect and
        // renderIfAlive check this before touching the UI.
        return !isFinishing() && !isDestroyed();
    }

    // ===== 生命周期：BLE auto-redirect to the device-management page =====
    // While started, the BLE listener sends this page to DeviceManagementActivity
    // once a device is connected. onResume acts as a backstop for a connection
    // that is already up while the user is on this page.

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set before navigating, so a second call from onStart, onResume or the BLE listener returns
     * early and does not open the management page twice.
     */
    public boolean redirected;

    /**
     * Held in a field so that onStart and onStop add and remove the same listener instance.
     */
    public final MyDevicesConnectionListener bleListener = new MyDevicesConnectionListener(this);

    @Override
    public final void onStart() {
        super.onStart();
        if (bleManager != null) bleManager.addListener(bleListener);
        // Checks right away, so a device that connected while the page was stopped still triggers
        // the redirect.
        redirectToManagementIfConnected();
    }

    @Override
    public final void onStop() {
        // Unsubscribes before super.onStop(), so a stopped page is not redirected by connection
        // events.
        if (bleManager != null) bleManager.removeListener(bleListener);
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Backstop: already-CONNECTED state when the user lands on this page.
        redirectToManagementIfConnected();
    }

    /**
     * Navigate to the device-management page exactly once when a device is
     * connected. No-op when not connected, already redirected, or
     * finishing/destroyed.
     */
    public final void redirectToManagementIfConnected() {
        if (redirected || !isActivityAlive()) return;
        BleConnection mgr = bleManager;
        // Needs a manager, a connected state and a non-null device. If any is missing, the page
        // stays as it is.
        if (mgr == null || !mgr.isConnected() || mgr.device == null) return;
        redirected = true;
        startActivity(new Intent(this, DeviceManagementActivity.class));
        // Zero animation resources switch to the management page with no transition animation.
        overridePendingTransition(0, 0);
        // Finishing removes this page from the back stack, so Back from the management page does
        // not return here.
        finish();
    }

    // ===== Pure helpers =====

    /** Key of a device card: its sn, else its mac, else "index-" plus the position. */
    public static String resolveDeviceName(DeviceRecord d, int index) {
        // A blank sn counts as missing. For example, sn "  " with mac "AA:01" gives the key
        // "AA:01", and a device with neither gets "index-0" at position 0.
        String sn = nonBlankOr(d.key, "");
        if (!sn.isEmpty()) return sn;
        String mac = nonBlankOr(d.mac, "");
        if (!mac.isEmpty()) return mac;
        return "index-" + index;
    }

    /**
     * Keeps only hex digits and upper-cases them. For example, "aa:bb-0c" gives "AABB0C", and any
     * other character, such as ':' or 'G', is dropped. A null or blank input returns "".
     */
    public static String normalizeAddress(String raw) {
        String value = nonBlankOr(raw, "");
        if (value.isEmpty()) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f')) {
                out.append(Character.toUpperCase(ch));
            }
        }
        return out.toString();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace. For
     * example, " X1 " gives "X1", and "   " gives the fallback.
     */
    public static String nonBlankOr(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }
}
