package app.wxpay;

import java.util.LinkedHashMap;

/**
 * The WeChat Pay order the server returns: the fields the SDK's PayReq takes, the server's sign
 * type, the trade number, the raw values and the purchase context.
 */
public final class PayRequest {
    public final String appId;
    public final String partnerId;
    public final String prepayId;
    public final String nonceStr;
    public final String timeStamp;
    public final String sign;
    public final String signType;
    public final String outTradeNo;
    public final LinkedHashMap params;
    public final LinkedHashMap context;

    public PayRequest(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, String signType, String outTradeNo, LinkedHashMap params, LinkedHashMap context) {
        this.appId = appId;
        this.partnerId = partnerId;
        this.prepayId = prepayId;
        this.nonceStr = nonceStr;
        this.timeStamp = timeStamp;
        this.sign = sign;
        this.signType = signType;
        this.outTradeNo = outTradeNo;
        this.params = params;
        this.context = context;
    }

    /**
     * The SDK needs every field of PayReq to start the payment.
     */
    public final boolean isValid() {
        String[] required = {appId, partnerId, prepayId, nonceStr, timeStamp, sign};
        for (String value : required) {
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
