/*
 * Shows a message as a toast for PersonalActivity on the thread it is run on, and ends the save by
 * clearing the saving flag. Action 0 also refreshes the logout button.
 */
package app.personal;

import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

public final class PersonalMessageTask implements Runnable {

    public PersonalMessageTask(PersonalActivity personalActivity, String message, int action) {
        this.action = action;
        this.activity = personalActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        PersonalActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Action 0 ends the save and refreshes the logout button before the toast is
                // shown.
                activity.saving = false;
                activity.updateLogoutButton();
                if (activity.isAlive()) {
                    int offsetPx = VoxiUtils.getToastOffsetPx(activity);
                    VoxiUtils.showToastAtOffset(activity, message, offsetPx);
                }
                return;
            }
            default: {
                // Other actions end a request by clearing saving. The toast shows only
                // while active.
                activity.saving = false;
                if (activity.isAlive()) {
                    int toastOffsetPx = VoxiUtils.getToastOffsetPx(activity);
                    VoxiUtils.showToastAtOffset(activity, message, toastOffsetPx);
                }
            }
        }
    }

    public final int action;
    public final PersonalActivity activity;
    public final String message;
}
