/*
 * Runs after a successful benefit quota request. Unless the activity has become unusable or home
 * recording is already active, it stores the returned quota and starts BLE recording with the
 * auto-start flag given at construction.
 */
package app.home.listeners;

import app.network.SuccessCallback;
import app.network.UserSessionManager;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

/**
 * Stores a successful benefit quota response and then starts recording.
 */
public final class HomeSuccessCallback implements SuccessCallback {
    public final BaseLocalizedAppCompatActivity activity;
    public final boolean flag;

    public HomeSuccessCallback(BaseLocalizedAppCompatActivity instance, boolean autoStart) {
        this.activity = instance;
        this.flag = autoStart;
    }

    @Override
    public void onSuccess(Object result) {
        // The stored activity must be a HomeActivity, or the cast throws ClassCastException.
        HomeActivity activity = (HomeActivity) this.activity;
        boolean autoStart = this.flag;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        if (!activity.isUsable() || activity.homeRecordingActive) {
            return;
        }
        UserSessionManager.persistBenefitQuota(result);
        activity.startBleRecording(autoStart, true);
    }
}
