/*
 * Runnable handed to a dialog as its follow-up: kind 0 finishes the FeedbackActivity, and any
 * other kind calls its onSubmitFailed handler.
 */
package app.feedback.ui;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

public final class FeedbackFinishAction implements Runnable {
    public final FeedbackActivity activity;
    public final int kind;

    public FeedbackFinishAction(FeedbackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            default:
                activity.onSubmitFailed();
        }
    }
}
