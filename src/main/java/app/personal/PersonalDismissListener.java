/*
 * Clears one PersonalActivity dialog field when its dialog closes, so the page stops holding a
 * dismissed dialog; each listener is bound to one dialog and to the field its kind picks.
 */
package app.personal;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * Forgets a personal page dialog once it is dismissed, by kind: 0 the photo options, 1 the
 * nickname editor, 2 the confirmation.
 */
public final class PersonalDismissListener implements DialogInterface.OnDismissListener {
    public final PersonalActivity activity;
    public final AlertDialog dialog;
    public final int kind;

    public PersonalDismissListener(PersonalActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                // Compares by identity: if the field already holds a newer dialog, this late
                // dismissal of the old one leaves that newer dialog in place.
                if (activity.messageDialog == dialog) {
                    activity.messageDialog = null;
                }
                return;
            case 1:
                if (activity.editDialog == dialog) {
                    activity.editDialog = null;
                }
                return;
            // Any kind other than 0 or 1, not only 2, clears pendingDialog.
            default:
                if (activity.pendingDialog == dialog) {
                    activity.pendingDialog = null;
                }
        }
    }
}
