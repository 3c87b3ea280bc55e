package app.feedback.ui;

import android.content.DialogInterface;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

/**
 * The confirm button of the remove-attachment dialog: the attachment at position leaves the form
 * and the grid is drawn again. A position that is no longer in the list removes nothing.
 */
public final class AttachmentRemoveListener implements DialogInterface.OnClickListener {
    public final FeedbackActivity activity;
    public final int position;

    public AttachmentRemoveListener(FeedbackActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (position >= 0 && position < activity.attachments.size()) {
            activity.attachments.remove(position);
            activity.refreshAttachmentGrid();
        }
    }
}
