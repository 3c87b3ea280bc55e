/*
 * Error callback for feedback requests: it logs the failure to the network overlay under a tag
 * chosen by mode, then hands the exception to the attachment handler through the client's
 * postError.
 */
package app.network;

import app.feedback.ui.FeedbackAttachmentHandler;
import app.logview.LogOverlay;

public final class FeedbackErrorHandler implements ErrorCallback2 {
    public final int mode;
    public final ApiClient downloader;

    public final FeedbackAttachmentHandler handler;

    public FeedbackErrorHandler(ApiClient downloader, FeedbackAttachmentHandler handler, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.handler = handler;
    }

    @Override
    public final void onError(Exception exc) {
        // Mode 0 tags failures that happen during the auth step; any other mode tags failures of
        // the feedback request itself.
        switch (this.mode) {
            case 0:
                ApiClient mediaDownloader = this.downloader;
                mediaDownloader.getClass();
                // Logging runs before postError, so the overlay entry is written even if delivery
                // to the handler fails.
                LogOverlay.INSTANCE.logNet("USER_FEEDBACK_AUTH_FAIL", ApiClient.describeError(exc));
                mediaDownloader.postError(this.handler, exc);
                return;
            default:
                ApiClient mediaDownloader2 = this.downloader;
                mediaDownloader2.getClass();
                LogOverlay.INSTANCE.logNet("USER_FEEDBACK_FAIL", ApiClient.describeError(exc));
                mediaDownloader2.postError(this.handler, exc);
                return;
        }
    }
}
