/*
 * Handles clicks on the buttons of HomeActivity's prompt dialogs: each click first dismisses the
 * dialog it was built with, then applies the choice that the kind picks. That choice writes
 * activity fields or startup consent preferences, or launches a permission request. Permission
 * choices show a purpose overlay just before the system request is launched. Case 11 builds a new
 * exit-confirmation dialog whose two buttons are further instances of this class (kinds 7 and 8)
 * and whose dismissal is tracked by DialogDismissListener kind 4.
 */
package app.home.listeners;

import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.VoxiGoApplication;

import ui.dialog.DialogBuilder;
import com.dalvetro.VoxiGo.R;

/**
 * Button handler for HomeActivity dialogs: dismisses the dialog and runs the action that
 * {@code kind} selects.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;
    public final AlertDialog dialog;

    public DialogButtonListener(HomeActivity instance, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = instance;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog dialog = this.dialog;
        HomeActivity self = this.activity;
        switch (kind) {
            case 0: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Both flags are set before the re-check runs, so it sees the prompt as suppressed
                // and the flow as finished.
                self.blePermissionPromptSuppressed = true;
                self.permissionFlowDone = true;
                self.checkBlePermissionsAndConnect();
                return;
            }
            case 1: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Cases 1 and 2 differ only in the stored device-ID consent (false here, true in
                // case 2); apply writes asynchronously, and the login retry is tagged
                // "home_auto_retry".
                VoxiUtils.getStartupConsentPrefs(self).edit().putBoolean("device_id_allowed_v1", false).apply();
                self.ensureAccountLogin(null, "home_auto_retry");
                return;
            }
            case 2: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                VoxiUtils.getStartupConsentPrefs(self).edit().putBoolean("device_id_allowed_v1", true).apply();
                self.ensureAccountLogin(null, "home_auto_retry");
                return;
            }
            case 3: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                self.locationPromptHandled = true;
                // Declining location still resolves the region, just without location.
                self.useLocationForRegion = false;
                self.startRegionResolve();
                return;
            }
            case 4: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                self.locationPromptHandled = true;
                self.useLocationForRegion = true;
                // The purpose overlay is shown first, so it is on screen while the system asks for
                // fine and coarse location.
                VoxiUtils.showPermissionPurposeOverlay(self, R.drawable.ic_purpose_location, R.string.purpose_location_title, R.string.purpose_location_detail);
                String[] permissions = new String[]{
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                };
                self.recordPermissionLauncher.launch(permissions);
                return;
            }
            case 5: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Declining clears the queued permissions and the auto-connector's pending query,
                // so a later BLE permission grant in HomeCallbacks does not connect for this
                // request.
                self.pendingPermissions = null;
                self.permissionFlowDone = true;
                if (self.autoConnector != null) {
                    self.autoConnector.queryPending = false;
                }
                return;
            }
            case 6: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // The queued permissions are taken and cleared before launching, so they are
                // requested at most once. With none queued, only the pending query is cleared.
                String[] permissions = self.pendingPermissions;
                self.pendingPermissions = null;
                if (permissions == null || permissions.length == 0) {
                    if (self.autoConnector != null) {
                        self.autoConnector.queryPending = false;
                    }
                    return;
                }
                VoxiUtils.showPermissionPurposeOverlay(self, R.drawable.ic_purpose_bluetooth, R.string.purpose_bluetooth_title, R.string.purpose_bluetooth_detail);
                self.blePermissionLauncher.launch(permissions);
                return;
            }
            case 7: {
                final int kSrcPrivacy = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                self.showPrivacyDialog();
                return;
            }
            case 8: {
                final int kSrcExit = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Stops recording, closes every activity in the task, then ends the process.
                self.stopHomeRecording(true);
                self.finishAffinity();
                Process.killProcess(Process.myPid());
                System.exit(0);
                return;
            }
            case 9: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                self.syncSessionState();
                return;
            }
            case 10: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                VoxiUtils.showPermissionPurposeOverlay(self, R.drawable.ic_purpose_microphone, R.string.purpose_microphone_title, R.string.purpose_microphone_detail);
                self.singlePermissionLauncher.launch("android.permission.RECORD_AUDIO");
                return;
            }
            case 11: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Skipped when isUsable is false or an auxiliary dialog is already visible, so two
                // exit dialogs never stack.
                if (!self.isUsable()) {
                    return;
                }
                if (self.auxiliaryDialog != null && self.auxiliaryDialog.isShowing()) {
                    return;
                }
                View content = LayoutInflater.from(self).inflate(R.layout.view_home_prompt_dialog, null, false);
                TextView titleView = (TextView) content.findViewById(R.id.dialog_title);
                TextView bodyView = (TextView) content.findViewById(R.id.dialog_message);
                TextView privacyButton = (TextView) content.findViewById(R.id.dialog_positive);
                TextView exitButton = (TextView) content.findViewById(R.id.dialog_negative);
                titleView.setText(R.string.privacy_exit_title);
                bodyView.setText(R.string.privacy_exit_message);
                privacyButton.setText(R.string.privacy_exit_view_policy);
                exitButton.setText(R.string.privacy_exit_leave);
                DialogBuilder builder = new DialogBuilder(self);
                AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
                // custom content view, not cancelable
                params.setView(content);
                params.setCancelable(false);
                AlertDialog created = builder.create();
                // Dismiss listener kind 4 clears auxiliaryDialog only while it still refers to
                // this dialog. The buttons open the privacy dialog (kind 7) or exit the app (kind
                // 8).
                created.setOnDismissListener(new DialogDismissListener(self, created, 4));
                privacyButton.setOnClickListener(new DialogButtonListener(self, created, 7));
                exitButton.setOnClickListener(new DialogButtonListener(self, created, 8));
                created.show();
                self.applyDialogWindowStyle(created);
                // Stored after show, so the guard above sees it on the next click.
                self.auxiliaryDialog = created;
                return;
            }
            default: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                dialog.dismiss();
                // Default: records privacy acceptance, starts the services held back until
                // consent, then moves on to the device-ID consent prompt.
                VoxiUtils.getStartupConsentPrefs(self).edit().putBoolean("privacy_accepted_v1", true).apply();
                ((VoxiGoApplication) self.getApplication()).initializePrivacyGatedServicesIfAllowed();
                self.showDeviceIdConsentIfNeeded();
                return;
            }
        }
    }
}
