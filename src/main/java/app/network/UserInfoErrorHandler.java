/*
 * Logs a failed user-info request, with its params as JSON and a description of the error, then
 * hands the error to the stored callback through the client.
 */
package app.network;

import app.logview.LogOverlay;

import java.util.Map;

/**
 * The user-info request's failure, logged with its params and passed to the error callback.
 */
public final class UserInfoErrorHandler implements ErrorCallback2 {
    public final ApiClient client;
    public final Map params;
    public final ErrorCallback2 callback;
    public final int mode;

    public UserInfoErrorHandler(ApiClient client, Map params, ErrorCallback2 callback, int mode) {
        this.client = client;
        this.params = params;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onError(Exception exc) {
        LogOverlay.INSTANCE.logNet("USER_INFO_FAIL", "fetchAllBenefits failed: url=https://backend.example/api/v1/user_info, params=" + ApiClient.toJsonString(params) + ", error=" + ApiClient.describeError(exc));
        // The log line is written before the callback is given the failure.
        client.postError(callback, exc);
    }
}
