/*
 * String callback that links a chain of attachment uploads handled one at a time. Each result that
 * is not blank is trimmed and appended to the collected list. uploadNextAttachment is then called
 * for the entry after index, with the same lists, content and contact.
 */
package app.feedback.ui;

import app.network.StringCallback;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

import java.util.ArrayList;

public final class FeedbackTextCollector implements StringCallback {
    public final FeedbackActivity activity;
    public final ArrayList attachments;
    public final ArrayList attachmentUris;
    public final int index;
    public final String content;
    public final String contact;

    public FeedbackTextCollector(FeedbackActivity activity, ArrayList attachments, ArrayList attachmentUris, int index, String content, String contact) {
        this.activity = activity;
        this.attachments = attachments;
        this.attachmentUris = attachmentUris;
        this.index = index;
        this.content = content;
        this.contact = contact;
    }

    @Override
    public void accept(String result) {
        // A blank result adds nothing, but the chain still moves on to the next index.
        if (!result.trim().isEmpty()) {
            attachments.add(result.trim());
        }
        activity.uploadNextAttachment(attachmentUris, index + 1, attachments, content, contact);
    }
}
