/*
 * Turns a map handed to accept into a JSON POST body and sends it, forwarding the stored success
 * and error callbacks untouched to postJson. The map is first combined with client data by
 * LogFormatter.mergeHeaders, then device headers from the client are layered on top. The mode
 * fixed at construction selects the endpoint: 0 posts a user cancellation, any other value
 * requests upload credentials.
 */
package app.network;

import app.compat.LogFormatter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiCallback implements MapCallback {
    public final int mode;
    public final ApiClient network;
    public final SuccessCallback successCallback;
    public final ErrorCallback2 errorCallback;

    public ApiCallback(ApiClient network, SuccessCallback successCallback, ErrorCallback2 errorCallback, int mode) {
        this.mode = mode;
        this.network = network;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void accept(Map map) {
        // Both branches build the body in the same way and differ only in the endpoint URL, so a
        // new endpoint needs a new mode value here.
        switch (this.mode) {
            case 0:
                ApiClient network = this.network;
                LinkedHashMap body = LogFormatter.mergeHeaders(network, map);
                Map<String, String> extraHeaders = network.buildDeviceHeaders();
                // Device headers are added only when there are some; putAll replaces any entry
                // with the same key already in the merged body.
                if (extraHeaders != null && !extraHeaders.isEmpty()) {
                    body.putAll(extraHeaders);
                }
                // The second argument is always an empty map; only the body carries the merged
                // values.
                network.postJson("https://api.server.example/api/v1/user_cancel", Collections.emptyMap(), body, this.successCallback, this.errorCallback);
                return;
            // Every mode other than 0 lands here, including negative values.
            default:
                ApiClient network2 = this.network;
                LinkedHashMap body2 = LogFormatter.mergeHeaders(network2, map);
                Map<String, String> extraHeaders2 = network2.buildDeviceHeaders();
                if (extraHeaders2 != null && !extraHeaders2.isEmpty()) {
                    body2.putAll(extraHeaders2);
                }
                network2.postJson("https://api.server.example/api/v1/cos_upload_credential", Collections.emptyMap(), body2, this.successCallback, this.errorCallback);
                return;
        }
    }
}
