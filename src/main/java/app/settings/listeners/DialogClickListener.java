/*
 * Handles a dialog button press in one of two ways, chosen by mode, and ignores which button was
 * pressed. Mode 0 starts a request whose success and error are both handled by
 * SettingsActivityCallback. Other modes run a feedback finish action.
 */
package app.settings.listeners;

import app.feedback.ui.FeedbackFinishAction;
import app.network.ApiCallback;
import app.network.ApiClient;

import android.content.DialogInterface;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Must be a SettingsActivity for mode 0, and a FeedbackFinishAction or null for other modes,
     * or the cast throws.
     */
    public final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object manager3 = target;
        switch (mode) {
            case 0:
                SettingsActivity targetActivity = (SettingsActivity) manager3;
                // isRefreshing stops a second tap from sending a duplicate request. It is set
                // before sending and cleared by the callbacks on error, on a rejected code, or
                // after the follow-up task.
                if (!targetActivity.isRefreshing && targetActivity.isActive()) {
                    targetActivity.isRefreshing = true;
                    ApiClient client = ApiClient.INSTANCE;
                    // Both callbacks hold the same activity; which interface method runs, not the
                    // mode number, decides between success and error handling.
                    SettingsActivityCallback successCallback = new SettingsActivityCallback(targetActivity, 1);
                    SettingsActivityCallback errorCallback = new SettingsActivityCallback(targetActivity, 2);
                    client.sendRequest(new ApiCallback(client, successCallback, errorCallback, 0), errorCallback);
                }
                break;
            default:
                int inIT = FeedbackActivity.INITIAL_STATE;
                FeedbackFinishAction manager3_2 = (FeedbackFinishAction) manager3;
                // A null target skips the action silently.
                if (manager3_2 != null) {
                    manager3_2.run();
                }
                break;
        }
    }
}
