/*
 * Error callback that computes JSON and description strings from the stored parameters and the
 * exception, then passes the exception to the stored login failure listener via the client's
 * postError.
 */
package app.network;

import auth.LoginFailureListener;

import java.util.LinkedHashMap;

public final class LoggedFailureHandler implements ErrorCallback2 {
    public final int mode;
    public final ApiClient downloader;
    public final LinkedHashMap params;

    public final LoginFailureListener listener;

    public LoggedFailureHandler(ApiClient downloader, LinkedHashMap params, LoginFailureListener listener, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public final void onError(Exception exc) {
        // Both branches run identical steps, so the mode value has no effect on the outcome.
        switch (this.mode) {
            case 0:
                LinkedHashMap params = this.params;
                ApiClient network = this.downloader;
                // Throws NullPointerException early when no client was supplied.
                network.getClass();
                // These return values are discarded; postError receives only the listener and the
                // exception.
                ApiClient.toJsonString(params);
                ApiClient.describeError(exc);
                network.postError(this.listener, exc);
                return;
            default:
                LinkedHashMap params2 = this.params;
                ApiClient network2 = this.downloader;
                network2.getClass();
                ApiClient.toJsonString(params2);
                ApiClient.describeError(exc);
                network2.postError(this.listener, exc);
                return;
        }
    }
}
