/*
 * Success callback that logs a response before handing it on. Depending on mode it writes either
 * the MAC unbind or the benefit quota response, with the stored parameters and the result rendered
 * as JSON, to the log overlay, then passes the unchanged result to the wrapped callback through
 * the client's postResult.
 */
package app.network;

import app.logview.LogOverlay;

import java.util.LinkedHashMap;

public final class ResponseHandler implements SuccessCallback {
    public final int mode;
    public final ApiClient downloader;
    public final LinkedHashMap params;
    public final SuccessCallback callback;

    public ResponseHandler(ApiClient downloader, LinkedHashMap params, SuccessCallback callback, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object obj) {
        // Mode 0 logs to the BLE channel as an unbind response; any other mode logs to the network
        // channel as a quota response.
        switch (this.mode) {
            case 0:
                ApiClient mediaDownloader = this.downloader;
                LinkedHashMap linkedHashMap = this.params;
                // Throws NullPointerException early when no client was given, before any logging.
                mediaDownloader.getClass();
                String message = "url=https://api.server.example/api/v1/macaddr_unbind, params=" + ApiClient.toJsonString(linkedHashMap) + ", response=" + ApiClient.toJsonString(obj);
                LogOverlay.INSTANCE.logBle("MAC_UNBIND_RESP", message);
                // The response object is forwarded as received; only the log line serialises it.
                mediaDownloader.postResult(this.callback, obj);
                return;
            default:
                ApiClient mediaDownloader2 = this.downloader;
                LinkedHashMap linkedHashMap2 = this.params;
                mediaDownloader2.getClass();
                LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_RESP", "queryBenefitQuotaList response: url=https://api.server.example/api/v1/benefit_quota_list, params=" + ApiClient.toJsonString(linkedHashMap2) + ", response=" + ApiClient.toJsonString(obj));
                // Logging happens first, so the overlay records the response even if the wrapped
                // callback then fails.
                mediaDownloader2.postResult(this.callback, obj);
                return;
        }
    }
}
