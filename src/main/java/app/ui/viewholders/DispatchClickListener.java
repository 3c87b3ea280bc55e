/*
 * Routes a click to one of many unrelated screen actions, chosen by the integer kind fixed at
 * construction. The actions cover product selection on the purchase screen, playback of saved
 * translations and new words, language list jumps, scene removal, settings and device dialogs,
 * Bluetooth device connection, and personal-center menu items. Each branch casts target and
 * payload to the types it expects, so a listener works only when it is created with the kind
 * matching those objects; a mismatch fails with ClassCastException at click time. Kinds 0 through
 * 16 have their own branches, and every other value falls to the personal-center menu handling.
 */
package app.ui.viewholders;

import app.compat.LogFormatter;
import app.compat.ObjectAdapter;
import app.payment.PurchaseRefreshCallback;
import app.payment.UiTaskRunnable;
import app.billing.catalog.CatalogTab;
import app.billing.catalog.GoodsGroup;
import app.billing.catalog.GoodsItem;
import app.translation.RecordListener;
import app.records.ClickHandler;
import app.records.MultiTypeAdapter;
import app.records.ResultHandler;
import app.records.SavedTranslationAdapter;
import app.newwords.callbacks.NewWordListAdapter;
import app.newwords.callbacks.NewWordsCallbacks;
import app.recognition.ui.DeferredAction;
import app.recognition.ui.LanguageListAdapter;
import app.home.listeners.HomeActionRunnable2;
import app.fenmetro.SceneLoadCallback;
import app.fenmetro.SceneRemoveCallback;
import app.language.LanguagePickerAdapter;
import app.settings.listeners.DialogDismissClickListener;
import app.settings.listeners.SettingsTask;
import app.network.ApiClient;
import app.network.StatusException;
import app.network.ApiTask;
import app.network.BindingRepository;
import app.network.VoxiUtils;
import app.network.DeviceRecord;
import app.network.MainThreadHelper;
import app.network.TaskRunnable;
import settings.SettingsItem;
import app.personal.PersonalRunnable;
import page.PageMode;
import holders.PersonalHolder;
import app.holder.ActivityHolder;
import app.config.ViewConfigHolder;
import ui.dialog.DialogBuilder;
import popup.LanguagePopupHolder;
import app.ui.scroll.ScrollAction;
import util.ColorUtils;
import androidx.core.content.ContextCompat;
import auth.login.XLoginManager;
import ble.BleConnection;
import ble.BleSessionManager;
import ble.DialogDismissListener;
import devices.AddDeviceResultHandler;
import devices.DeviceManagementCallback;
import devices.DeviceManagementFailureHandler;
import app.actions.model.ActionEntry;
import scan.DeviceScanner;
import history.TranslationDraft;
import history.TranslationRecord;
import fenmetro.ui.FenmeTroAdapter;
import fenmetro.ui.FenmeTroCardHolder;
import net.welrolor.request.SceneItem;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.home.view.HomeTopBarView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.dalvetro.VoxiGo.R;

public final class DispatchClickListener implements android.view.View.OnClickListener {
    /**
     * Chooses the branch in onClick; the value must match the runtime types of target and payload,
     * since each branch casts them without checks.
     */
    public final int kind;
    /**
     * The object the action works on, such as an activity, adapter, view holder or dialog; each
     * branch casts it to its own type.
     */
    public final Object target;
    /**
     * Extra data for the action, such as a list row, language code, dialog, device record or
     * runnable; each branch casts it to its own type.
     */
    public final Object payload;

