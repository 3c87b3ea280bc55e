/*
 * Singleton bridge to the WeChat Open SDK for payment results. ensureRegistered creates and
 * registers the SDK API object for an app id. dispatchIntent, called with the payment entry
 * activity, hands that activity's intent to the SDK with this object as the event handler. onResp
 * takes the stored pending request and callback, clears them, and posts a PaymentTask with the
 * response fields to the main thread. Static helpers normalize values, find pay parameters in
 * nested JSON or maps, and compute MD5 hex digests.
 */
package app.wxpay;

import app.compat.ObjectAdapter;
import app.logview.LogOverlay;
import app.payment.PaymentTask;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dalvetro.VoxiGo.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class WeChatPayHandler implements IWXAPIEventHandler {
    public static final WeChatPayHandler INSTANCE = new WeChatPayHandler();
    /**
     * Bound to the main looper, so PaymentTask runs on the UI thread whichever thread onResp is
     * called on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public IWXAPI api;
    public String appId = "";
    public PayRequest pendingRequest;
    public ObjectAdapter pendingCallback;

    public static void logInfo(String str, String str2) {
        LogOverlay.INSTANCE.logPay("WECHAT_".concat(str), str2);
    }

    public static void logError(String str, String str2) {
        LogOverlay.INSTANCE.logPay("WECHAT_".concat(str), str2);
    }

    public final void dispatchIntent(WXPayEntryActivity act, Intent intent) {
        PayRequest request = this.pendingRequest;
        String aid;
        // The pending request's app id wins; without one, the fixed default id is trimmed and
        // used, and an empty result skips handling.
        if (request != null && !request.appId.isEmpty()) {
            aid = request.appId;
        } else {
            aid = toTrimmedString("YOUR_WECHAT_APP_ID");
        }
        if (aid.isEmpty()) {
            logError("HANDLE_SKIP", "handleIntent skipped: appId is empty");
            return;
        }
        if (ensureRegistered(act.getApplicationContext(), aid)) {
            IWXAPI wxApi = api;
            if (wxApi != null) {
                try {
                    // handleIntent reports the parsed request or response back through onReq or
                    // onResp of this object; any exception is logged and not rethrown.
                    boolean handled = wxApi.handleIntent(intent, this);
                    logInfo("HANDLE_RESULT", "handleIntent result=" + handled + ", hasIntent=" + (intent != null));
                    return;
                } catch (Exception e) {
                    logError("HANDLE_FAIL", "handleIntent failed: " + e.getMessage());
                    return;
                }
            }
        }
        logError("HANDLE_SKIP", "handleIntent skipped: WeChat SDK register failed");
    }

    /**
     * A new API object is created and registered only when the trimmed app id differs from the
     * last one. Repeat calls with the same id after a successful registration return true without
     * registering again.
     */
    public final boolean ensureRegistered(Context ctx, String raw) {
        String appId = toTrimmedString(raw);
        if (appId.isEmpty()) {
            return false;
        }
        if (api != null && appId.equals(this.appId)) {
            return true;
        }
        api = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), appId, false);
        // appId is updated even if registration then fails, but api is reset to null, so the next
        // call with the same id registers again instead of returning true.
        this.appId = appId;
        boolean ok = api.registerApp(appId);
        if (ok) {
            logInfo("REGISTER", "WeChat SDK registered");
        } else {
            logError("REGISTER_FAIL", "WeChat SDK registerApp returned false");
            api = null;
        }
        return ok;
    }

    @Override
    public final void onReq(BaseReq baseReq) {
        logInfo("ON_REQ", "onReq: type=" + (baseReq != null ? baseReq.getType() : -1));
    }

    @Override
    public final void onResp(BaseResp v) {
        // A null response, or one whose type is not 5, is logged and ignored, and the pending
        // request and callback stay in place.
        if (!(v != null && v.getType() == 5)) {
            logInfo("ON_RESP_SKIP", "onResp ignored: resp=" + v);
            return;
        }
        PayRequest req = pendingRequest;
        ObjectAdapter cb = pendingCallback;
        // Both are cleared before the null check, so a second response, or one arriving when
        // either is missing, is dropped and never reaches a callback.
        pendingRequest = null;
        pendingCallback = null;
        if (cb == null || req == null) {
            logError("ON_RESP_DROP", "onResp dropped: callback or request missing, errCode=" + v.errCode + ", errStr=" + toTrimmedString(v.errStr));
            return;
        }
        // LinkedHashMap keeps the four fields in insertion order; strings pass through
        // toTrimmedString, so null or "null" arrive as empty strings.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("errCode", v.errCode);
        map.put("errStr", toTrimmedString(v.errStr));
        map.put("transaction", toTrimmedString(v.transaction));
        map.put("openId", toTrimmedString(v.openId));
        logInfo("ON_RESP", "onResp: request=" + req + ", errCode=" + v.errCode + ", errStr=" + toTrimmedString(v.errStr));
        mainHandler.post(new PaymentTask(v, cb, req, map));
    }

    /**
     * null, JSONObject.NULL and text that trims to "null" in any case all become an empty string;
     * for example, " NULL " gives "" and " abc " gives "abc".
     */
    public static String toTrimmedString(Object obj) {
        String trimmed;
        if (obj == null || obj == JSONObject.NULL) {
            return "";
        }
        trimmed = String.valueOf(obj).trim();
        if (trimmed.equalsIgnoreCase("null")) {
            trimmed = "";
        }
        return trimmed;
    }

    /**
     * Non-strings are returned as they are. A string is trimmed and parsed with JSONTokener, so
     * {"k":1} becomes a JSONObject and 42 an Integer; if parsing throws, the trimmed string is
     * returned.
     */
    public static Object parseJsonValue(Object obj) {
        if (!(obj instanceof String)) {
            return obj;
        }
        String trimmed = toTrimmedString(obj);
        Object nextValue = trimmed;
        if (trimmed.isEmpty()) {
            return "";
        }
        try {
            nextValue = new JSONTokener(trimmed).nextValue();
        } catch (JSONException e) {
            // not JSON: the plain string is kept
        }
        return nextValue;
    }

    public static Object getValue(Object obj, String str) {
        if (obj instanceof JSONObject) {
            return ((JSONObject) obj).opt(str);
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(str);
        }
        return null;
    }

    /**
     * Builds the search order for findFirstValue: the parsed value itself, then each wrapper key
     * found at top level, then each one found inside data. Example: {"data":{"pay":{…}}} gives
     * [top, top.data, top.data.pay]; a non-container input gives an empty list.
     */
    public static ArrayList<Object> collectPayParams(Object obj) {
        Object parsed = parseJsonValue(obj);
        ArrayList<Object> result = new ArrayList<>();

        if (parsed instanceof JSONObject || parsed instanceof Map) {
            result.add(parsed);
        }

        // primary wrappers
        String[] keys = {
                "data", "order", "payment", "pay",
                "wechat", "wechat_pay", "wechatPay", "wxpay",
                "wx_pay", "benefit_info", "benefit",
                "pay_params", "payParams", "payment_params"
        };

        for (String key : keys) {
            Object val = getValue(parsed, key);
            if (val instanceof JSONObject || val instanceof Map) {
                result.add(val);
            }
        }

        // second level: inside data
        Object data = getValue(parsed, "data");
        for (String key : keys) {
            Object val = getValue(data, key);
            if (val instanceof JSONObject || val instanceof Map) {
                result.add(val);
            }
        }

        return result;
    }

    /**
     * Containers are the outer loop, so an earlier container wins over an earlier key: with A
     * holding b and B holding a, keys (a, b) return A's b. Values that trim to empty are skipped,
     * and nothing found gives "".
     */
    public static String findFirstValue(ArrayList<Object> containers, String... keys) {
        for (Object c : containers) {
            for (String k : keys) {
                String v = toTrimmedString(getValue(c, k));
                if (!v.isEmpty()) {
                    return v;
                }
            }
        }
        return "";
    }

    public static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(data);

        // Each byte is masked to 0–255 and printed as two lowercase hex digits with Locale.US, so
        // MD5's 16 bytes always give 32 characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

}
