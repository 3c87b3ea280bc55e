/*
 * Tracks which activity is in front through lifecycle callbacks and decides whether the automatic
 * BLE connector runs, a voice foreground service takes over, or neither. Resume, pause and destroy
 * each end in updateService, which reads the voice-session flag, the tracked activity and the BLE
 * and translation-socket state. BLE events reach the connector only while the active flag is set.
 * The tracked activity, the shown dialog with its activity, and the active flag are shared with
 * the dismiss listener and the toast tasks, and all callbacks run on the main thread.
 */
package ble;

import androidx.appcompat.app.AlertDialog;

import app.network.TranslationSocketClient;
import app.network.VoxiUtils;

import app.bluetooth.AutoBleConnector;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.MainActivity;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;

import java.lang.ref.WeakReference;

import app.holder.ActivityHolder;
import com.dalvetro.VoxiGo.R;

public final class BleSessionManager implements Application.ActivityLifecycleCallbacks,
        BleListener {
    public final VoxiGoApplication application;
    public final BleConnection bleSettings;
    public final AutoBleConnector scanner;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so a closed activity is not kept alive; read only through getCurrentActivity,
     * which filters out finishing or destroyed ones.
     */
    public WeakReference currentActivityRef;
    public Activity dialogActivity;
    public androidx.appcompat.app.AlertDialog dialog;
    /**
     * Set when updateService starts the connector and cleared when it stops it, so each start or
     * stop runs once per transition; it also gates forwarded BLE events.
     */
    public boolean active;
    public boolean scanStarted;
    public boolean permissionDenied;
    public String[] pendingPermissions;

    public BleSessionManager(VoxiGoApplication application, BleConnection bleSettings) {
        // The holder wraps this manager and is handed to the connector as its owner.
        ActivityHolder owner = new ActivityHolder(this);
        this.application = application;
        this.bleSettings = bleSettings;
        scanner = new AutoBleConnector(application, bleSettings, owner);
    }

    /**
     * A null activity is also ineligible, and updateService relies on that to mean nothing is in
     * front.
     */
    public static boolean isEligibleActivity(Activity activity) {
        return activity != null
                && !(activity instanceof HomeActivity)
                && !(activity instanceof MainActivity)
                && !(activity instanceof AddDeviceActivity)
                && !(activity instanceof BluetoothScanActivity)
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // getCurrentActivity already yields null for a destroyed activity, so the comparison can
        // fail; the stale reference then still reads as null.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == activity) {
            currentActivityRef = null;
        }
        // Only a dialog shown on the destroyed activity is dismissed.
        if (dialogActivity == activity) {
            dismissDialog();
        }
        VoxiUtils.removePermissionOverlay(activity);
        updateService();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Activity currentActivity = getCurrentActivity();
        // Pauses of any activity other than the tracked one leave tracking alone.
        if (currentActivity != activity) {
            return;
        }
        currentActivityRef = null;
        updateService();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        currentActivityRef = new WeakReference(activity);
        // A dialog left on a different activity is dismissed once another one comes to the front.
        if (dialogActivity != activity) {
            dismissDialog();
        }
        updateService();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    public final Activity getCurrentActivity() {
        WeakReference ref = currentActivityRef;
        if (ref == null) {
            return null;
        }
        Activity activity = (Activity) ref.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public final void dismissDialog() {
        androidx.appcompat.app.AlertDialog pendingDialog = dialog;
        dialog = null;
        dialogActivity = null;
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    public final void updateService() {
        // An active voice session wins: no dialog and no scanning, whatever activity is in front.
        if (BleVoiceForegroundService.voiceSessionActive) {
            dismissDialog();
            if (active) {
                scanner.stop();
                active = false;
            }
            return;
        }
        Activity targetActivity = getCurrentActivity();
        if (!isEligibleActivity(targetActivity)) {
            // With nothing in front, a connected device and a translation socket that is neither
            // open nor ready, the voice service is started in the background.
            if (targetActivity == null && bleSettings.isConnected()
                    && !TranslationSocketClient.INSTANCE.open && !TranslationSocketClient.INSTANCE.isReady()) {
                BleVoiceForegroundService.startVoiceService(application, false, false, 0L, 0L, 0L);
            } else if (targetActivity != null) {
                // An activity is in front again, so a voice service started while none was is
                // stopped if idle.
                BleVoiceForegroundService.stopVoiceIfIdle(application);
            }
            dismissDialog();
            if (active) {
                scanner.stop();
                active = false;
            }
            return;
        }
        // An eligible activity is in front, so an idle voice service is stopped and the connector
        // is started only on the first pass.
        BleVoiceForegroundService.stopVoiceIfIdle(application);
        if (!active) {
            scanner.start();
            active = true;
        }
        // Runs on every update while eligible, including when the connector was already running.
        scanner.onAudioDeviceChanged();
    }

    @Override
    public final void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, String scanName) {
        // Events arriving while inactive are dropped rather than queued.
        if (!active) {
            return;
        }
        scanner.onDeviceFound(bluetoothDevice, scanName);
    }

    @Override
    public final void onStateChanged(ConnectionState state, BluetoothDevice device) {
        if (!active) {
            return;
        }
        scanner.onConnectionStateChanged(state, device);
    }

    @Override
    public final void onNameRead(String name) {
        if (!active) {
            return;
        }
        scanner.onDeviceMacReceived(name);
    }

    @Override
    public final void onStatusText(String message) {
        if (!active) {
            return;
        }
        scanner.onClientIdReceived(message);
    }

    public final void onPermissionResult(AppCompatActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code belong to other callers and are ignored.
        if (requestCode != 2846) {
            return;
        }
        pendingPermissions = null;
        VoxiUtils.removePermissionOverlay(activity);
        // Empty arrays, as from a cancelled request, or mismatched lengths count as denied.
        // Example: grants [GRANTED, DENIED] give allGranted false, so permissionDenied is set, the
        // pending query is dropped and a toast is shown.
        boolean granted = permissions.length > 0 && permissions.length == grantResults.length;
        if (granted) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            granted = allGranted;
        }
        permissionDenied = !granted;
        // A query waiting on permissions is dropped on denial and run through connectBleIfNeeded
        // on grant.
        if (!granted) {
            scanner.queryPending = false;
        } else if (scanner.queryPending) {
            scanner.queryPending = false;
            scanner.connectBleIfNeeded();
        }
        // A grant re-evaluates the service; a denial only shows a toast, and only on an eligible
        // activity.
        if (granted) {
            updateService();
            return;
        }
        if (isEligibleActivity(activity)) {
            VoxiUtils.showResourceToast(activity, R.string.permission_denied_bluetooth, VoxiUtils.getToastOffsetPx(activity), 0);
        }
    }
}
