/*
 * Handles item taps for several list screens with one listener class, choosing a branch by kind
 * and casting target to that screen. Each branch reads the tapped row from the screen's adapter by
 * position, then does one thing: connect a Bluetooth device, store a chosen language, open a
 * settings screen or dialog, or ask for a permission. Branches read and write the screen object's
 * own fields, such as busy flags and the dialog currently shown, so those fields carry state from
 * one tap to the next. Most branches first check the position against their adapter and do nothing
 * for rows without a usable entry.
 */
package app.records;

import app.recognition.settings.LanguageSelection;

import ble.ActivationCallback;
import ble.BleConnection;
import ble.DialogDismissListener;

import app.network.AccountManager;
import app.network.BindingRepository;
import app.network.VoxiUtils;
import app.network.LanguageManager;
import app.network.TaskRunnable;
import app.network.UserSessionManager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;

import java.util.ArrayList;
import java.util.Collections;

import app.billing.catalog.ProductCatalog;
import app.billing.catalog.ProductCatalogLoader;
import app.wrapper.TaggedHolder;
import app.ui.viewholders.DispatchClickListener;
import app.settings.listeners.DialogClickListener;
import app.settings.listeners.DialogDismissClickListener;
import app.settings.listeners.SettingsDismissListener;
import app.home.listeners.HomeSuccessCallback;
import app.recognition.ui.ListItem;
import app.recognition.ui.LanguageListAdapter;
import app.membership.adapter.MembershipListAdapter;
import app.ble.BleDeviceInfo;
import ui.dialog.DialogBuilder;
import util.ColorUtils;
import app.audio.AudioRouteInfo;
import popup.LanguagePopupHolder;
import app.language.LanguageEntry;
import controller.DeviceConnectionController;
import plans.PlanCard;
import permissions.CardEntry;
import app.language.LanguageListItem;
import app.language.LanguagePickerAdapter;
import app.compat.ObjectAdapter;
import com.dalvetro.VoxiGo.R;

/**
 * One class serves several screens' lists, so the branch taken depends on kind.
 */