    /**
     * The parameter order (target, kind, payload) differs from the field order, so callers must
     * pass the kind second.
     */
    public DispatchClickListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // -1 means no list position was found, for the language-jump branches 5, 8 and 13; a code
        // missing from the map leaves it at -1 and the jump is skipped.
        int index = -1;
        Object payload = this.payload;
        Object obj = this.target;
        switch (this.kind) {
            case 0: {
                SelectedItem selectedItem = (SelectedItem) payload;
                // Clicks are ignored while a purchase is running, so the chosen product cannot
                // change during it; the ignored click is only logged.
                ProductPurchaseActivity productPurchaseActivity = ((PurchaseRefreshCallback) obj).activity;
                if (productPurchaseActivity.purchaseInProgress) {
                    ProductPurchaseActivity.logEvent("PRODUCT_SELECT_IGNORED", "Product selection ignored: purchase in progress, sectionIndex=" + selectedItem.sectionIndex + ", itemIndex=" + selectedItem.itemIndex);
                    return;
                }
                // A null tab ends the click after logging, and the purchase control is left as it
                // was.
                CatalogTab currentTab = productPurchaseActivity.getSelectedTab();
                if (currentTab == null) {
                    ProductPurchaseActivity.logEvent("PRODUCT_SELECT_FAIL", "Product selection failed: current tab is null, sectionIndex=" + selectedItem.sectionIndex + ", itemIndex=" + selectedItem.itemIndex);
                    return;
                }
                // Captured before any flags change, so the log line can show the selection before
                // and after the click.
                GoodsItem findRecommendedGoods = currentTab.findRecommendedGoods();
                int i = currentTab.position;
                boolean selectionChanged = false;
                List groups = currentTab.groups;
                int sectionIndex = selectedItem.sectionIndex;
                // Both indexes are bounds-checked; an out-of-range pair, such as itemIndex 3 in a
                // group of three goods, skips selection and is logged as a no-op below.
                if (sectionIndex >= 0 && sectionIndex < groups.size()) {
                    GoodsGroup group = (GoodsGroup) groups.get(sectionIndex);
                    int itemIndex = selectedItem.itemIndex;
                    if (itemIndex >= 0 && itemIndex < group.goods.size()) {
                        GoodsItem clicked = (GoodsItem) group.goods.get(itemIndex);
                        // Clicking the item that is already selected changes nothing and is logged
                        // as a no-op.
                        if (!clicked.selected) {
                            // Clears the flag on every item of every group in the tab and sets it
                            // only on the clicked item, so the clicked item is the only selected
                            // one in the whole tab, not just in its group.
                            Iterator it2 = groups.iterator();
                            while (it2.hasNext()) {
                                Iterator it3 = ((GoodsGroup) it2.next()).goods.iterator();
                                while (it3.hasNext()) {
                                    GoodsItem item = (GoodsItem) it3.next();
                                    item.selected = item == clicked;
                                }
                            }
                            // The change is logged and the adapter is rebound with the tab only
                            // when an adapter exists; otherwise selectionChanged stays false and
                            // the no-op log below also runs.
                            if (productPurchaseActivity.tabAdapter != null) {
                                ProductPurchaseActivity.logEvent("PRODUCT_SELECT", "Product selected: tabKind=" + LogFormatter.tabKindLabel(i) + ", sectionIndex=" + selectedItem.sectionIndex + ", itemIndex=" + selectedItem.itemIndex + ", before=" + ProductPurchaseActivity.describeGoods(findRecommendedGoods) + ", after=" + ProductPurchaseActivity.describeGoods(currentTab.findRecommendedGoods()));
                                productPurchaseActivity.tabAdapter.setTab(currentTab);
                                selectionChanged = true;
                            }
                        }
                    }
                }
                if (!selectionChanged) {
                    ProductPurchaseActivity.logEvent("PRODUCT_SELECT_NOOP", "Product selection no-op: tabKind=" + LogFormatter.tabKindLabel(i) + ", sectionIndex=" + selectedItem.sectionIndex + ", itemIndex=" + selectedItem.itemIndex + ", selected=" + ProductPurchaseActivity.describeGoods(currentTab.findRecommendedGoods()));
                }
                // Reached on every path past the null-tab check, including no-ops, so the purchase
                // control is enabled exactly when the tab returns a non-null recommended goods
                // item.
                productPurchaseActivity.setPurchaseEnabled(currentTab.findRecommendedGoods() != null);
                return;
            }
            case 1: {
                // Does nothing unless the adapter has a play handler and that handler's controller
                // still has an activity.
                ResultHandler resultHandler = ((SavedTranslationAdapter) obj).playClickHandler;
                if (resultHandler != null) {
                    TranslationRecord record = (TranslationRecord) payload;
                    HomeActivity homeActivity = ((RecordListener) resultHandler.target).controller.activity;
                    if (homeActivity != null) {
                        // Playback of the record is deferred through runWhenLoggedIn, wrapped in a
                        // UiTaskRunnable with kind 9 and the record.
                        homeActivity.runWhenLoggedIn(new UiTaskRunnable(homeActivity, 9, record));
                    }
                }
                return;
            }
            case 2: {
                BleSessionManager bleSessionManager = (BleSessionManager) obj;
                AlertDialog alertDialog = (AlertDialog) payload;
                // Dismisses the Bluetooth prompt, drops the session's reference to it, records the
                // refusal in permissionDenied and clears the scanner's queryPending flag.
                alertDialog.dismiss();
                bleSessionManager.dialog = null;
                bleSessionManager.permissionDenied = true;
                bleSessionManager.scanner.queryPending = false;
                return;
            }
            case 3: {
                int topBarState = HomeTopBarView.DEFAULT_STYLE;
                HomeActivity homeActivity2 = (HomeActivity) ((ObjectAdapter) ((ActivityHolder) obj).value).target;
                int mode = ((ViewConfigHolder) payload).mode;
                // Mode 1 is handed to the top bar action at once; every other mode goes through
                // runWhenLoggedIn as a HomeActionRunnable2.
                if (mode == 1) {
                    homeActivity2.onTopBarAction(mode);
                } else {
                    homeActivity2.runWhenLoggedIn(new HomeActionRunnable2(homeActivity2, mode, 0));
                }
                return;
            }
            case 4: {
                NewWordsCallbacks newWordsCallbacks = ((NewWordListAdapter) obj).swipeCallback;
                // Without a swipe callback the click is ignored; otherwise the activity plays the
                // clicked draft.
                if (newWordsCallbacks != null) {
                    int defaultIndex = NewWordsActivity.DEFAULT_INDEX;
                    newWordsCallbacks.activity.playWord((TranslationDraft) payload);
                }
                return;
            }
            case 5: {
                LanguagePopupHolder languagePopupHolder = (LanguagePopupHolder) obj;
                // Looks up the list position stored for the language code in payload; an unknown
                // code leaves index at -1 and nothing is scrolled.
                Integer position = (Integer) ((LanguageListAdapter) languagePopupHolder.adapter).entriesByCode.get((String) payload);
                if (position != null) {
                    index = position;
                }
                if (index >= 0) {
                    // The scroll is posted to the list view's message queue instead of running at
                    // once, so it runs after work already queued on that view.
                    DeferredAction deferredAction = new DeferredAction(languagePopupHolder, index, 0);
                    ((ListView) languagePopupHolder.listView).post(deferredAction);
                }
                return;
            }
            case 6: {
                FenmeTroCardHolder fenmeTroCardHolder = (FenmeTroCardHolder) obj;
                // A card without a scene, or one already marked completed, ignores the click.
                if (fenmeTroCardHolder.scene == null || fenmeTroCardHolder.completed) {
                    return;
                }
                // Clears the adapter's selected scene and closes the card's revealed swipe state
                // before the removal starts.
                fenmeTroCardHolder.adapter.selectedSceneId = -1;
                fenmeTroCardHolder.swipeLayout.setRevealed(false, true, false);
                SceneItem sceneItem = fenmeTroCardHolder.scene;
                ActivityHolder activityHolder = (ActivityHolder) payload;
                int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
                FenmeTroActivity fenmeTroActivity = (FenmeTroActivity) activityHolder.value;
                int sceneId = sceneItem.sceneId;
                // Only positive scene ids are sent; zero or negative ids stop here.
                if (sceneId <= 0) {
                    return;
                }
                HashSet selectedIds = fenmeTroActivity.selectedIds;
                // An id already in selectedIds is not sent again, so repeated clicks on the same
                // scene produce one request.
                if (selectedIds.contains(sceneId)) {
                    return;
                }
                FenmeTroAdapter sceneAdapter = fenmeTroActivity.adapter;
                if (sceneAdapter != null) {
                    sceneAdapter.clearSelection();
                }
                // The id is added and the list refreshed before the request goes out, so the
                // refreshed list already sees the id in selectedIds.
                selectedIds.add(sceneId);
                fenmeTroActivity.refreshList();
                ApiClient apiClient = ApiClient.INSTANCE;
                // The success callback carries the scene id and the scene item; the error callback
                // carries the scene id.
                SceneRemoveCallback onSuccess = new SceneRemoveCallback(fenmeTroActivity, sceneId, sceneItem);
                SceneLoadCallback onError = new SceneLoadCallback(fenmeTroActivity, sceneId, 0);
                int requestedId = Math.max(0, sceneId);
                if (requestedId <= 0) {
                    apiClient.postError(onError, new StatusException(-1005, "scene_id is required"));
                } else {
                    // The request body holds a single scene_id entry as a decimal string, so 42
                    // becomes "42"; the ApiTask uses request kind 14 with the callbacks built
                    // above, and onError is also passed to sendRequest.
                    Map map = new LinkedHashMap<>();
                    map.put("scene_id", String.valueOf(requestedId));
                    apiClient.sendRequest(new ApiTask(apiClient, map, onSuccess, onError, 14), onError);
                }
                return;
            }
            case 7: {
                int defaultState = SettingsActivity.DEFAULT_STATE;
                SettingsActivity settingsActivity = (SettingsActivity) obj;
                ((AlertDialog) payload).dismiss();
                // The dialog in payload is dismissed before this guard, so it closes even when a
                // fetch is already running or the activity is inactive; isFetching is set before
                // the task is queued, so a second click cannot queue another.
                if (settingsActivity.isFetching || !settingsActivity.isActive()) {
                    return;
                }
                settingsActivity.isFetching = true;
                settingsActivity.networkExecutor.execute(new SettingsTask(settingsActivity, 0));
                return;
            }
            case 8: {
                AppLanguageActivity appLanguageActivity = (AppLanguageActivity) obj;
                LanguagePickerAdapter languageOptionsAdapter = appLanguageActivity.adapter;
                // Both the adapter and the list view must exist, otherwise the click is ignored.
                if (languageOptionsAdapter != null && appLanguageActivity.listView != null) {
                    LinkedHashMap entriesByCode = languageOptionsAdapter.sectionPositions;
                    String code = (String) payload;
                    Integer num = (Integer) entriesByCode.get(code);
                    if (num != null) {
                        index = num;
                    }
                    if (index >= 0) {
                        // programmaticScroll is raised before the list jumps so that the
                        // language's section row sits at the top edge, with offset 0.
                        appLanguageActivity.programmaticScroll = true;
                        appLanguageActivity.listView.setSelectionFromTop(index, 0);
                        appLanguageActivity.highlightLanguage(code);
                        // The ScrollAction is posted to the list view's queue, so it runs after
                        // the jump and the highlight have been applied.
                        appLanguageActivity.listView.post(new ScrollAction(appLanguageActivity, 1));
                    }
                }
                return;
            }
            case 9: {
                int colorGrey = DeviceManagementActivity.COLOR_GREY;
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity) obj;
                ((AlertDialog) payload).dismiss();
                BleConnection bleConnection = deviceManagementActivity.bleManager;
                // Without a connected session that has a device, only the device info is
                // refreshed.
                if (bleConnection == null || !bleConnection.isConnected() || bleConnection.device == null) {
                    deviceManagementActivity.refreshDeviceInfo();
                    return;
                }
                String fallbackAddress = "";
                // A blank MAC address or client id becomes an empty string, and these two values
                // later decide between unbinding on the server and reloading the bindings.
                String macAddress = DeviceManagementActivity.nonBlankOr(bleConnection.macAddress, "");
                String clientId = DeviceManagementActivity.nonBlankOr(bleConnection.clientId, "");
                BluetoothDevice device = bleConnection.device;
                String deviceKey = DeviceManagementActivity.safeDeviceName(device);
                // When the device name is empty, the key falls back to the trimmed Bluetooth
                // address; if reading it throws SecurityException or returns null, the key stays
                // empty.
                if (deviceKey.isEmpty()) {
                    if (device != null) {
                        try {
                            String address = device.getAddress();
                            if (address != null) {
                                fallbackAddress = address.trim();
                            }
                        } catch (SecurityException e) {
                        }
                    }
                    deviceKey = fallbackAddress;
                }
                // The key is blocked before the disconnect, and the device info is refreshed right
                // after, before any server reply arrives.
                bleConnection.blockMac(deviceKey);
                bleConnection.disconnect();
                deviceManagementActivity.refreshDeviceInfo();
                // With both MAC address and client id known, the server unbind runs with
                // DeviceManagementCallback kinds 0 and 1 as its callbacks; otherwise the bindings
                // list is requested again.
                if (!macAddress.isEmpty() && !clientId.isEmpty()) {
                    ApiClient.INSTANCE.unbindMacAddress(macAddress, clientId, deviceKey, new DeviceManagementCallback(deviceManagementActivity, 0), new DeviceManagementCallback(deviceManagementActivity, 1));
                } else {
                    BindingRepository.INSTANCE.requestBindings(new DeviceManagementFailureHandler(deviceManagementActivity, 1));
                }
                return;
            }
            case 10: {
                int colorTextDark = MyDevicesActivity.COLOR_TEXT_DARK;
                MyDevicesActivity myDevicesActivity = (MyDevicesActivity) obj;
                // Ignored once the activity is no longer alive, and while the dialog kept in
                // loadingDialog is still showing, so repeated taps open only one confirmation.
                if (!myDevicesActivity.isActivityAlive()) {
                    return;
                }
                Dialog currentDialog = myDevicesActivity.loadingDialog;
                if (currentDialog != null && currentDialog.isShowing()) {
                    return;
                }
                // Inflated with a null parent because the view becomes the dialog's content
                // through setView.
                View contentView = LayoutInflater.from(myDevicesActivity).inflate(R.layout.view_confirm_dialog, null, false);
                TextView textView = (TextView) contentView.findViewById(R.id.confirm_dialog_title);
                TextView textView2 = (TextView) contentView.findViewById(R.id.confirm_dialog_message);
                TextView textView3 = (TextView) contentView.findViewById(R.id.confirm_dialog_positive);
                TextView textView4 = (TextView) contentView.findViewById(R.id.confirm_dialog_negative);
                textView.setText(R.string.my_devices_unbind_title);
                textView.setTextColor(ColorUtils.getColor(myDevicesActivity, R.color.dialog_title_text));
                textView2.setText(R.string.my_devices_unbind_message);
                textView3.setText(R.string.my_devices_unbind_confirm);
                textView3.setBackgroundResource(R.drawable.bg_dialog_confirm_button);
                textView4.setText(R.string.my_devices_unbind_cancel);
                DialogBuilder builder = new DialogBuilder(myDevicesActivity);
                ((AlertDialog.Builder) builder.data).setView(contentView);
                AlertDialog confirmDialog = builder.create();
                confirmDialog.setOnDismissListener(new DialogDismissListener(myDevicesActivity, confirmDialog, 3));
                // The confirm button gets a ClickHandler with the dialog and the device record
                // from payload; the cancel button only dismisses the dialog.
                textView3.setOnClickListener(new ClickHandler(myDevicesActivity, confirmDialog, (DeviceRecord) payload, 4));
                textView4.setOnClickListener(new DialogDismissClickListener(confirmDialog, 2));
                confirmDialog.show();
                Window window = confirmDialog.getWindow();
                // Gives the window a transparent background; the width is the screen width minus
                // 40dp, capped at 320dp, and the height wraps content (-2). If dpToPx(40) is 80
                // and dpToPx(320) is 640, a 1080-pixel screen gets 640 and a 600-pixel screen gets
                // 520.
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setLayout(Math.min(myDevicesActivity.getResources().getDisplayMetrics().widthPixels - myDevicesActivity.dpToPx(40.0f), myDevicesActivity.dpToPx(320.0f)), -2);
                }
                // Stored so the guard above finds the open dialog on the next tap.
                myDevicesActivity.loadingDialog = confirmDialog;
                return;
            }
            case 11: {
                MyDevicesActivity myDevicesActivity2 = (MyDevicesActivity) obj;
                HashSet expandedKeys = myDevicesActivity2.expandedKeys;
                String key = (String) payload;
                // Toggles the row's key, so a second tap on the same device undoes the first; the
                // whole list is then re-rendered from the repository's current result.
                if (expandedKeys.contains(key)) {
                    expandedKeys.remove(key);
                } else {
                    expandedKeys.add(key);
                }
                myDevicesActivity2.renderDevices(BindingRepository.INSTANCE.getResult());
                return;
            }
            case 12: {
                AddDeviceResultHandler resultHandler2 = (AddDeviceResultHandler) ((MultiTypeAdapter) obj).source;
                // Needs the add-device handler and a live scanner, and entries in state 2 or 3
                // ignore the click.
                if (resultHandler2 == null || resultHandler2.activity.scanner == null) {
                    return;
                }
                DeviceScanner scanSession = resultHandler2.activity.scanner;
                ActionEntry actionEntry = (ActionEntry) payload;
                if (actionEntry.state == 2) {
                    return;
                }
                if (actionEntry.state == 3) {
                    return;
                }
                Context context = scanSession.context;
                BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
                BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                // true when a Bluetooth audio device is connected (A2DP/headset profile or a BT audio route)
                boolean audioDeviceConnected = false;
                // With no adapter, a disabled adapter, or BLUETOOTH_CONNECT not granted on API 31
                // and above, audioDeviceConnected stays false. Each call that needs the permission
                // is checked first and also catches SecurityException.
                if (bluetoothAdapter != null) {
                    boolean enabled;
                    if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        try {
                            enabled = bluetoothAdapter.isEnabled();
                        } catch (SecurityException e) {
                            enabled = false;
                        }
                    } else {
                        enabled = false;
                    }
                    if (enabled) {
                        boolean a2dpConnected;
                        if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                            try {
                                // In BluetoothProfile, profile 2 is A2DP and state 2 is
                                // STATE_CONNECTED.
                                a2dpConnected = bluetoothAdapter.getProfileConnectionState(2) == 2;
                            } catch (SecurityException e) {
                                a2dpConnected = false;
                            }
                        } else {
                            a2dpConnected = false;
                        }
                        if (a2dpConnected) {
                            audioDeviceConnected = true;
                        } else {
                            boolean headsetConnected;
                            if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                                try {
                                    // Profile 1 is the headset profile, checked only when A2DP is
                                    // not connected.
                                    headsetConnected = bluetoothAdapter.getProfileConnectionState(1) == 2;
                                } catch (SecurityException e) {
                                    headsetConnected = false;
                                }
                            } else {
                                headsetConnected = false;
                            }
                            if (headsetConnected) {
                                audioDeviceConnected = true;
                            } else {
                                AudioManager audioManager = context.getSystemService(AudioManager.class);
                                if (audioManager != null) {
                                    boolean found = false;
                                    // Falls back to the audio routes, checking outputs (2) first
                                    // and then inputs (1) for a Bluetooth A2DP (8) or SCO (7)
                                    // device type; a match in either list counts.
                                    AudioDeviceInfo[] outputs = audioManager.getDevices(2);
                                    for (AudioDeviceInfo output : outputs) {
                                        int type = output.getType();
                                        if (type == 8 || type == 7) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        AudioDeviceInfo[] inputs = audioManager.getDevices(1);
                                        for (AudioDeviceInfo input : inputs) {
                                            int type = input.getType();
                                            if (type == 8 || type == 7) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    audioDeviceConnected = found;
                                }
                            }
                        }
                    }
                }
                AddDeviceActivity addDeviceActivity = scanSession.activity;
                // Without a Bluetooth audio device, the user gets a toast and the same message in
                // the empty view, and no connection is attempted.
                if (!audioDeviceConnected) {
                    String message = context.getString(R.string.add_device_no_audio_device);
                    VoxiUtils.showToastAtOffset(addDeviceActivity, message, VoxiUtils.getToastOffsetPx(addDeviceActivity));
                    addDeviceActivity.showEmptyMessage(context.getString(R.string.add_device_no_audio_device));
                    return;
                }
                // The chosen address is stored and the name cleared before moving to state 2; the
                // connection's nextState is set to 2 before connect is called on the entry's
                // device.
                String address = scanSession.selectedAddress = actionEntry.address;
                scanSession.selectedName = null;
                scanSession.updateState(2, address);
                addDeviceActivity.showEmptyMessage(context.getString(R.string.device_connecting_to, actionEntry.name));
                BleConnection connection = scanSession.bleConnection;
                connection.nextState = 2;
                connection.connect(actionEntry.device);
                return;
            }
            case 13: {
                NativeLanguagePickerActivity nativeLanguagePickerActivity = (NativeLanguagePickerActivity) obj;
                LanguagePickerAdapter languageOptionsAdapter2 = nativeLanguagePickerActivity.adapter;
                // Does the same jump as case 8, but sets pendingRefresh and returns early when the
                // adapter, the list view or the code's position is missing.
                if (languageOptionsAdapter2 == null || nativeLanguagePickerActivity.listView == null) {
                    return;
                }
                LinkedHashMap entriesByCode2 = languageOptionsAdapter2.sectionPositions;
                String code2 = (String) payload;
                Integer num2 = (Integer) entriesByCode2.get(code2);
                if (num2 != null) {
                    index = num2;
                }
                if (index < 0) {
                    return;
                }
                nativeLanguagePickerActivity.pendingRefresh = true;
                nativeLanguagePickerActivity.listView.setSelectionFromTop(index, 0);
                nativeLanguagePickerActivity.highlightSelected(code2);
                nativeLanguagePickerActivity.listView.post(new ScrollAction(nativeLanguagePickerActivity, 1));
                return;
            }
            // Kinds 14 to 16 share one pattern: they dismiss the AlertDialog in target, then run
            // the runnable in payload.
            case 14: {
                int permissionState = PermissionManagementActivity.DEFAULT_STATE;
                ((AlertDialog) obj).dismiss();
                ((TaskRunnable) payload).run();
                return;
            }
            case 15: {
                int personalState = PersonalActivity.DEFAULT_STATE;
                ((AlertDialog) obj).dismiss();
                ((Runnable) payload).run();
                return;
            }
            case 16: {
                int personalState = PersonalActivity.DEFAULT_STATE;
                ((AlertDialog) obj).dismiss();
                ((PersonalRunnable) payload).run();
                return;
            }
            default: {
                int personalState = PersonalActivity.DEFAULT_STATE;
                PersonalActivity personalActivity = (PersonalActivity) obj;
                // Ignores clicks once the activity is no longer alive; the ordinal of the item's
                // kind picks the action.
                if (!personalActivity.isAlive()) {
                    return;
                }
                SettingsItem menuItem = (SettingsItem) payload;
                int action = PageMode.ordinal(menuItem.kind);
                // Ordinals 0 and 1 open account verification, 2 and 3 act only for a logged-in
                // user, 4 shows a toast, and any other ordinal does nothing.
                if (action != 0 && action != 1) {
                    if (action != 2) {
                        if (action != 3) {
                            if (action == 4) {
                                VoxiUtils.showResourceToast(personalActivity, R.string.personal_binding_done, VoxiUtils.getToastOffsetPx(personalActivity), 0);
                            }
                        } else if (personalActivity.isLoggedIn()) {
                            XLoginManager xLoginManager = personalActivity.loginManager;
                            if (xLoginManager != null) {
                                // Both progress flags are set before startLogin; a non-null,
                                // non-empty returned string is treated as an error, which clears
                                // the flags and shows that string as a toast.
                                personalActivity.socialLoginInProgress = true;
                                personalActivity.xLoginInProgress = true;
                                String startError = xLoginManager.startLogin(personalActivity, "personal_center");
                                if (startError != null && !startError.isEmpty()) {
                                    personalActivity.socialLoginInProgress = false;
                                    personalActivity.xLoginInProgress = false;
                                    VoxiUtils.showToastAtOffset(personalActivity, startError, VoxiUtils.getToastOffsetPx(personalActivity));
                                }
                            }
                        }
                    } else if (personalActivity.isLoggedIn() && personalActivity.authTask != null && personalActivity.authRepository != null) {
                        // Also requires authTask and authRepository; it marks
                        // socialLoginInProgress and hands the current user id to
                        // authTask.runGuarded inside a PersonalHolder.
                        personalActivity.socialLoginInProgress = true;
                        String currentToken = MainThreadHelper.getUserId();
                        personalActivity.authTask.runGuarded(new PersonalHolder(personalActivity, currentToken, 8, false));
                    }
                } else {
                    int verificationState = AccountVerificationActivity.DEFAULT_FLAG;
                    // The item's value, when not null, is passed as extra_initial_account, and the
                    // transition is started with no animation.
                    Intent intent = new Intent(personalActivity, AccountVerificationActivity.class);
                    String initialAccount = menuItem.value;
                    if (initialAccount != null) {
                        intent.putExtra("extra_initial_account", initialAccount);
                    }
                    personalActivity.startActivity(intent);
                    personalActivity.overridePendingTransition(0, 0);
                }
                return;
            }
        }
    }
}
