package app.network;

import app.logview.LogOverlay;

import java.util.Map;

/**
 * Forwards a request's failure to its error callback. Kind 1 is the WeChat Pay order, whose
 * failure is also logged with its params; kind 0 only forwards.
 */
public final class WeChatPayFailureCallback implements ErrorCallback2 {
    public final ApiClient client;
    public final Map params;
    public final ErrorCallback2 callback;
    public final int kind;

    public WeChatPayFailureCallback(ApiClient client, Map params, ErrorCallback2 callback, int kind) {
        this.client = client;
        this.params = params;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onError(Exception exc) {
        if (kind == 1) {
            LogOverlay.INSTANCE.logPay("WECHAT_PAY_FAIL", "createWeChatPayOrder failed: url=https://backend.example/api/v1/wechat_pay, params=" + ApiClient.toJsonString(params) + ", error=" + ApiClient.describeError(exc));
        }
        client.postError(callback, exc);
    }
}
