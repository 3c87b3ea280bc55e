package app.personal;

import app.network.UserSessionManager;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * The personal page's steps, by kind. Kinds 0, 11 and 13 finish work off the main thread and
 * bring the page up to date on it: 0 after the avatar file is written, 11 after the profile request
 * answered, 13 after the loaded profile is stored. Kind 12 ends the profile load; kind 7, a new
 * nickname, shows the saved profile again. Kinds 3 (sign out) and 4 (delete the account) close the
 * page's actions and wipe the signed-in user's data on the page's executor (kind 14), then return
 * to the start screen (kind 15).
 */
public final class PersonalRunnable implements Runnable {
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
            case 4:
                activity.finishingUp = true;
                activity.executor.execute(new PersonalRunnable(activity, 14));
                return;
            case 11:
            case 13:
                activity.runOnUiThread(new PersonalRunnable(activity, 12));
                return;
            case 12:
                activity.loadingProfile = false;
                activity.profileRequested = true;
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
                if (activity.isAlive()) {
                    activity.refreshProfile();
                }
        }
    }
}
