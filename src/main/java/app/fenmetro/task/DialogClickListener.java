/*
 * Handles the two buttons of a dialog on the sentence test screen, chosen by kind. Kind 0
 * dismisses the dialog, drops any pending permission mode and resets the session so it is no
 * longer active or listening. Any other kind dismisses the dialog, shows an overlay explaining
 * microphone use and launches the RECORD_AUDIO permission request through the activity's launcher.
 */
package app.fenmetro.task;

import androidx.appcompat.app.AlertDialog;

import app.fenmetro.model.RecognitionSession;

import app.network.VoxiUtils;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.regex.Pattern;
import com.dalvetro.VoxiGo.R;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final SentenceTestActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DialogClickListener(SentenceTestActivity activity, androidx.appcompat.app.AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        androidx.appcompat.app.AlertDialog dialog = this.dialog;
        SentenceTestActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                activity.getClass();
                dialog.dismiss();
                // Resetting the pending mode to 0 means a later permission result will not call
                // requestAudioPermission again with an old mode, because the result handler skips
                // modes 0 and 1.
                activity.pendingPermissionMode = 0;
                activity.nextAction = 1;
                // These are the same reset steps the permission-denied path runs, so cancelling
                // here leaves the screen as if the microphone had been refused.
                activity.restartSession = true;
                RecognitionSession session = activity.sessionRecorderState;
                // The session can still be null if no scene has been set up, so the flags are only
                // cleared when it exists.
                if (session != null) {
                    session.active = false;
                    session.listening = false;
                }
                activity.refreshControls();
                return;
            default:
                Pattern pattern2 = SentenceTestActivity.SENTENCE_PATTERN;
                activity.getClass();
                dialog.dismiss();
                // The overlay is shown before the launch, so it is already on screen when the
                // system permission prompt appears.
                VoxiUtils.showPermissionPurposeOverlay(activity, R.drawable.ic_purpose_microphone, R.string.purpose_microphone_title, R.string.purpose_microphone_detail);
                activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                return;
        }
    }
}
