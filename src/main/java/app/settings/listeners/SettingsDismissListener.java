/*
 * A dismiss listener that forgets a SettingsActivity dialog reference once the dialog closes. Mode
 * 0 handles the dialog field, and any other mode handles the secondDialog field.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsDismissListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(final android.content.DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                SettingsActivity activity = this.activity;
                // The identity check keeps a newer dialog already stored in the field from being
                // cleared when an older one finishes dismissing later.
                if (activity.dialog == dialog) {
                    activity.dialog = null;
                    break;
                }
                break;
            default:
                SettingsActivity activity2 = this.activity;
                if (activity2.secondDialog == dialog) {
                    activity2.secondDialog = null;
                    break;
                }
                break;
        }
    }
}
