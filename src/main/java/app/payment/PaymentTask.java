/*
 * Runs one of several deferred jobs chosen by kind: kind 0 turns a server pay-info response into a
 * WeChat PayReq and sends it, 1 finishes a token refresh and notifies waiting listeners, 2 shrinks
 * and compresses an avatar before uploading it, 3 maps a WeChat payment response to a
 * pending-confirmation or failure callback, 4 starts a feedback attachment upload, and any other
 * kind writes an avatar JPEG to a cache file. Four Object fields are cast per kind, so constructor
 * arguments must be in the order each branch reads them. Kind 0 uses WeChatPayHandler's
 * pendingRequest and pendingCallback as a one-payment-at-a-time guard, setting them before sendReq
 * and clearing them if sending fails.
 */
package app.payment;

import app.compat.ObjectAdapter;
import app.home.listeners.DispatchRunnable;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.CosCredentialFetcher;
import app.network.ErrorListener2;
import app.network.HttpException;
import app.network.TokenManager;
import app.network.VoxiUtils;
import app.personal.PersonalRunnable;
import app.personal.PersonalCallback;
import app.wxpay.PayRequest;
import app.wxpay.WeChatPayHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Runnable whose work is selected by {@code kind}.
 */
public final class PaymentTask implements Runnable {
    /**
     * Main receiver for the kind, such as an activity, the TokenManager, the credential fetcher or
     * a BaseResp.
     */
    public final Object target;
    public final Object payload;
    public final Object options;
    public final Object extra;
    public final int kind;

    /**
     * Kind 3: the context map is stored in options and the pending request in extra, which is
     * where the kind 3 branch reads them.
     */
    public PaymentTask(BaseResp resp, ObjectAdapter callback, PayRequest pendingRequest, LinkedHashMap<String, Object> context) {
        this.kind = 3;
        this.target = resp;
        this.payload = callback;
        this.extra = pendingRequest;
        this.options = context;
    }

