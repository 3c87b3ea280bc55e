/*
 * Settings screen that shows a membership summary card followed by fixed entry rows in a ListView.
 * onCreate builds the views and adapter, and refreshBenefitItems rebuilds the whole row list from
 * the locally loaded account profile's quota data and the BLE connection state. onResume repeats
 * that rebuild and also asks the server for fresh quota for the connected device. A BLE connection
 * listener is registered only between onStart and onStop, and onDestroy dismisses dialogs and
 * stops both background executors. Static helpers read fields out of loosely typed response bodies
 * and choose which device screen to open.
 */
package com.dalvetro.VoxiGo.controllers.settings;

import androidx.appcompat.app.AlertDialog;

import app.membership.adapter.MembershipListAdapter;

import ble.BleConnection;

import app.network.ApiClient;
import app.network.AccountManager;
import app.network.VoxiUtils;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.settings.listeners.BleConnectionCallback;
import app.settings.listeners.SettingsActivityCallback;
import app.settings.listeners.SettingsTask;
import app.settings.listeners.ValueParser;

import app.records.ResultHandler;
import app.records.SettingsItemClickListener;

import app.home.listeners.BackgroundTaskHandler;

import app.ui.listeners.ClickHandler;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import app.util.UserProfile;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ColorUtils;

import plans.PlanCard;
import plans.PlanInfo;
import progress.ProgressSegment;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Settings 页面：展示会员、权益与账户入口，并协调 BLE 信息加载与导航。
 */
public final class SettingsActivity extends BaseSwipeBackActivity {

    /**
     * Integer given to the BLE callback and to the first result callback; the second launcher
     * passes 3 instead.
     */
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each single-thread executor runs its tasks one at a time in submission order. shutdownNow in
     * onDestroy stops both and interrupts any running task.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    public final BleConnectionCallback bleStateListener = new BleConnectionCallback(this, DEFAULT_STATE);

    /**
     * Registered in field initialisers, which run before the activity starts, as
     * registerForActivityResult requires. The two launchers differ only in the integer handed to
     * SettingsActivityCallback.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsActivityCallback(this, DEFAULT_STATE));

    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsActivityCallback(this, 3));

    public MembershipListAdapter adapter;

    public TextView titleView;

    public ValueParser helper;

    public androidx.appcompat.app.AlertDialog dialog;

    public androidx.appcompat.app.AlertDialog secondDialog;

    public boolean isRefreshing;

    public boolean isFetching;

    /**
     * Cleared by openDeviceScreen each time it runs, including when the screen is no longer
     * active.
     */
    public boolean launchPending;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        VoxiUtils.setLightStatusBars(getWindow(), true);
        final View titleBar = findViewById(R.id.feedback_title_bar);
        VoxiUtils.applyPaddingFlags(titleBar, true, true, true, false);

        helper = new ValueParser(this);
        // The adapter receives its own ValueParser, separate from helper.
        adapter = new MembershipListAdapter(getLayoutInflater(), new ValueParser(this));

        ImageButton backButton = findViewById(R.id.feedback_back_button);
        titleView = findViewById(R.id.feedback_title);
        ListView listView = findViewById(R.id.feedback_list);
        VoxiUtils.applyPaddingFlags(listView, false, false, false, true);

