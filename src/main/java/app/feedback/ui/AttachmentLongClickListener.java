/*
 * Long-click handler for one attachment slot: it asks the user to confirm removal in a dialog and
 * hands the confirmed position to an AttachmentRemoveListener.
 */
package app.feedback.ui;

import android.app.AlertDialog;
import android.view.View;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;
import com.dalvetro.VoxiGo.R;

public final class AttachmentLongClickListener implements View.OnLongClickListener {
    public final FeedbackActivity activity;
    public final int position;

    public AttachmentLongClickListener(FeedbackActivity feedbackActivity, int position) {
        this.activity = feedbackActivity;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = this.position;
        FeedbackActivity feedbackActivity = this.activity;
        // The position is fixed when the listener is made; if the list has since shrunk below it,
        // the click is consumed and no dialog appears.
        if (position < 0 || position >= feedbackActivity.attachments.size()) {
            return true;
        }
        new AlertDialog.Builder(feedbackActivity)
                .setTitle(R.string.feedback_attachment_remove_title)
                .setMessage(R.string.feedback_attachment_remove_message)
                .setNegativeButton(R.string.feedback_attachment_remove_cancel, null)
                .setPositiveButton(R.string.feedback_attachment_remove_confirm, new AttachmentRemoveListener(feedbackActivity, position))
                .show();
        // Returning true marks the long click as handled, so no ordinary click is delivered after
        // it.
        return true;
    }
}
