/*
 * A click listener that closes the AlertDialog it was built with. Every mode ends in the same
 * dismiss call. The mode only selects which activity constant is read into a local first, so the
 * visible effect never depends on mode.
 */
package app.settings.listeners;

import androidx.appcompat.app.AlertDialog;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

public final class DialogDismissClickListener implements android.view.View.OnClickListener {
    public final int mode;
    /**
     * The dialog to close. It must be non-null, because it is dismissed on every click without a
     * check.
     */
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final android.view.View v) {
        AlertDialog dlg = dialog;
        // Cases 4, 5 and default read the same PersonalActivity constant, so new mode numbers fall
        // into default with identical behavior.
        switch (mode) {
            case 0:
                int defaultState = SettingsActivity.DEFAULT_STATE;
                dlg.dismiss();
                break;
            case 1:
                int colorGrey = DeviceManagementActivity.COLOR_GREY;
                dlg.dismiss();
                break;
            case 2:
                int colorTextDark = MyDevicesActivity.COLOR_TEXT_DARK;
                dlg.dismiss();
                break;
            case 3:
                int inIT = PermissionManagementActivity.DEFAULT_STATE;
                dlg.dismiss();
                break;
            case 4:
                int model = PersonalActivity.DEFAULT_STATE;
                dlg.dismiss();
                break;
            case 5:
                int model1 = PersonalActivity.DEFAULT_STATE;
                dlg.dismiss();
                break;
            default:
                int model6 = PersonalActivity.DEFAULT_STATE;
                dlg.dismiss();
                break;
        }
    }
}
