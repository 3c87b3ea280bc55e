package app.personal;

import app.compat.ObjectAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.UserSessionManager;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * The personal page's steps, by kind. Kinds 0, 11 and 13 finish work off the main thread and
 * bring the page up to date on it: 0 after the avatar file is written, 11 after the profile request
 * answered, 13 after the loaded profile is stored. Kind 12 ends the profile load; kind 7, a new
 * nickname, ends the save and shows the saved profile again. Kind 3 (sign out) closes the page's
 * actions and wipes the signed-in user's data on the page's executor (kind 14), then returns to the
 * start screen (kind 15); kind 4 (delete the account) first has the server remove the account
 * (user_cancel), whose answer it hears itself, and wipes the data once the server agreed.
 */
public final class PersonalRunnable implements Runnable, SuccessCallback, ErrorCallback2 {
    public final PersonalActivity activity;
    public final int kind;

    public PersonalRunnable(PersonalActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.runOnUiThread(new PersonalRunnable(activity, 7));
                return;
            case 3:
                activity.finishingUp = true;
                activity.executor.execute(new PersonalRunnable(activity, 14));
                return;
            case 4:
                activity.finishingUp = true;
                ApiClient.INSTANCE.sendRequest(new ApiCallback(ApiClient.INSTANCE, this, this, 0), this);
                return;
            case 11:
            case 13:
                activity.runOnUiThread(new PersonalRunnable(activity, 12));
                return;
            case 12:
                activity.loadingProfile = false;
                if (activity.isAlive()) {
                    activity.refreshProfile();
                }
                return;
            case 14:
                UserSessionManager sessionManager = new UserSessionManager(activity.getApplicationContext());
                sessionManager.clearAllUserData();
                sessionManager.resetLanguagePreferences();
                activity.runOnUiThread(new PersonalRunnable(activity, 15));
                return;
            case 15:
                PersonalActivity.returnToMain(activity);
                return;
            default:
                activity.saving = false;
                activity.updateLogoutButton();
                if (activity.isAlive()) {
                    activity.refreshProfile();
                }
        }
    }

    /**
     * The server's answer to the deletion: a code of 1 or 200, or none, removed the account.
     */
    @Override
    public void onSuccess(Object result) {
        if (ObjectAdapter.isSuccessCode(result)) {
            activity.executor.execute(new PersonalRunnable(activity, 14));
        } else {
            activity.runOnUiThread(new PersonalMessageTask(activity, activity.adapter.buildErrorMessage(result), 1));
            activity.finishingUp = false;
        }
    }

    @Override
    public void onError(Exception exception) {
        activity.runOnUiThread(new PersonalMessageTask(activity, activity.adapter.buildErrorMessage(exception), 1));
        activity.finishingUp = false;
    }
}
