/*
 * Error handler that serves two callback interfaces for one request. Each entry point logs a
 * MAC-bind failure with the stored parameters under a stage label, then passes the exception to
 * the stored adapter through the client's postError.
 */
package app.network;

import app.bluetooth.CallbackAdapter;

import java.util.LinkedHashMap;

public final class RequestErrorHandler implements ErrorCallback2, ExceptionCallback {

    public final ApiClient downloader;
    public final LinkedHashMap params;

    public final CallbackAdapter callback;

    public RequestErrorHandler(ApiClient downloader, LinkedHashMap params, CallbackAdapter callback) {
        this.downloader = downloader;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception exc) {
        LinkedHashMap linkedHashMap = this.params;
        ApiClient mediaDownloader = this.downloader;
        mediaDownloader.getClass();
        // The "auth" label marks failures from the authentication stage.
        ApiClient.logMacBindFailure("auth", linkedHashMap, exc);
        mediaDownloader.postError(this.callback, exc);
    }

    @Override
    public final void onFailure(Exception exc) {
        LinkedHashMap linkedHashMap = this.params;
        ApiClient mediaDownloader = this.downloader;
        mediaDownloader.getClass();
        // The "request" label marks failures from the request itself; otherwise this matches
        // onError.
        ApiClient.logMacBindFailure("request", linkedHashMap, exc);
        mediaDownloader.postError(this.callback, exc);
    }
}