public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    // Selects which screen's list this listener serves; target is that screen's object.
    public final int kind;
    public final Object target;

    /**
     * kind 0 serves HomeContentView, 1 BluetoothScanActivity, 2 LanguagePopupHolder, 3
     * SettingsActivity, 4 AppLanguageActivity, 5 NativeLanguagePickerActivity, and any other value
     * PermissionManagementActivity. The target must be of the type its kind expects, or the cast
     * in onItemClick throws ClassCastException on the first tap.
     */
    public SettingsItemClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Dispatches on kind; i is the tapped position in the adapter, and view and j are not read by
     * any branch.
     */
    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Dialog dialog;
        Dialog dialog2;
        LanguageEntry languageEntry;
        LanguageEntry languageEntry2 = null;
        switch (this.kind) {
            case 0:
                ((HomeContentView) this.target).getClass();
                break;
            case 1:
                BluetoothScanActivity bluetoothScanActivity = (BluetoothScanActivity) this.target;
                // Position i indexes deviceAdapter.items with no range check here, so the list
                // shown must match that adapter's items.
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) bluetoothScanActivity.deviceAdapter.items.get(i);
                DeviceConnectionController deviceConnectionController = bluetoothScanActivity.scanController;
                deviceConnectionController.getClass();
                String str = bleDeviceInfo.name;
                // The device name becomes the connecting device and any earlier selection is
                // cleared before the state moves to 2, so the state update sees only the new
                // device.
                deviceConnectionController.connectingDevice = str;
                deviceConnectionController.selectedDevice = null;
                deviceConnectionController.updateState(2, str);
                deviceConnectionController.activity.showStatus(deviceConnectionController.context.getString(R.string.device_connecting_to, bleDeviceInfo.address));
                BleConnection bleConnection = deviceConnectionController.bleManager;
                // nextState is set to the same 2 passed to updateState, and it is set before
                // connect so it is already in place when connect starts.
                bleConnection.nextState = 2;
                bleConnection.connect(bleDeviceInfo.device);
                break;
            case 2:
                LanguagePopupHolder languagePopupHolder = (LanguagePopupHolder) this.target;
                HomeSuccessCallback homeSuccessCallback = (HomeSuccessCallback) languagePopupHolder.listener;
                PopupWindow popupWindow = (PopupWindow) languagePopupHolder.popupWindow;
                // With no listener, or a negative position, the popup just closes and no language
                // changes.
                if (homeSuccessCallback == null || i < 0) {
                    popupWindow.dismiss();
                    break;
                } else {
                    LanguageListAdapter languageListAdapter = (LanguageListAdapter) languagePopupHolder.adapter;
                    // A position past the end of the list also just closes the popup.
                    if (i >= languageListAdapter.items.size()) {
                        popupWindow.dismiss();
                        break;
                    } else {
                        ListItem listItem = (ListItem) languageListAdapter.items.get(i);
                        // Section header rows carry a sectionTitle and give no entry, so tapping
                        // one leaves the popup open and changes nothing.
                        if (listItem.sectionTitle == null) {
                            languageEntry = listItem.languageInfo;
                        } else {
                            languageEntry = null;
                        }
                        if (languageEntry != null) {
                            popupWindow.dismiss();
                            HomeSuccessCallback homeSuccessCallback2 = (HomeSuccessCallback) languagePopupHolder.listener;
                            RecognitionLanguageSettingsActivity recognitionLanguageSettingsActivity = (RecognitionLanguageSettingsActivity) homeSuccessCallback2.activity;
                            String str2 = languageEntry.code;
                            // flag picks which slot of the selection is replaced: true replaces
                            // the second slot, resolved with "zh-CN" as the fallback argument, and
                            // false replaces the third, with "en-US". The first slot is copied
                            // unchanged, and a new LanguageSelection is built rather than edited
                            // in place.
                            if (homeSuccessCallback2.flag) {
                                TaggedHolder taggedHolder = recognitionLanguageSettingsActivity.presenter;
                                LanguageSelection languageSelection = (LanguageSelection) taggedHolder.third;
                                // For example, with flag true and old selection (a, b, c), picking
                                // code x stores (a, resolveLanguageCode(x, "zh-CN"), c).
                                taggedHolder.third = new LanguageSelection(languageSelection.first, ((LanguageManager) ((AudioRouteInfo) taggedHolder.first).languageManager).resolveLanguageCode(str2, "zh-CN"), (String) languageSelection.third);
                            } else {
                                TaggedHolder taggedHolder2 = recognitionLanguageSettingsActivity.presenter;
                                LanguageSelection languageSelection2 = (LanguageSelection) taggedHolder2.third;
                                taggedHolder2.third = new LanguageSelection(languageSelection2.first, (String) languageSelection2.second, ((LanguageManager) ((AudioRouteInfo) taggedHolder2.first).languageManager).resolveLanguageCode(str2, "en-US"));
                            }
                            // Runs only after the presenter holds the new selection, so the
                            // refresh reads the updated value.
                            recognitionLanguageSettingsActivity.refreshLanguages();
                            break;
                        }
                    }
                }
                break;
            case 3:
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                MembershipListAdapter membershipListAdapter = settingsActivity.adapter;
                // A tap counts only when the adapter and helper exist, the position is in range,
                // the entry is enabled, and no refresh, fetch or binding launch is under way.
                if (membershipListAdapter != null && settingsActivity.helper != null) {
                    if (i < 0 || i >= ((ArrayList) membershipListAdapter.items).size()) {
                        break;
                    } else if (settingsActivity.isRefreshing || settingsActivity.isFetching || settingsActivity.launchPending) {
                        break;
                    } else {
                        PlanCard entryAt = settingsActivity.adapter.getEntryAt(i);
                        if (!entryAt.enabled) {
                            break;
                        }
                        // Branches on the entry's id, not its position: 1 personal, 2 app
                        // language, 3 native language, 4 permissions, 5 clear cache, 6 logout, 7
                        // privacy page, 8 bindings, 9 feedback.
                        int i3 = entryAt.id;
                        if (i3 == 2) {
                            Intent intent = new Intent(settingsActivity, (Class<?>) AppLanguageActivity.class);
                            // App language and native language (id 3) go through the activity's
                            // result launchers so their outcome returns to this screen; the other
                            // screens use plain startActivity.
                            settingsActivity.permissionLauncher.launch(intent);
                            // Passing 0 for both animations turns off the screen transition; each
                            // launch below repeats this.
                            settingsActivity.overridePendingTransition(0, 0);
                            break;
                        } else if (i3 == 1) {
                            Intent intent2 = new Intent(settingsActivity, (Class<?>) PersonalActivity.class);
                            settingsActivity.startActivity(intent2);
                            settingsActivity.overridePendingTransition(0, 0);
                            break;
                        } else if (i3 == 3) {
                            Intent intent3 = new Intent(settingsActivity, (Class<?>) NativeLanguagePickerActivity.class);
                            settingsActivity.resultLauncher.launch(intent3);
                            settingsActivity.overridePendingTransition(0, 0);
                            break;
                        } else if (i3 == 4) {
                            Intent intent4 = new Intent(settingsActivity, (Class<?>) PermissionManagementActivity.class);
                            settingsActivity.startActivity(intent4);
                            settingsActivity.overridePendingTransition(0, 0);
                            break;
                        } else if (i3 == 8) {
                            // launchPending is set before the request starts, so further taps stop
                            // at the busy check above until the flag is cleared again.
                            if (!settingsActivity.launchPending && settingsActivity.isActive()) {
                                settingsActivity.launchPending = true;
                                BindingRepository.INSTANCE.requestBindings(new ActivationCallback(1, settingsActivity));
                            }
                        } else if (i3 == 7) {
                            // Opens a fixed web address through a VIEW intent; the BROWSABLE
                            // category limits it to apps that accept links from a browser.
                            Intent intent5 = new Intent("android.intent.action.VIEW", Uri.parse("https://web.example/privacy/"));
                            intent5.addCategory("android.intent.category.BROWSABLE");
                            settingsActivity.startActivity(intent5);
                            break;
                        } else if (i3 == 5) {
                            // Builds a new confirmation only when the activity is active and no
                            // earlier clear-cache dialog is still showing, so repeated taps cannot
                            // stack dialogs.
                            if (settingsActivity.isActive() && ((dialog2 = settingsActivity.secondDialog) == null || !dialog2.isShowing())) {
                                View viewInflate = LayoutInflater.from(settingsActivity).inflate(R.layout.view_confirm_dialog, null, false);
                                TextView textView = (TextView) viewInflate.findViewById(R.id.confirm_dialog_title);
                                TextView textView2 = (TextView) viewInflate.findViewById(R.id.confirm_dialog_message);
                                TextView textView3 = (TextView) viewInflate.findViewById(R.id.confirm_dialog_positive);
                                TextView textView4 = (TextView) viewInflate.findViewById(R.id.confirm_dialog_negative);
                                textView.setText(R.string.settings_clear_cache_dialog_title);
                                textView.setTextColor(ColorUtils.getColor(settingsActivity, R.color.dialog_title_text));
                                textView2.setText(R.string.settings_clear_cache_message);
                                textView3.setText(R.string.settings_clear_cache_confirm);
                                textView3.setBackgroundResource(R.drawable.bg_dialog_confirm_button);
                                textView4.setText(R.string.settings_clear_cache_cancel);
                                DialogBuilder dialogBuilder = new DialogBuilder(settingsActivity);
                                ((AlertDialog.Builder) dialogBuilder.data).setView(viewInflate);
                                AlertDialog confirmDialog = dialogBuilder.create();
                                confirmDialog.setOnDismissListener(new SettingsDismissListener(settingsActivity, 1));
                                // The confirm button passes the dialog to DispatchClickListener
                                // with code 7; the cancel button only dismisses the dialog.
                                textView3.setOnClickListener(new DispatchClickListener(settingsActivity, 7, confirmDialog));
                                textView4.setOnClickListener(new DialogDismissClickListener(confirmDialog, 0));
                                confirmDialog.show();
                                Window window = confirmDialog.getWindow();
                                // The window gets a zero color background so only the inflated
                                // layout's own shape shows, then the width min(screen width −
                                // 40dp, 320dp). For example, at density 2 on a 600px screen:
                                // min(600 − 80, 640) = 520px.
                                if (window != null) {
                                    window.setBackgroundDrawable(new ColorDrawable(0));
                                    window.setLayout(Math.min(settingsActivity.getResources().getDisplayMetrics().widthPixels - Math.round(40.0f * settingsActivity.getResources().getDisplayMetrics().density), Math.round(320.0f * settingsActivity.getResources().getDisplayMetrics().density)), -2);
                                }
                                // Kept so the isShowing check above can find this dialog on the
                                // next tap.
                                settingsActivity.secondDialog = confirmDialog;
                                break;
                            }
                        } else if (i3 == 9) {
                            Intent intent6 = new Intent(settingsActivity, (Class<?>) FeedbackActivity.class);
                            settingsActivity.startActivity(intent6);
                            settingsActivity.overridePendingTransition(0, 0);
                            break;
                        } else if (i3 == 6) {
                            // Same guard as the clear-cache dialog, using the separate dialog
                            // field.
                            if (settingsActivity.isActive() && ((dialog = settingsActivity.dialog) == null || !dialog.isShowing())) {
                                DialogBuilder dialogBuilder2 = new DialogBuilder(settingsActivity);
                                AlertDialog.Builder alertParams = (AlertDialog.Builder) dialogBuilder2.data;
                                alertParams.setTitle(R.string.settings_logout_title);
                                alertParams.setMessage(R.string.settings_logout_message);
                                // A negative button with a null listener just closes the dialog.
                                alertParams.setNegativeButton(17039360, null);
                                DialogClickListener dialogClickListener = new DialogClickListener(0, settingsActivity);
                                alertParams.setPositiveButton(R.string.settings_logout_confirm, dialogClickListener);
                                SettingsDismissListener settingsDismissListener = new SettingsDismissListener(settingsActivity, 0);
                                // Set on the builder before create, so the dialog that is built
                                // carries the listener.
                                alertParams.setOnDismissListener(settingsDismissListener);
                                AlertDialog alertDialog = dialogBuilder2.create();
                                alertDialog.show();
                                settingsActivity.dialog = alertDialog;
                                break;
                            }
                        } else {
                            settingsActivity.helper.getClass();
                            int i4 = i3 != 1 ? i3 == 2 ? R.string.settings_app_language_unavailable : i3 == 3 ? R.string.settings_native_language_unavailable : i3 == 5 ? R.string.settings_clear_cache_unavailable : 0 : R.string.settings_account_unavailable;
                            if (i4 != 0) {
                                VoxiUtils.showResourceToast(settingsActivity, i4, VoxiUtils.getToastOffsetPx(settingsActivity), 0);
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                AppLanguageActivity appLanguageActivity = (AppLanguageActivity) this.target;
                LanguagePickerAdapter languageListAdapter2 = appLanguageActivity.adapter;
                // scrolling blocks further picks once a language change has started, so a double
                // tap cannot write the preferences twice.
                if (languageListAdapter2 != null && appLanguageActivity.presenter != null && !appLanguageActivity.scrolling) {
                    // An out-of-range position leaves languageEntry2 null, so the tap does
                    // nothing.
                    if (i >= 0) {
                        ArrayList arrayList = languageListAdapter2.items;
                        if (i < arrayList.size()) {
                            languageEntry2 = ((LanguageListItem) arrayList.get(i)).entry;
                        }
                    }
                    if (languageEntry2 != null) {
                        String str3 = languageEntry2.code;
                        // Compares normalized tags, so picking the language already in use just
                        // closes the screen without writing anything.
                        if (LanguageManager.normalizeTag(((LanguageManager) appLanguageActivity.presenter.languageManager).resolveSystemLanguage()).equals(LanguageManager.normalizeTag(str3))) {
                            appLanguageActivity.finish();
                            break;
                        } else {
                            // The list is locked before the preferences are written, so a second
                            // tap cannot start another change.
                            appLanguageActivity.scrolling = true;
                            View view2 = appLanguageActivity.listView;
                            if (view2 != null) {
                                view2.setEnabled(false);
                            }
                            AudioRouteInfo audioRouteInfo = appLanguageActivity.presenter;
                            // Read before the editor writes, so this holds the old language for
                            // the comparison below.
                            String strResolveSystemLanguage = ((LanguageManager) audioRouteInfo.languageManager).resolveSystemLanguage();
                            LanguageManager languageManager = new LanguageManager((AppLanguageActivity) audioRouteInfo.context);
                            // Stores the picked code, resolved with the system locale tag as
                            // fallback, and marks the choice as manual. apply updates the
                            // in-memory preferences at once and writes them to disk in the
                            // background.
                            SharedPreferences.Editor editor = languageManager.preferences().edit().putString("system_language_code", languageManager.resolveLanguageCode(str3, languageManager.systemLocaleTag()));
                            editor.putBoolean("app_language_manually_selected", true);
                            editor.apply();
                            if (!LanguageManager.normalizeTag(strResolveSystemLanguage).equals(LanguageManager.normalizeTag(str3))) {
                                ProductCatalogLoader productCatalogLoader = ProductCatalogLoader.instance;
                                Context context = (AppLanguageActivity) audioRouteInfo.context;
                                ProductCatalogLoader.logEvent("CATALOG_LANGUAGE_REFRESH", "Product catalog refresh after language change requested");
                                // Under the loader's lock, empties the catalog and clears its
                                // language, so no catalog for the old language stays in the loader
                                // before a new one is loaded.
                                synchronized (productCatalogLoader) {
                                    productCatalogLoader.catalog = new ProductCatalog(0, Collections.emptyList());
                                    productCatalogLoader.currentLanguage = "";
                                }
                                AccountManager userSessionManager = AccountManager.instance;
                                // The account is loaded first so the user-id check sees current
                                // data; without a registered user only the skip event is logged
                                // and nothing is fetched.
                                userSessionManager.loadAccount();
                                if (!UserSessionManager.hasUserId(userSessionManager.profile)) {
                                    ProductCatalogLoader.logEvent("CATALOG_LANGUAGE_REFRESH_SKIP", "Product catalog language refresh skipped: no registered user");
                                } else {
                                    // Passes the application context, not the activity, along with
                                    // true and a null third argument.
                                    productCatalogLoader.loadCatalog(context.getApplicationContext(), true, null);
                                }
                            }
                            // Starts HomeActivity with the given flags; scrolling is never reset
                            // here, so this screen accepts no further picks.
                            Intent intent7 = new Intent(appLanguageActivity, (Class<?>) HomeActivity.class);
                            intent7.addFlags(268468224);
                            appLanguageActivity.startActivity(intent7);
                            appLanguageActivity.overridePendingTransition(0, 0);
                            break;
                        }
                    }
                }
                break;
            case 5:
                NativeLanguagePickerActivity nativeLanguagePickerActivity = (NativeLanguagePickerActivity) this.target;
                LanguagePickerAdapter languageListAdapter3 = nativeLanguagePickerActivity.adapter;
                if (languageListAdapter3 != null && nativeLanguagePickerActivity.objectAdapter != null) {
                    if (i >= 0) {
                        ArrayList arrayList2 = languageListAdapter3.items;
                        if (i < arrayList2.size()) {
                            languageEntry2 = ((LanguageListItem) arrayList2.get(i)).entry;
                        }
                    }
                    if (languageEntry2 != null) {
                        // Compares normalized tags, so choosing the current native language writes
                        // nothing and sets no result.
                        String strNormalizeLanguageTag = ObjectAdapter.normalizeLanguageTag(((LanguageManager) nativeLanguagePickerActivity.objectAdapter.target).loadLanguageSettings().nativeLanguageCode);
                        String str4 = languageEntry2.code;
                        if (!strNormalizeLanguageTag.equals(ObjectAdapter.normalizeLanguageTag(str4))) {
                            LanguageManager languageManager = (LanguageManager) nativeLanguagePickerActivity.objectAdapter.target;
                            // The fallback is itself resolved: the system language with "zh-CN" as
                            // its fallback, which is then passed as the fallback for the picked
                            // code.
                            String str5 = languageManager.resolveLanguageCode(languageManager.resolveSystemLanguage(), "zh-CN");
                            languageManager.preferences().edit().putString("native_language_code", languageManager.resolveLanguageCode(str4, str5)).apply();
                            Intent intent9 = new Intent();
                            intent9.putExtra("native_language_updated", true);
                            // The result code -1 and the native_language_updated extra are set
                            // only when the language changed; the screen finishes either way.
                            nativeLanguagePickerActivity.setResult(-1, intent9);
                        }
                        nativeLanguagePickerActivity.finish();
                    }
                }
                break;
            default:
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) this.target;
                MultiTypeAdapter permissionAdapter = permissionManagementActivity.adapter;
                // Requires the adapter and holder to exist and the position to be in range before
                // reading a card.
                if (permissionAdapter != null && permissionManagementActivity.holder != null && i >= 0 && i < permissionAdapter.items.size()) {
                    CardEntry cardEntry = (CardEntry) permissionManagementActivity.adapter.items.get(i);
                    // Cards already granted open no dialog.
                    if (!cardEntry.granted) {
                        permissionManagementActivity.holder.getClass();
                        int i6 = cardEntry.kind;
                        // Card kinds 1, 2 and 3 map to Bluetooth, microphone and camera text; any
                        // other kind gives 0 here, so no dialog is shown.
                        int i7 = i6 == 1 ? R.string.permission_bluetooth_title : i6 == 2 ? R.string.permission_microphone_title : i6 == 3 ? R.string.permission_camera_title : 0;
                        permissionManagementActivity.holder.getClass();
                        int i8 = i6 == 1 ? R.string.permission_bluetooth_message : i6 == 2 ? R.string.permission_microphone_message : i6 == 3 ? R.string.permission_camera_message : 0;
                        if (i7 != 0 && i8 != 0) {
                            TaskRunnable taskRunnable = new TaskRunnable(permissionManagementActivity, 16, cardEntry);
                            // No dialog is shown on a finishing or destroyed activity.
                            if (!permissionManagementActivity.isFinishing() && !permissionManagementActivity.isDestroyed()) {
                                AlertDialog previousDialog = permissionManagementActivity.dialog;
                                if (previousDialog != null) {
                                    // Any dialog still open from an earlier tap is closed first,
                                    // so only one is shown.
                                    previousDialog.dismiss();
                                }
                                View viewInflate2 = LayoutInflater.from(permissionManagementActivity).inflate(R.layout.view_home_prompt_dialog, null, false);
                                TextView textView5 = (TextView) viewInflate2.findViewById(R.id.dialog_title);
                                TextView textView6 = (TextView) viewInflate2.findViewById(R.id.dialog_message);
                                TextView textView7 = (TextView) viewInflate2.findViewById(R.id.dialog_positive);
                                TextView textView8 = (TextView) viewInflate2.findViewById(R.id.dialog_negative);
                                textView5.setText(i7);
                                textView6.setText(i8);
                                // The view with the positive id is labelled "later" and only
                                // dismisses, while the one with the negative id is labelled
                                // "allow" and runs the permission task.
                                textView7.setText(R.string.permission_dialog_later);
                                textView8.setText(R.string.permission_dialog_allow);
                                DialogBuilder dialogBuilder3 = new DialogBuilder(permissionManagementActivity);
                                AlertDialog.Builder alertParams2 = (AlertDialog.Builder) dialogBuilder3.data;
                                alertParams2.setView(viewInflate2);
                                // Not cancelable, so only one of the two buttons can close it.
                                alertParams2.setCancelable(false);
                                AlertDialog permissionDialog = dialogBuilder3.create();
                                DialogDismissListener dialogDismissListener = new DialogDismissListener(permissionManagementActivity, permissionDialog, 5);
                                permissionDialog.setOnDismissListener(dialogDismissListener);
                                textView7.setOnClickListener(new DialogDismissClickListener(permissionDialog, 3));
                                textView8.setOnClickListener(new DispatchClickListener(permissionDialog, 14, taskRunnable));
                                permissionDialog.show();
                                Window window2 = permissionDialog.getWindow();
                                if (window2 != null) {
                                    window2.setBackgroundDrawable(new ColorDrawable(0));
                                    window2.setLayout(Math.min(permissionManagementActivity.getResources().getDisplayMetrics().widthPixels - Math.round(40.0f * permissionManagementActivity.getResources().getDisplayMetrics().density), Math.round(320.0f * permissionManagementActivity.getResources().getDisplayMetrics().density)), -2);
                                }
                                // Stored so the next tap can dismiss it before showing another.
                                permissionManagementActivity.dialog = permissionDialog;
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }
}