        backButton.setImageResource(R.drawable.ic_scene_back);
        backButton.setImageTintList(null);
        backButton.setOnClickListener(new ClickHandler(4, this));

        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(new SettingsItemClickListener(3, this));
        // Runs after titleView and the adapter are set, since refreshBenefitItems writes to both.
        refreshBenefitItems();

    }

    @Override
    public final void onDestroy() {
        // Dismissing before destruction keeps a dialog window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
        ioExecutor.shutdownNow();
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshBenefitItems();
        requestDeviceInfo();
    }

    @Override
    public final void onStart() {
        super.onStart();
        BleConnection manager = getBleManagerOrNull();
        // The listener is attached only while the screen is visible; onStop removes it before
        // super.onStop, so it is not left registered after the screen stops.
        if (manager != null) {
            manager.addListener(bleStateListener);
        }
    }

    @Override
    public final void onStop() {
        BleConnection manager = getBleManagerOrNull();
        if (manager != null) {
            manager.removeListener(bleStateListener);
        }
        super.onStop();
    }

    public final BleConnection getBleManagerOrNull() {
        // Returns null when the application is not a VoxiGoApplication, so every caller must
        // handle a missing BLE manager.
        if (getApplication() instanceof VoxiGoApplication) {
            return ((VoxiGoApplication) getApplication()).getBleManager();
        }
        return null;
    }

    public final boolean isActive() {
        // False once the activity is finishing or destroyed; openDeviceScreen checks this before
        // starting another screen.
        return !isFinishing() && !isDestroyed();
    }

    @SuppressWarnings("unchecked")
    public final void refreshBenefitItems() {
        // Returns early until onCreate has set helper and adapter.
        if (helper == null || adapter == null) {
            return;
        }
        final ValueParser helperRef = helper;
        List<PlanCard> benefitItems = new ArrayList<>();
        AccountManager accountManager = AccountManager.instance;
        // Reloads the account before reading the profile. A missing profile or extra map yields
        // empty quota data, so only the default summary card and the fixed rows are built.
        accountManager.loadAccount();
        UserProfile profile = accountManager.profile;
        Map<String, Object> extras;
        if (profile != null) {
            extras = (LinkedHashMap<String, Object>) profile.extra;
            if (extras == null) {
                extras = Collections.emptyMap();
            }
        } else {
            extras = Collections.emptyMap();
        }
        Object quotaObj = extras.get("benefit_quota_list");
        // Any non-map value for benefit_quota_list is treated as empty, and non-map entries in
        // benefit_details are dropped.
        Map<String, Object> quotaMap = quotaObj instanceof Map ? (Map<String, Object>) quotaObj : Collections.emptyMap();
        Object detailsObj = quotaMap.get("benefit_details");
        List<Map<String, Object>> benefitDetails = Collections.emptyList();
        if (detailsObj instanceof List) {
            List<?> rawDetails = (List<?>) detailsObj;
            List<Map<String, Object>> detailMaps = new ArrayList<>();
            for (Object item : rawDetails) {
                if (item instanceof Map) {
                    Map<String, Object> mapItem = (Map<String, Object>) item;
                    detailMaps.add(mapItem);
                }
            }
            benefitDetails = Collections.unmodifiableList(detailMaps);
        }
        final boolean hasTotalRemaining = quotaMap.containsKey("total_remaining_seconds") && ValueParser.toDouble(quotaMap.get("total_remaining_seconds")) != null;
        double totalRemainingSeconds = ValueParser.unboxOrZero(ValueParser.toDouble(quotaMap.get("total_remaining_seconds")));

        // is_infinite may be a Boolean, a number (any non-zero value is true), or text that,
        // lower-cased, equals "1", "true" or "yes". So "Yes" is true and "2" is false.
        boolean isInfinite = false;
        Object infiniteRaw = quotaMap.get("is_infinite");
        if (infiniteRaw instanceof Boolean) {
            isInfinite = (Boolean) infiniteRaw;
        } else if (infiniteRaw instanceof Number) {
            isInfinite = ((Number) infiniteRaw).intValue() != 0;
        } else {
            String infiniteText = ValueParser.trimString(infiniteRaw).toLowerCase(Locale.US);
            isInfinite = "1".equals(infiniteText) || "true".equals(infiniteText) || "yes".equals(infiniteText);
        }

        Map<Integer, Double> remainingByType = new LinkedHashMap<>();
        Map<Integer, Double> totalByType = new LinkedHashMap<>();
        double remainingSeconds = 0d;
        double totalSecondsFromDetails = 0d;
        boolean hasAnyBenefit = false;
        boolean hasRemainingSeconds = false;
        boolean hasAnyRemaining = hasTotalRemaining;
        for (Map<String, Object> detail : benefitDetails) {
            String sourceType = ValueParser.trimString(detail.get("source_type")).toLowerCase(Locale.US);
            String merged = ValueParser.trimString(detail.get("source_type")).toLowerCase(Locale.US) + " " + ValueParser.trimString(detail.get("benefit_name")).toLowerCase(Locale.US);
            // Each detail is classified from its source_type and benefit_name together, and the
            // first matching group wins. So "pro plus" becomes 3 before the "pro" test, "gift
            // pack" becomes 4 before the "gift" test, and "device_gift" becomes 1.
            String key = merged.trim();
            int typeKey;
            if (ValueParser.containsAny(key, "device_gift", "device", "设备")) {
                typeKey = 1;
            } else if (ValueParser.containsAny(key, "pro+", "pro_plus", "pro plus", "plus", "pro＋")) {
                typeKey = 3;
            } else if (ValueParser.containsAny(key, "package", "pack", "bundle", "特惠", "优惠", "礼包", "加油包")) {
                typeKey = 4;
            } else if (ValueParser.containsAny(key, "gift", "bonus", "赠")) {
                typeKey = 0;
            } else if (ValueParser.containsAny(key, "pro", "会员")) {
                typeKey = 2;
            } else {
                typeKey = 5;
            }
            // A detail counts as a real benefit unless it falls in type 0 or its source_type is
            // exactly welcome_gift.
            if (!sourceType.isEmpty()) {
                if (!"welcome_gift".equals(sourceType) && typeKey != 0) {
                    hasAnyBenefit = true;
                }
            } else if (typeKey != 0) {
                hasAnyBenefit = true;
            }
            // Negative values count as 0. A detail without total_seconds adds its remaining
            // seconds to the totals instead: remaining 90 with no total adds 90 to both sums.
            Double remaining = ValueParser.toDouble(detail.get("remaining_seconds"));
            if (remaining != null) {
                remainingSeconds += Math.max(0d, remaining);
                hasRemainingSeconds = true;
                hasAnyRemaining = true;
            }
            Double total = ValueParser.toDouble(detail.get("total_seconds"));
            if (total != null) {
                totalSecondsFromDetails += Math.max(0d, total);
            } else if (remaining != null) {
                totalSecondsFromDetails += Math.max(0d, remaining);
            }
            double byTypeRemaining = ValueParser.unboxOrZero(remainingByType.get(typeKey));
            double byTypeTotal = ValueParser.unboxOrZero(totalByType.get(typeKey));
            // The maps are LinkedHashMaps, so the per-type sums keep the order in which types
            // first appear, and that order later fixes the order of the progress segments.
            remainingByType.put(typeKey, byTypeRemaining + Math.max(0d, remaining != null ? remaining : 0d));
            totalByType.put(typeKey, byTypeTotal + Math.max(0d, total != null ? total : (remaining != null ? remaining : 0d)));
        }
        // The top-level total_remaining_seconds is used, clamped at 0, only when no detail had
        // remaining_seconds.
        if (!hasRemainingSeconds) {
            remainingSeconds = hasTotalRemaining ? Math.max(0d, totalRemainingSeconds) : 0d;
        }
        Application application = (Application) helperRef.activity.getApplicationContext();
        BleConnection bleManager = application instanceof VoxiGoApplication ? ((VoxiGoApplication) application).getBleManager() : null;
        boolean deviceConnected = bleManager != null && bleManager.isDeviceReady();
        // statusText is empty when a real benefit exists; otherwise it holds the no-benefit
        // message.
        String statusText = hasAnyBenefit ? "" : helperRef.activity.getString(R.string.settings_benefit_none);
        String connectionText = helperRef.activity.getString(deviceConnected ? R.string.settings_device_connected : R.string.settings_device_disconnected);
        String statusValue = helperRef.activity.getString(hasAnyBenefit ? R.string.settings_benefit_active : R.string.settings_benefit_inactive);
        String actionText = helperRef.activity.getString(hasAnyBenefit ? R.string.settings_benefit_view : R.string.settings_benefit_get);
        String totalDisplay;
        if (isInfinite) {
            totalDisplay = "\u221E";
        } else {
            // Shows whole minutes rounded down, but never below 1 while any seconds remain: 59s
            // shows 1, 150s shows 2, 0s shows 0. Digit grouping follows the default locale, such
            // as 1,234 in English.
            int displayMinutes = remainingSeconds > 0d ? Math.max(1, (int) Math.floor(remainingSeconds / 60d)) : 0;
            totalDisplay = NumberFormat.getIntegerInstance(Locale.getDefault()).format(displayMinutes);
        }
        List<ProgressSegment> segments = Collections.emptyList();
        // Segments are built only for real benefits. Each segment is its type's share of the
        // summed remaining seconds: type 2 with 300 and type 4 with 100 give 0.75 and 0.25.
        if (hasAnyBenefit) {
            List<Integer> order = new ArrayList<>(remainingByType.keySet());
            double totalForSegments = 0d;
            for (Integer type : order) {
                totalForSegments += Math.max(0d, ValueParser.unboxOrZero(remainingByType.get(type)));
            }
            if (totalForSegments <= 0d) {
                // 没有剩余量时按总量划分进度段
                if (order.isEmpty()) {
                    order = new ArrayList<>(totalByType.keySet());
                }
                totalForSegments = 0d;
                for (Integer type : order) {
                    totalForSegments += Math.max(0d, ValueParser.unboxOrZero(totalByType.get(type)));
                }
                // Swapping the maps lets the segment loop below read the totals through
                // remainingByType.
                remainingByType = totalByType;
            }
            if (!(totalForSegments <= 0d)) {
                List<ProgressSegment> computed = new ArrayList<>();
                for (Integer type : order) {
                    double value = Math.max(0d, ValueParser.unboxOrZero(remainingByType.get(type)));
                    // Types with no value are skipped, so the drawn segments' fractions still add
                    // up to 1.
                    if (value <= 0d) {
                        continue;
                    }
                    int color;
                    // Types 0 to 4 each have their own colour; type 5, the unmatched group, uses
                    // the last colour.
                    switch (type) {
                        case 0:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier0_progress);
                            break;
                        case 1:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier1_progress);
                            break;
                        case 2:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier2_progress);
                            break;
                        case 3:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier3_progress);
                            break;
                        case 4:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier4_progress);
                            break;
                        default:
                            color = ColorUtils.getColor(helperRef.activity, R.color.membership_tier5_progress);
                            break;
                    }
                    computed.add(new ProgressSegment(color, (float) (value / totalForSegments)));
                }
                segments = Collections.unmodifiableList(computed);
            }
        }
        float progress = 0f;
        // The single progress fraction is computed only when there is no real benefit; otherwise
        // it stays 0 and the segments draw the bar. Example: 30 of 120 seconds gives 0.25, and
        // with no totals any remaining time gives 1.
        if (!hasAnyBenefit) {
            float rawProgress;
            if (isInfinite) {
                rawProgress = 1f;
            } else if (totalSecondsFromDetails > 0d) {
                rawProgress = (float) (remainingSeconds / totalSecondsFromDetails);
            } else {
                rawProgress = hasAnyRemaining && remainingSeconds > 0d ? 1f : 0f;
            }
            progress = Math.max(0f, Math.min(1f, rawProgress));
        }

        PlanInfo planInfo = new PlanInfo(hasAnyBenefit, deviceConnected, totalDisplay, connectionText, statusValue, statusText, actionText, progress, segments);
        // The summary card always comes first and is the only row carrying a PlanInfo; the rows
        // after it come from fixed string and icon resources.
        benefitItems.add(new PlanCard(0, 0, 0, false, "", "", false, planInfo));

        String accountRowTitle = helperRef.activity.getString(R.string.settings_account_title);
        String accountRowSubtitle = helperRef.activity.getString(R.string.settings_account_subtitle);
        benefitItems.add(new PlanCard(1, 1, R.drawable.ic_settings_account, false, accountRowTitle, accountRowSubtitle, true, null));

        String legalRowTitle = helperRef.activity.getString(R.string.settings_permissions_title);
        String legalRowSubtitle = helperRef.activity.getString(R.string.settings_permissions_subtitle);
        benefitItems.add(new PlanCard(legalRowTitle, 4, R.drawable.ic_settings_permissions, legalRowSubtitle));

        String emailRowTitle = helperRef.activity.getString(R.string.settings_my_devices_title);
        String emailRowSubtitle = helperRef.activity.getString(R.string.settings_my_devices_subtitle);
        benefitItems.add(new PlanCard(emailRowTitle, 8, R.drawable.ic_settings_my_devices, emailRowSubtitle));

        String bluetoothRowTitle = helperRef.activity.getString(R.string.settings_app_language_title);
        String bluetoothRowSubtitle = helperRef.activity.getString(R.string.settings_app_language_subtitle);
        benefitItems.add(new PlanCard(bluetoothRowTitle, 2, R.drawable.ic_settings_app_language, bluetoothRowSubtitle));

        String clearRowTitle = helperRef.activity.getString(R.string.settings_native_language_title);
        String clearRowSubtitle = helperRef.activity.getString(R.string.settings_native_language_subtitle);
        benefitItems.add(new PlanCard(clearRowTitle, 3, R.drawable.ic_settings_native_language, clearRowSubtitle));

        String permissionRowTitle = helperRef.activity.getString(R.string.settings_clear_cache_title);
        String permissionRowSubtitle = helperRef.activity.getString(R.string.settings_clear_cache_subtitle);
        benefitItems.add(new PlanCard(permissionRowTitle, 5, R.drawable.ic_settings_clear_cache, permissionRowSubtitle));

        String updateRowTitle = helperRef.activity.getString(R.string.settings_feedback_title);
        String updateRowSubtitle = helperRef.activity.getString(R.string.settings_feedback_subtitle);
        benefitItems.add(new PlanCard(updateRowTitle, 9, R.drawable.ic_settings_feedback, updateRowSubtitle));

        String bottomRowTitle = helperRef.activity.getString(R.string.settings_privacy_title);
        String bottomRowSubtitle = helperRef.activity.getString(R.string.settings_privacy_subtitle);
        benefitItems.add(new PlanCard(bottomRowTitle, 7, R.drawable.ic_settings_privacy, bottomRowSubtitle));

        String pageTitle = helperRef.activity.getString(R.string.settings_page_title);
        List<PlanCard> immutableItems = Collections.unmodifiableList(benefitItems);
        if (titleView != null) {
            titleView.setText(pageTitle);
        }
        MembershipListAdapter adapterRef = adapter;
        // Refills the adapter's own list in place, which requires that list to be an ArrayList,
        // then notifies the ListView.
        ArrayList<PlanCard> adapterItems = (ArrayList<PlanCard>) adapterRef.items;
        adapterItems.clear();
        adapterItems.addAll(immutableItems);
        adapterRef.notifyDataSetChanged();
    }

    public final void requestDeviceInfo() {
        // Skips the request before onCreate has run, when no profile is loaded, or when the user
        // id is empty.
        if (helper == null) return;
        final ValueParser helperRef = helper;
        SettingsTask task = new SettingsTask(this, 3);
        AccountManager accountManager = AccountManager.instance;
        accountManager.loadAccount();
        UserProfile user = accountManager.profile;
        if (user == null) return;
        String userId = (String) user.userId;
        if (userId.isEmpty()) {
            return;
        }
        Application application = (Application) helperRef.activity.getApplicationContext();
        BleConnection manager = application instanceof VoxiGoApplication ? ((VoxiGoApplication) application).getBleManager() : null;
        // The MAC address is sent only while a device is connected; otherwise the quota is queried
        // with an empty string.
        String deviceMac = manager != null && manager.isConnected() ? ValueParser.trimString(manager.macAddress) : "";
        ApiClient.INSTANCE.queryBenefitQuota(deviceMac,
                new ResultHandler(12, task),
                new BackgroundTaskHandler(12));
    }

    /**
     * Reads one key from a body given as a JSON string, a JSONObject or a Map. Other types, blank
     * strings, JSON arrays and text that cannot be parsed give null. When nextValue throws,
     * parsing is retried from the first '{'. For example, the body {"code":0} with key code
     * returns 0.
     */
    public static Object getJsonValue(Object rawBody, String key) {
        Object body = rawBody;
        if (body instanceof String) {
            String s = ((String) body).trim();
            if (s.isEmpty()) {
                body = "";
            } else {
                try {
                    body = new JSONTokener(s).nextValue();
                } catch (Exception ignored) {
                    int bodyStart = s.indexOf('{');
                    if (bodyStart >= 0 && bodyStart < s.length()) {
                        body = s.substring(bodyStart);
                        try {
                            body = new JSONTokener((String) body).nextValue();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
        if (body instanceof JSONObject) {
            return ((JSONObject) body).opt(key);
        }
        if (body instanceof Map<?, ?>) {
            return ((Map<?, ?>) body).get(key);
        }
        return null;
    }

    /**
     * Null, and text equal to "null" in any case (such as JSONObject.NULL), become an empty
     * string; other values are trimmed.
     */
    public static String toTrimmedString(Object value) {
        if (value == null) return "";
        String text = String.valueOf(value).trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    public static void openDeviceScreen(SettingsActivity activity) {
        // Cleared before the active check so the flag does not stay set when the launch is
        // skipped.
        activity.launchPending = false;
        if (!activity.isActive()) {
            return;
        }
        BleConnection manager = activity.getBleManagerOrNull();
        Intent intent;
        // A connected manager with a known device opens device management; otherwise the device
        // list opens.
        if (manager != null && manager.isConnected() && manager.device != null) {
            intent = new Intent(activity, DeviceManagementActivity.class);
        } else {
            intent = new Intent(activity, MyDevicesActivity.class);
        }
        activity.startActivity(intent);
        // Passing 0 for both animations shows the new screen without a transition.
        activity.overridePendingTransition(0, 0);
    }

}
