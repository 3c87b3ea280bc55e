/*
 * Runs one of four deferred actions chosen by kind, with the same three fields carrying different
 * data for each. Kind 0 queries a WeChat Pay order for a purchase screen. Kind 1 shows an error on
 * the home screen. Kind 2 reports a WebSocket close to a translation socket client. Any other kind
 * shows a toast on the sentence-test screen. The target is cast to the type each kind expects, so
 * a mismatched kind and target fails with ClassCastException only when run.
 */
package app.payment;

import app.home.listeners.BleCallbackHolder;

import app.network.ActivityRef;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.StatusException;
import app.network.TranslationSocketClient;
import app.network.VoxiUtils;
import app.network.WeChatQueryFailListener;

import app.fenmetro.task.BluetoothEventListener;

import app.logview.LogOverlay;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.io.IOException;
import java.util.LinkedHashMap;

public final class ParamRunnable implements Runnable {
    public final int kind;
    /**
     * Kind 0 uses this as the remaining query count, kind 2 as the close code, and kind 1 and the
     * default branch compare it with 4.
     */
    public final Object target;
    public final int attempts;
    /**
     * Kind 0 uses this as the order's trade number, kind 2 as the close reason, and kind 1 and the
     * default branch as the message text.
     */
    public final String outTradeNo;

    public ParamRunnable(Object target, String str, int attempts, int kind) {
        this.kind = kind;
        this.target = target;
        this.outTradeNo = str;
        this.attempts = attempts;
    }

    /**
     * Fixes kind 2, so run can compare the ref's id with the owner's current connection.
     */
    public ParamRunnable(ActivityRef activityRef, int attempts, String outTradeNo) {
        this.kind = 2;
        this.target = activityRef;
        this.attempts = attempts;
        this.outTradeNo = outTradeNo;
    }

    @Override
    public final void run() {
        int attempts = this.attempts;
        String outTradeNo = this.outTradeNo;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                ProductPurchaseActivity activity = (ProductPurchaseActivity) target;
                // A purchase screen that is no longer active gets no query, so nothing is logged
                // or sent.
                if (activity.isActive()) {
                    ProductPurchaseActivity.logEvent("WECHAT_CONFIRM_REQ",
                            "Query WeChat Pay order: outTradeNo=" + outTradeNo + ", remainingAttempts=" + attempts);
                    ApiClient client = ApiClient.INSTANCE;
                    // Two separate callback objects carry the same activity, trade number and
                    // count: the first is passed as the request's success callback, the second to
                    // every error path.
                    WeChatQueryCallback successCallback = new WeChatQueryCallback(activity, outTradeNo, attempts);
                    WeChatQueryCallback errorCallback = new WeChatQueryCallback(activity, outTradeNo, attempts);
                    String tradeNo = ApiClient.asTrimmedString(outTradeNo);
                    // When the trimmed trade number is empty, no request is built and the error
                    // callback receives status -1015 instead.
                    if (tradeNo.isEmpty()) {
                        client.postError(errorCallback, new StatusException(-1015, "out_trade_no is required"));
                    } else {
                        // An insertion-ordered map keeps out_trade_no, platform and pay_channel in
                        // that order in the logged JSON.
                        LinkedHashMap map = new LinkedHashMap<>();
                        map.put("out_trade_no", tradeNo);
                        map.put("platform", "wechat");
                        map.put("pay_channel", "wechat");
                        String requestLog = "queryWeChatPayOrder request: url=https://api.service.example/api/v1/wechat_pay_query, params="
                                + ApiClient.toJsonString(map);
                        LogOverlay.INSTANCE.log("WECHAT_QUERY_REQ", requestLog);
                        client.sendRequest(new ApiTask(client, map, successCallback, errorCallback, 1),
                                new WeChatQueryFailListener(client, map, errorCallback, 0));
                    }
                }
                return;
            }
            case 1: {
                BleCallbackHolder holder = (BleCallbackHolder) target;
                holder.getClass();
                HomeActivity activity = holder.activity;
                activity.showErrorMessage(outTradeNo);
                // The message is always shown; recording is stopped only when attempts is exactly
                // 4 and BLE recording is still on.
                if (attempts == 4 && activity.isBleRecording()) {
                    activity.stopHomeRecording(true);
                }
                return;
            }
            case 2: {
                TranslationSocketClient translationSocketClient = (TranslationSocketClient) ((ActivityRef) target).owner;
                // Only a close from the current connection is handled; a ref whose id no longer
                // matches connectionId belongs to an earlier socket and is dropped.
                if (((ActivityRef) target).id == translationSocketClient.connectionId) {
                    // For example, attempts 1006 and reason "timeout" give "WebSocket closed:
                    // code=1006, reason=timeout".
                    final Exception connectionException = new IOException("WebSocket closed: code=" + attempts + ", reason=" + outTradeNo);
                    translationSocketClient.handleDisconnect(true, connectionException);
                    return;
                }
                return;
            }
            default: {
                final BluetoothEventListener bluetoothEventListener = (BluetoothEventListener) target;
                bluetoothEventListener.getClass();
                final SentenceTestActivity activity = bluetoothEventListener.activity;
                VoxiUtils.showToastAtOffset(activity, outTradeNo, activity.getBottomOffset());
                // The toast is always shown; the session is stopped only when attempts is 4 and
                // BLE playback is active.
                if (attempts == 4 && activity.isBlePlaybackActive()) {
                    activity.stopSession(false, true);
                    return;
                }
                return;
            }
        }
    }
}
