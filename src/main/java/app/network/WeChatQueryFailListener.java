/*
 * Error callback for WeChat payment order queries: it writes a payment log entry with the
 * endpoint, the stored parameters as JSON and a description of the exception, then passes the
 * exception to the query callback through the client's postError. The mode separates failures
 * before the request was sent from failures of the request itself.
 */
package app.network;

import app.logview.LogOverlay;
import app.payment.WeChatQueryCallback;

import java.util.LinkedHashMap;

public final class WeChatQueryFailListener implements ErrorCallback2 {
    public final int mode;
    public final ApiClient downloader;
    public final LinkedHashMap params;
    public final WeChatQueryCallback callback;

    public WeChatQueryFailListener(ApiClient downloader, LinkedHashMap params, WeChatQueryCallback callback, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception exc) {
        // Mode 0 is logged as an auth-stage failure before the request; any other mode is logged
        // as a failure of the query request.
        switch (this.mode) {
            case 0:
                ApiClient authDownloader = this.downloader;
                LinkedHashMap authParams = this.params;
                // Throws NullPointerException early when no client was supplied, before anything
                // is logged.
                authDownloader.getClass();
                LogOverlay.INSTANCE.logPay("WECHAT_QUERY_AUTH_FAIL", "queryWeChatPayOrder failed before request: url=https://api.server.example/api/v1/wechat_pay_query, params=" + ApiClient.toJsonString(authParams) + ", error=" + ApiClient.describeError(exc));
                authDownloader.postError(this.callback, exc);
                return;
            default:
                ApiClient requestDownloader = this.downloader;
                LinkedHashMap requestParams = this.params;
                requestDownloader.getClass();
                LogOverlay.INSTANCE.logPay("WECHAT_QUERY_FAIL", "queryWeChatPayOrder failed: url=https://api.server.example/api/v1/wechat_pay_query, params=" + ApiClient.toJsonString(requestParams) + ", error=" + ApiClient.describeError(exc));
                // The original exception is forwarded unchanged; only the log line carries the
                // parameters and description.
                requestDownloader.postError(this.callback, exc);
                return;
        }
    }
}
