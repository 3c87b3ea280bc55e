/*
 * Clears the HomeActivity field that refers to a dialog once that dialog is dismissed, with kind
 * selecting the field: 0 BLE requirement, 1 device-ID consent, 2 location permission, 3 BLE
 * permission, 4 auxiliary, 5 record permission and any other value privacy. Each case clears the
 * field only when it still holds the dialog this listener was made for. Dismissing an older dialog
 * therefore never drops a newer one stored in the same field.
 */
package app.home.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dalvetro.VoxiGo.HomeActivity;

/**
 * Clears the HomeActivity field that still holds the dismissed dialog; {@code kind} selects the field.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final HomeActivity activity;
    /**
     * The dialog this listener was registered for, compared by identity with the activity field;
     * the dialog passed to onDismiss is not read.
     */
    public final AlertDialog dialog;

    public DialogDismissListener(HomeActivity instance, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = instance;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                // Identity comparison: if another dialog replaced this one, for example a second
                // BLE requirement dialog shown before the first was dismissed, the field keeps the
                // newer dialog.
                if (self.bleRequirementDialog == owner) {
                    self.bleRequirementDialog = null;
                }
                return;
            }
            case 1: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.deviceIdConsentDialog == owner) {
                    self.deviceIdConsentDialog = null;
                }
                return;
            }
            case 2: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.locationPermissionDialog == owner) {
                    self.locationPermissionDialog = null;
                }
                return;
            }
            case 3: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.blePermissionDialog == owner) {
                    self.blePermissionDialog = null;
                }
                return;
            }
            case 4: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.auxiliaryDialog == owner) {
                    self.auxiliaryDialog = null;
                }
                return;
            }
            case 5: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.recordPermissionDialog == owner) {
                    self.recordPermissionDialog = null;
                }
                return;
            }
            default: {
                HomeActivity self = activity;
                AlertDialog owner = this.dialog;
                if (self.privacyDialog == owner) {
                    self.privacyDialog = null;
                }
                return;
            }
        }
    }
}
