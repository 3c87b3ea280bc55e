/*
 * Shows a BLE toast with the device text: connected for kind 0, disconnected for any other kind.
 * It prefers the session's foreground activity. Without one, it uses the application wrapped in
 * the resolved system language, so the text is still localized. owner.value must hold the
 * BleSessionManager.
 */
package ble;

import app.network.LanguageManager;
import app.network.VoxiUtils;

import android.app.Activity;
import android.content.Context;

import com.dalvetro.VoxiGo.VoxiGoApplication;

import app.holder.ActivityHolder;
import com.dalvetro.VoxiGo.R;

public final class ToastTask implements Runnable {
    public final int kind;
    public final ActivityHolder owner;
    public final String message;

    public ToastTask(ActivityHolder owner, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BleSessionManager session = (BleSessionManager) owner.value;
                // getCurrentActivity returns null for a finishing or destroyed activity, which
                // sends the toast to the application fallback.
                Activity activity = session.getCurrentActivity();
                String message = this.message;
                if (activity != null) {
                    // The message fills the placeholder in the string resource, and the offset
                    // comes from the same context.
                    VoxiUtils.showToastAtOffset(activity, activity.getString(R.string.ble_device_connected_toast, message),
                            VoxiUtils.getToastOffsetPx(activity));
                } else {
                    VoxiGoApplication application = session.application;
                    // A fresh LanguageManager resolves the system language on each run, and the
                    // application context is wrapped with that locale.
                    Context localizedContext = VoxiUtils.wrapWithLocale(application,
                            new LanguageManager(application).resolveSystemLanguage());
                    VoxiUtils.showToastAtOffset(localizedContext,
                            localizedContext.getString(R.string.ble_device_connected_toast, message),
                            VoxiUtils.getToastOffsetPx(localizedContext));
                }
                return;
            default:
                BleSessionManager session2 = (BleSessionManager) owner.value;
                Activity activity2 = session2.getCurrentActivity();
                message = this.message;
                if (activity2 != null) {
                    String hint = activity2.getString(R.string.ble_device_disconnected_notice, message);
                    VoxiUtils.showToastAtOffset(activity2, hint, VoxiUtils.getToastOffsetPx(activity2));
                } else {
                    // Same fallback as the connected branch, using the disconnected notice
                    // resource.
                    VoxiGoApplication application2 = session2.application;
                    Context localizedContext = VoxiUtils.wrapWithLocale(application2,
                            new LanguageManager(application2).resolveSystemLanguage());
                    String hint = localizedContext.getString(R.string.ble_device_disconnected_notice, message);
                    VoxiUtils.showToastAtOffset(localizedContext, hint, VoxiUtils.getToastOffsetPx(localizedContext));
                }
                return;
        }
    }
}
