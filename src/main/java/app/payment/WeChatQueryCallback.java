/*
 * Receives the result of one WeChat Pay order query and moves it to the UI thread as a
 * TaskRunnable2. That task carries the activity, the trade number and the remaining attempt count.
 * Success passes the payload before the trade number, and error passes the exception after the
 * count.
 */
package app.payment;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

public final class WeChatQueryCallback implements SuccessCallback, ErrorCallback2 {
    public final ProductPurchaseActivity activity;
    public final String outTradeNo;
    public final int remainingAttempts;

    public WeChatQueryCallback(ProductPurchaseActivity activity, String str, int i) {
        this.activity = activity;
        this.outTradeNo = str;
        this.remainingAttempts = i;
    }

    @Override
    public void onError(Exception errorDesc) {
        this.activity.runOnUiThread(new TaskRunnable2(this.activity, this.outTradeNo, this.remainingAttempts, errorDesc));
    }

    @Override
    public void onSuccess(Object payload) {
        this.activity.runOnUiThread(new TaskRunnable2(this.activity, payload, this.outTradeNo, this.remainingAttempts));
    }
}
