/*
 * Clears an owner's stored dialog reference when that dialog is dismissed. Kind picks the owner
 * type: 0 is the BLE session manager, which also clears its dialog activity; 1 is the sentence
 * test screen; 2 device management; 3 my devices; 4 feedback; any other value permission
 * management. Owner and dialog must match the kind, or the casts throw ClassCastException. The
 * field is cleared only while it still refers to the captured dialog, so a newer dialog shown
 * since then is kept.
 */
package ble;


import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Dialog dialog;

    public DialogDismissListener(Object owner, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The comparisons use the dialog captured at construction, not the one passed in.
        switch (kind) {
            case 0:
                BleSessionManager session = (BleSessionManager) owner;
                // BleSessionManager.dismissDialog nulls these fields before dismissing, so in that
                // case no match is found and nothing changes here.
                if (session.dialog == (androidx.appcompat.app.AlertDialog) this.dialog) {
                    session.dialog = null;
                    session.dialogActivity = null;
                }
                return;
            case 1:
                SentenceTestActivity activity1 = (SentenceTestActivity) owner;
                if (activity1.permissionDialog == (androidx.appcompat.app.AlertDialog) this.dialog) {
                    activity1.permissionDialog = null;
                }
                return;
            case 2:
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity) owner;
                if (deviceManagementActivity.dialog == (androidx.appcompat.app.AlertDialog) this.dialog) {
                    deviceManagementActivity.dialog = null;
                }
                return;
            case 3:
                MyDevicesActivity myDevicesActivity = (MyDevicesActivity) owner;
                if (myDevicesActivity.loadingDialog == (androidx.appcompat.app.AlertDialog) this.dialog) {
                    myDevicesActivity.loadingDialog = null;
                }
                return;
            case 4:
                FeedbackActivity feedbackActivity = (FeedbackActivity) owner;
                // Feedback keeps a platform AlertDialog, not the androidx one used by the other
                // owners.
                if (feedbackActivity.dialog == (AlertDialog) this.dialog) {
                    feedbackActivity.dialog = null;
                }
                return;
            default:
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) owner;
                if (permissionManagementActivity.dialog == (androidx.appcompat.app.AlertDialog) this.dialog) {
                    permissionManagementActivity.dialog = null;
                }
                return;
        }
    }
}
