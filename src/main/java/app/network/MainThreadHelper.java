/*
 * Static helpers for the saved account and the main thread. getUserId loads the account and
 * returns its trimmed user id, or an empty string when there is no profile or id. releaseBle
 * disconnects the application's BLE connection if it is connected. Called off the main thread, it
 * reposts itself through the shared main-looper Handler. It does nothing when the application is
 * not the expected class or has no manager.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvetro.VoxiGo.VoxiGoApplication;

import ble.BleConnection;
import app.util.UserProfile;

public abstract class MainThreadHelper {
    public static final Handler mainHandler;

    public static String getUserId() {
        final AccountManager accountManager = AccountManager.instance;
        accountManager.loadAccount();
        final UserProfile account = accountManager.profile;
        String s2;
        if (account != null) {
            s2 = (String) account.userId;
        }
        else {
            s2 = null;
        }
        if (s2 != null) {
            return s2.trim();
        }
        return "";
    }

    public static void releaseBle(final Context context) {
        // The queued AppStartupTask in mode 0 calls this method again on the main thread. It is
        // given the application context, so no activity is held by the queue.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AppStartupTask(context.getApplicationContext(), 0));
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        BleConnection bleManager;
        if (applicationContext instanceof VoxiGoApplication) {
            bleManager = ((VoxiGoApplication)applicationContext).getBleManager();
        } else {
            bleManager = null;
        }
        if (bleManager != null) {
            final BleConnection bleManager2 = bleManager;
            if (bleManager2.isConnected()) {
                bleManager2.disconnect();
            }
        }
    }

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