    @Override
    public final void run() {
        LinkedHashMap<String, Object> context;
        PayRequest decoded;
        StringBuilder b10;
        Runnable i10;
        // Each case casts the four fields to what its kind expects and returns when finished; only
        // the default branch falls through to the end.
        switch (this.kind) {
            case 0:
                ProductPurchaseActivity this$0 = (ProductPurchaseActivity) this.target;
                int i = ProductPurchaseActivity.DEFAULT_STATE;
                // Returns with no logging or UI work when isActive() is false.
                if (!this$0.isActive()) {
                    return;
                }
                Object resp = this.payload;
                ArrayList rawValues = WeChatPayHandler.collectPayParams(resp);
                context = (LinkedHashMap<String, Object>) this.options;
                // An empty parameter list, or a PayRequest that fails isValid, leaves decoded
                // null, which leads to the parse-fail log, clearing the purchase-in-progress flag
                // and the call-failed toast.
                if (!rawValues.isEmpty()) {
                    // Each field is looked up under several key spellings and the first match is
                    // used; the result is treated as a non-null string, with empty meaning not
                    // found.
                    String serverPackage = WeChatPayHandler.findFirstValue(rawValues, "package", "packageValue", "package_value");
                    // A server package other than Sign=WXPay is only logged; the request sent
                    // later always uses Sign=WXPay.
                    if (!serverPackage.isEmpty() && !"Sign=WXPay".equals(serverPackage)) {
                        String supportCountry = "Server returned package=";
                        String androidPackage = ", Android PayReq.packageValue must be Sign=WXPay. Backend paySign must be generated from appid\\ntimestamp\\nnoncestr\\nprepay_id\\n.";
                        WeChatPayHandler.logError("SERVER_PACKAGE_MISMATCH", supportCountry + serverPackage + androidPackage);
                    }
                    String signType = WeChatPayHandler.findFirstValue(rawValues, "signType", "signtype", "sign_type");
                    // A missing sign type defaults to "RSA"; it is stored in the PayRequest and
                    // logged, but not set on the PayReq.
                    String resolveSignType = signType.isEmpty() ? "RSA" : signType;
                    String orderInfo = WeChatPayHandler.findFirstValue(rawValues, "outTradeNo", "out_trade_no", "tradeNo", "trade_no", "orderNo", "order_no", "orderId", "order_id");
                    // Diagnostic values kept in the PayRequest, which also gets its own copy of
                    // the context map, so later changes to the options map do not reach it.
                    LinkedHashMap<String, String> wxPayParams = new LinkedHashMap<>();
                    wxPayParams.put("raw", WeChatPayHandler.toTrimmedString(resp));
                    wxPayParams.put("server_package", serverPackage);
                    wxPayParams.put("android_package_value", "Sign=WXPay");
                    wxPayParams.put("app_pay_sign_rule", "appid\\ntimestamp\\nnoncestr\\nprepay_id\\n");
                    decoded = new PayRequest(
                            WeChatPayHandler.findFirstValue(rawValues, "appId", "appid", "app_id"),
                            WeChatPayHandler.findFirstValue(rawValues, "partnerId", "partnerid", "mchid", "mch_id", "merchant_id"),
                            WeChatPayHandler.findFirstValue(rawValues, "prepayId", "prepayid", "prepay_id"),
                            WeChatPayHandler.findFirstValue(rawValues, "nonceStr", "noncestr", "nonce_str"),
                            WeChatPayHandler.findFirstValue(rawValues, "timeStamp", "timestamp", "time_stamp"),
                            WeChatPayHandler.findFirstValue(rawValues, "sign", "paySign", "pay_sign"),
                            resolveSignType,
                            orderInfo,
                            wxPayParams,
                            new LinkedHashMap<>(context));
                    if (!decoded.isValid()) {
                        decoded = null;
                    }
                } else {
                    decoded = null;
                }
                ProductPurchaseActivity.logEvent("WECHAT_PAY_INFO_RESP", "WeChat Pay info response parsed: payRequest=" + decoded + ", response=" + resp);
                if (decoded == null) {
                    ProductPurchaseActivity.logEvent("WECHAT_PAY_INFO_PARSE_FAIL", "WeChat Pay info parse failed: response=" + resp + ", context=" + context);
                    this$0.setPurchaseInProgress(false);
                    VoxiUtils.showResourceToast(this$0, R.string.tip_wechat_call_failed, VoxiUtils.getToastOffsetPx(this$0), 0);
                    return;
                }
                ProductPurchaseActivity.logEvent("WECHAT_SDK_START_REQUEST", "Start WeChat SDK payment: payRequest=" + decoded + ", context=" + context);
                // An ObjectAdapter of kind 1 wrapping the activity; every failure below reports
                // through its onWeChatPayFailed with false as the second argument.
                ObjectAdapter callback2 = new ObjectAdapter(1, this$0);
                WeChatPayHandler payHandler = (WeChatPayHandler) this.extra;
                payHandler.getClass();
                WeChatPayHandler.logInfo("START_REQ", "startPayment requested: request=" + decoded);
                if (!decoded.isValid()) {
                    String invalidPaymentRequestPrefix = "startPayment failed: invalid payment request=";
                    WeChatPayHandler.logError("START_FAIL", invalidPaymentRequestPrefix + decoded);
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_call_failed), false);
                    return;
                }
                Context appContext = this$0.getApplicationContext();
                String idRaw = decoded.appId;
                // An empty appId from the server falls back to the configured value; if that trims
                // to empty too, the flow fails with the not-configured tip.
                if (idRaw.isEmpty()) {
                    idRaw = WeChatPayHandler.toTrimmedString("YOUR_WECHAT_APP_ID");
                }
                if (idRaw.isEmpty()) {
                    String startRequestToBackendPrefix = "startPayment failed: appId is empty, request=";
                    WeChatPayHandler.logError("START_FAIL", startRequestToBackendPrefix + decoded);
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_not_configured), false);
                    return;
                }
                // A non-null pendingCallback means an earlier payment has not finished, so this
                // request is rejected with the busy tip and the earlier pending state is left in
                // place.
                if (payHandler.pendingCallback != null) {
                    String paymentFlowReturnedPrefix = "startPayment failed: another payment is active, request=";
                    WeChatPayHandler.logError("START_FAIL", paymentFlowReturnedPrefix + payHandler.pendingRequest);
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_busy), false);
                    return;
                }
                // The api field is read only after ensureRegistered returns true; false is treated
                // as a registration failure.
                IWXAPI api = payHandler.ensureRegistered(appContext, idRaw) ? payHandler.api : null;
                if (api == null) {
                    String paymentFlowReturnedPrefix2 = "startPayment failed: WeChat SDK register failed, request=";
                    WeChatPayHandler.logError("START_FAIL", paymentFlowReturnedPrefix2 + decoded);
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_not_configured), false);
                    return;
                }
                if (!api.isWXAppInstalled()) {
                    String startRequestWrongIdPrefix = "startPayment failed: WeChat is not installed";
                    WeChatPayHandler.logError("START_FAIL", startRequestWrongIdPrefix);
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_not_configured), false);
                    return;
                }
                // Built from the decoded fields, except that appId is the resolved idRaw and
                // packageValue is always Sign=WXPay; extData carries the order number.
                PayReq payReq = new PayReq();
                payReq.appId = idRaw;
                payReq.partnerId = decoded.partnerId;
                payReq.prepayId = decoded.prepayId;
                payReq.packageValue = "Sign=WXPay";
                payReq.nonceStr = decoded.nonceStr;
                payReq.timeStamp = decoded.timeStamp;
                payReq.sign = decoded.sign;
                payReq.extData = decoded.outTradeNo;
                // Logs appId, timeStamp, nonceStr and prepayId in that order, each followed by the
                // separator, the same order recorded in app_pay_sign_rule.
                b10 = new StringBuilder();
                b10.append(payReq.appId).append("\\n");
                b10.append(payReq.timeStamp).append("\\n");
                b10.append(payReq.nonceStr).append("\\n");
                b10.append(payReq.prepayId).append("\\n");
                WeChatPayHandler.logInfo("APP_PAY_SIGN_BASE", "App Pay sign base string for backend verification: " + b10.toString());
                StringBuilder append2 = new StringBuilder();
                // The appId is masked as *** when present and the sign is logged only by its
                // length.
                append2.append("App Pay sign rule: appId=").append(payReq.appId.isEmpty() ? "" : "***");
                append2.append(", timeStamp=").append(payReq.timeStamp);
                append2.append(", nonceStr=").append(payReq.nonceStr);
                append2.append(", prepayId=").append(payReq.prepayId);
                append2.append(", packageValue=").append(payReq.packageValue);
                append2.append(", signTypeFromServer=").append(decoded.signType);
                append2.append(", sdkSignType=<not sent>");
                append2.append(", signLength=").append(payReq.sign.length());
                WeChatPayHandler.logInfo("APP_PAY_SIGN_RULE", append2.toString());
                // checkArgs is the SDK's local check on the request; when it is false the flow
                // ends before any pending state is set.
                boolean argsValid = payReq.checkArgs();
                WeChatPayHandler.logInfo(argsValid ? "PAYREQ_VALID" : "PAYREQ_INVALID", "PayReq checkArgs result=" + argsValid + ", request=" + decoded);
                if (!argsValid) {
                    callback2.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_call_failed), false);
                    return;
                }
                // Pending state is recorded before sendReq; when sendReq returns false it is
                // cleared before the failure is reported, so the busy check above does not block
                // the next attempt.
                payHandler.pendingRequest = decoded;
                payHandler.pendingCallback = callback2;
                WeChatPayHandler.logInfo("SEND_REQ", "sendReq: request=" + decoded);
                boolean sent = payHandler.api.sendReq(payReq);
                WeChatPayHandler.logInfo("SEND_RESULT", "sendReq result=" + sent + ", request=" + decoded);
                if (sent) {
                    return;
                }
                ObjectAdapter pending = payHandler.pendingCallback;
                payHandler.pendingRequest = null;
                payHandler.pendingCallback = null;
                WeChatPayHandler.logError("SEND_FAIL", "sendReq returned false: request=" + decoded);
                if (pending != null) {
                    pending.onWeChatPayFailed(this$0.getString(R.string.tip_wechat_call_failed), false);
                    return;
                }
                return;
            case 1:
                TokenManager tokenManager = (TokenManager) this.target;
                String token = (String) this.payload;
                Date expiresAt = (Date) this.options;
                Exception exception = (Exception) this.extra;
                ArrayList arrayList;
                // The new token and expiry are stored only when the token is non-empty and the
                // expiry non-null, and the Date is copied. Listeners are snapshotted and cleared,
                // and refreshing is reset, inside the same lock, so listeners added afterwards are
                // not part of this batch.
                Object obj = tokenManager.lock;
                synchronized (obj) {
                    if (token != null && !token.isEmpty() && expiresAt != null) {
                        tokenManager.accessToken = token;
                        tokenManager.expiresAt = new Date(expiresAt.getTime());
                    }
                    arrayList = new ArrayList(tokenManager.listeners);
                    tokenManager.listeners.clear();
                    tokenManager.refreshing = false;
                }
                // Every listener in the batch gets a DispatchRunnable of kind 7 on the handler,
                // also after a failure, when the token may be null and the exception set.
                for (ErrorListener2 listenerObj : (ArrayList<ErrorListener2>) arrayList) {
                    tokenManager.handler.post(new DispatchRunnable(listenerObj, token, exception, 7));
                }
                return;
            case 2:
                CosCredentialFetcher this$02 = (CosCredentialFetcher) this.target;
                this$02.getClass();
                Bitmap avatar = (Bitmap) this.payload;
                int width = avatar.getWidth();
                int height = avatar.getHeight();
                byte[] jpegBytes;
                // A bitmap with zero width or height skips encoding, produces empty bytes and ends
                // in the failure path below.
                if (width > 0 && height > 0) {
                    // Downscale so that the longer side is at most 1280 px
                    float longestSide = Math.max(width, height);
                    // A 4000x3000 image gets scale 0.32 and becomes 1280x960, while 1000x800 is
                    // left unchanged; Math.max(1, ...) keeps a thin side from rounding to 0, so
                    // 5000x2 gives round(0.512) and still ends up 1 px high.
                    if (longestSide > 1280.0F) {
                        float scale = 1280.0F / longestSide;
                        Bitmap scaled = Bitmap.createScaledBitmap(avatar, Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale)), true);
                        if (scaled != null) {
                            avatar = scaled;
                        }
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    // First pass uses JPEG quality 86; a failed compress yields an empty array.
                    if (avatar.compress(format, 86, stream)) {
                        jpegBytes = stream.toByteArray();
                    } else {
                        jpegBytes = new byte[0];
                    }
                    // Re-encode at a lower quality when the result exceeds 2 MB
                    if (jpegBytes.length > 2097152) {
                        // 2097152 is 2 * 1024 * 1024; the second pass encodes the same bitmap,
                        // scaled or not, at quality 72, and its result is kept even if it is still
                        // over the limit.
                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                        if (avatar.compress(format, 72, stream1)) {
                            jpegBytes = stream1.toByteArray();
                        } else {
                            jpegBytes = new byte[0];
                        }
                    }
                } else {
                    jpegBytes = new byte[0];
                }
                PersonalCallback callback = (PersonalCallback) this.options;
                // Empty bytes are reported as an HttpException through notifyFailure and no upload
                // starts.
                if (jpegBytes.length == 0) {
                    String failedToPreparePrefix31 = "Failed to prepare avatar image.";
                    this$02.notifyFailure(callback, new HttpException(failedToPreparePrefix31));
                    return;
                }
                // The success handler comes from the caller through extra; the failure handler of
                // kind 7 routes errors back to notifyFailure with the same PersonalCallback and
                // goes both into the ApiCallback and to sendRequest.
                CallbackHandler success = (CallbackHandler) this.extra;
                ApiClient cosApiClient = ApiClient.INSTANCE;
                ApiTask apiTask = new ApiTask(this$02, jpegBytes, success, callback, 20);
                CallbackHandler failure = new CallbackHandler(this$02, 7, callback);
                cosApiClient.getClass();
                cosApiClient.sendRequest(new ApiCallback(cosApiClient, apiTask, failure, 1), failure);
                return;
            case 3:
                BaseResp response = (BaseResp) this.target;
                int errCode = response.errCode;
                ObjectAdapter callback3 = (ObjectAdapter) this.payload;
                // errCode 0 is logged as pending server confirmation rather than final success; an
                // ObjectAdapter built from the order number, the options map and the request
                // context goes to the callback on the UI thread through a UiTaskRunnable of kind
                // 1.
                if (errCode == 0) {
                    PayRequest payRequest = (PayRequest) this.extra;
                    ObjectAdapter pendingPayment = new ObjectAdapter(payRequest.outTradeNo, (LinkedHashMap) this.options, payRequest.context);
                    callback3.getClass();
                    b10 = new StringBuilder("WeChat Pay callback pending server confirmation: outTradeNo=");
                    b10.append(payRequest.outTradeNo).append(", payload=").append(this.options);
                    String transactionIdPrefix = ", context=";
                    b10.append(transactionIdPrefix).append(payRequest.context);
                    // The payment callback's target must be the ProductPurchaseActivity, whose UI
                    // thread runs the result.
                    Activity this$1 = (ProductPurchaseActivity) callback3.target;
                    this$1.getClass();
                    ProductPurchaseActivity.logEvent("WECHAT_CALLBACK_PENDING", b10.toString());
                    i10 = new UiTaskRunnable(callback3, 1, pendingPayment);
                    this$1.runOnUiThread(i10);
                    return;
                }
                // -2 is reported with an empty message and true; any other code passes the trimmed
                // errStr with false.
                if (errCode == -2) {
                    callback3.onWeChatPayFailed("", true);
                    return;
                } else {
                    callback3.onWeChatPayFailed(WeChatPayHandler.toTrimmedString(response.errStr), false);
                    return;
                }
            case 4:
                FeedbackActivity this0 = (FeedbackActivity) this.target;
                int textVal10 = FeedbackActivity.INITIAL_STATE;
                this0.getClass();
                ArrayList uploadedImages = new ArrayList();
                // Starts the upload chain at index 0 with an empty result list, passing extra and
                // then options as the two string arguments.
                this0.uploadNextAttachment((ArrayList) this.payload, 0, uploadedImages, (String) this.extra, (String) this.options);
                return;
            default:
                // Extra holds the bitmap to save, payload the key passed to avatarCacheFile, and
                // options the completion run at the end.
                Bitmap avatarWithBorder = (Bitmap) extra;
                int avatarSizePx = PersonalActivity.DEFAULT_STATE;
                File destinationFile = ((PersonalActivity) this.target).avatarCacheFile((String) this.payload);
                File parentDirectory = destinationFile.getParentFile();
                PersonalRunnable completion = (PersonalRunnable) options;
                // A missing parent directory is created; if mkdirs fails, the completion runs and
                // nothing is written.
                if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    completion.run();
                    return;
                }
                // The completion runs in finally whether the write succeeds or throws an
                // IOException, which is caught; try-with-resources closes the stream first.
                try {
                    try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                        avatarWithBorder.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    completion.run();
                }
        }
    }

    /**
     * The third argument goes to options and the fourth to extra; kind 1 expects (tokenManager,
     * token, expiresAt, exception) in that order.
     */
    public PaymentTask(Object target, Object payload, Object extra1, Object extra2, int i) {
        this.kind = i;
        this.target = target;
        this.payload = payload;
        this.options = extra1;
        this.extra = extra2;
    }
}
