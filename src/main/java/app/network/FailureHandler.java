/*
 * Error callback that takes a failure, computes JSON and description strings from the stored
 * parameters and the exception, and passes the exception to the stored login failure listener
 * through the client's postError.
 */
package app.network;

import auth.LoginFailureListener;

import java.util.LinkedHashMap;

public final class FailureHandler implements ErrorCallback2 {

    public final int mode;

    public final ApiClient downloader;

    public final LinkedHashMap params;

    public final LoginFailureListener listener;

    public FailureHandler(ApiClient downloader, LinkedHashMap params, LoginFailureListener listener, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public final void onError(Exception exc) {
        // Both branches perform the same steps, so mode does not change behaviour.
        switch (this.mode) {
            case 0:
                LinkedHashMap linkedHashMap = this.params;
                ApiClient mediaDownloader = this.downloader;
                // Throws NullPointerException early when no client was given.
                mediaDownloader.getClass();
                // Both return values are discarded; postError below receives only the listener and
                // the original exception.
                ApiClient.toJsonString(linkedHashMap);
                ApiClient.describeError(exc);
                mediaDownloader.postError(this.listener, exc);
                return;
            default:
                LinkedHashMap linkedHashMap2 = this.params;
                ApiClient mediaDownloader2 = this.downloader;
                mediaDownloader2.getClass();
                ApiClient.toJsonString(linkedHashMap2);
                ApiClient.describeError(exc);
                mediaDownloader2.postError(this.listener, exc);
                return;
        }
    }
}
