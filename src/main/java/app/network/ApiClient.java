/*
 * Sends the app's backend requests and digs values out of loosely shaped JSON and map data. Plain
 * posts (postJson, loginDevice, fetchText) hand a task with a wrapped error callback to a cached
 * thread pool, while token-backed calls go through sendRequest, which first makes sure
 * TokenManager holds a session and any tokens found in the account profile, then queues the work
 * on TokenManager's own queue. Early failures reach callers through postError, which posts to a
 * main-Looper Handler, so callbacks run on the UI thread. The find helpers search nested
 * JSONObject, JSONArray, Map and Iterable values for the first of several alternative key names,
 * and saveAuthTokens uses them to read tokens and expiry. Device headers depend on the saved
 * start-up consent choices, and requests that need them fail with code -1001 when no device ID can
 * be built.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.compat.LogFormatter;
import app.logview.LogOverlay;
import app.payment.UiTaskRunnable;
import app.records.ResultHandler;
import text.StringUtils;
import app.util.UserProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Bound to the main Looper, so anything posted through postError or postResult runs on the UI
     * thread, whichever thread made the request.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool: a new thread is made when none is idle, so concurrent posts and downloads run
     * in parallel with no fixed limit.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(0));
    /**
     * Volatile so a context found by getContext on one worker thread is seen by others; it can
     * start as null when no Application exists yet, and getContext retries the lookup.
     */
    public volatile Context appContext = findApplicationContext();
    /**
     * Alternative key names for the same value in differently shaped responses; the generic "url"
     * comes last in both URL lists.
     */
    public static final String[] imageUrlKeys = {"image_url", "imageUrl", "imageURL", "picture_url", "pictureUrl", "pictureURL", "img_url", "imgUrl", "imgURL", "image", "picture", "img", "url"};
    public static final String[] audioUrlKeys = {"audio_url", "audioUrl", "audioURL", "voice_url", "voiceUrl", "voiceURL", "speech_url", "speechUrl", "speechURL", "tts_url", "ttsUrl", "ttsURL", "audio", "voice", "speech", "url"};
    public static final String[] textKeys = {"translated_text", "translatedText", "translation", "text"};

    /**
     * Eager singleton: building it runs initSession, so TokenManager gets a session as soon as
     * this class is first used.
     */
    public static final ApiClient INSTANCE = new ApiClient();

    public ApiClient() {
        initSession();
    }

    /**
     * Check, build, then install: the first read under the lock returns early in the common case,
     * and the second check makes a concurrent caller that lost the race drop its own
     * ResultHandler, so TokenManager keeps exactly one session.
     */
    public final void initSession() {
        TokenManager tm = TokenManager.INSTANCE;
        ResultHandler s;
        synchronized (tm.lock) { s = tm.session; }
        if (s != null) return;
        // Built without holding tm.lock, so the constructor never runs inside the critical
        // section.
        ResultHandler session = new ResultHandler(8, this);
        synchronized (tm.lock) { if (tm.session == null) tm.session = session; }
    }

    /** 从账户资料中提取 access token / refresh token，仅在本地尚未保存时写入 TokenManager。 */
    public static void saveAuthTokens() {
        // The account is reloaded before every read, so tokens written to the profile since the
        // last request are seen here.
        AccountManager accounts = AccountManager.instance;
        accounts.loadAccount();
        UserProfile profile = accounts.profile;
        if (profile == null) {
            return;
        }
        TokenManager tm = TokenManager.INSTANCE;
        // The cast requires profile.extra to be null or a LinkedHashMap; null or an empty map
        // leaves all three values empty or null.
        Map<?, ?> data = (LinkedHashMap<?, ?>) profile.extra;
        String accessToken;
        if (data != null && !data.isEmpty()) {
            // A nested token_info or auth_info object is preferred; without one the whole profile
            // map is searched instead.
            Object tokenInfo = findObject(data, new String[]{"token_info", "tokenInfo", "auth_info", "authInfo"});
            if (tokenInfo == null) {
                tokenInfo = data;
            }
            accessToken = findString(tokenInfo, new String[]{"access_token", "accessToken", "token", "jwt", "id_token"});
            // If the nested object lacks the token, the whole map is searched as well; the
            // identity check skips this when tokenInfo already is the whole map, so the same
            // search is not repeated.
            if (accessToken.isEmpty() && tokenInfo != data) {
                accessToken = findString(data, new String[]{"access_token", "accessToken", "token", "jwt", "id_token"});
            }
        } else {
            accessToken = "";
        }
        Map<?, ?> refreshData = (LinkedHashMap<?, ?>) profile.extra;
        String refreshToken;
        if (refreshData != null && !refreshData.isEmpty()) {
            Object tokenInfo = findObject(refreshData, new String[]{"token_info", "tokenInfo", "auth_info", "authInfo"});
            if (tokenInfo == null) {
                tokenInfo = refreshData;
            }
            refreshToken = findString(tokenInfo, new String[]{"refresh_token", "refreshToken"});
            if (refreshToken.isEmpty() && tokenInfo != refreshData) {
                refreshToken = findString(refreshData, new String[]{"refresh_token", "refreshToken"});
            }
        } else {
            refreshToken = "";
        }
        Map<?, ?> expiryData = (LinkedHashMap<?, ?>) profile.extra;
        Date storedExpiry = null;
        Date expiry;
        if (expiryData != null && !expiryData.isEmpty()) {
            // An absolute expiry timestamp in milliseconds wins over a relative lifetime; zero or
            // a negative number counts as absent, because findLong only returns positive values.
            Long expiryAt = findLong(expiryData,
                    new String[]{"access_token_expiry_at", "accessTokenExpiryAt", "token_expiry_at", "tokenExpiryAt"});
            if (expiryAt != null && expiryAt > 0L) {
                expiry = new Date(expiryAt);
            } else {
                // 没有绝对过期时间时，用 expires_in（秒）加上签发时间推算
                Long expiresIn = findLong(expiryData, new String[]{"expires_in", "expiresIn", "expire_in", "expireIn"});
                Date issuedAt = profile.getLastLoginAt();
                if (expiresIn != null && expiresIn > 0L && issuedAt != null) {
                    // expires_in is in seconds: with expires_in 3600 and a last login at 1,000,000
                    // ms, expiry is 3,600,000 + 1,000,000 = 4,600,000 ms. Without a login time, no
                    // expiry is derived.
                    expiry = new Date(expiresIn * 1000L + issuedAt.getTime());
                } else {
                    expiry = null;
                }
            }
        } else {
            expiry = null;
        }
        String storedAccessToken;
        synchronized (tm.lock) {
            storedAccessToken = tm.accessToken;
        }
        // asTrimmedString turns a null stored token into "", so the empty checks below cover both
        // null and blank.
        String currentAccessToken = asTrimmedString(storedAccessToken);
        synchronized (tm.lock) {
            // The stored Date is copied while the lock is held, so later changes to TokenManager's
            // field do not affect this snapshot.
            if (tm.expiresAt != null) {
                storedExpiry = new Date(tm.expiresAt.getTime());
            }
        }
        String storedRefreshToken;
        synchronized (tm.lock) {
            storedRefreshToken = tm.refreshToken;
        }
        String currentRefreshToken = asTrimmedString(storedRefreshToken);
        // && binds tighter than ||: the profile token is written when nothing is stored, or when
        // the same token is stored without an expiry, which fills in the expiry. A different
        // stored token is left untouched. Example: stored "A" with no expiry and profile "A" gives
        // setToken("A", expiry); stored "B" and profile "A" writes nothing.
        if (!accessToken.isEmpty() && (currentAccessToken.isEmpty() || currentAccessToken.equals(accessToken) && storedExpiry == null)) {
            tm.setToken(accessToken, expiry);
        }
        // A refresh token is only written when none is stored; an existing one is not replaced by
        // the profile's.
        if (!refreshToken.isEmpty() && currentRefreshToken.isEmpty()) {
            tm.setRefreshToken(refreshToken);
        }
    }

    /**
     * Returns at once; ErrorForwarder2 wraps the caller's error callback, and the task runs on the
     * cached pool. The two 30_000 values compare with the 3_000 values that loginDevice passes.
     */
    public final void postJson(String url, Map<String, Object> body, LinkedHashMap<String, String> deviceHeaders, SuccessCallback success, ErrorCallback2 error) {
        ErrorForwarder2 cb = new ErrorForwarder2(this, error, 2);
        HttpPostTask task = new HttpPostTask(this, url, body, 30_000, 30_000, deviceHeaders, success, cb);
        executor.execute(task);
    }

    /**
     * Order matters: the session must exist and profile tokens must be copied into TokenManager
     * before the queued callback runs, since TokenAuthCallback is handed the supplier and error
     * callback to run with that state.
     */
    public final void sendRequest(MapCallback supplier, ErrorCallback2 error) {
        initSession();
        saveAuthTokens();
        TokenManager tm = TokenManager.INSTANCE;
        TokenAuthCallback cb = new TokenAuthCallback(this, error, supplier);
        UiTaskRunnable task = new UiTaskRunnable(tm, 22, cb);
        // Runs on TokenManager's queue rather than this class's executor.
        tm.queue.execute(task);
    }

    /**
     * No query parameters are passed, only the URL, the user message and the wrapped callbacks.
     */
    public final void fetchText(String url, String userMessage, StringCallback2 success, ErrorCallback2 error) {
        Map<String, Object> params = Collections.emptyMap();
        ErrorForwarder2 cb = new ErrorForwarder2(this, error, 0);
        DownloadTask task = new DownloadTask(this, url, params, cb, userMessage, success);
        executor.execute(task);
    }

    /**
     * Returns null rather than an empty map when no device ID can be produced, and every caller
     * checks for both. An ID exists only once privacy was accepted and the device-ID choice was
     * saved.
     */
    public final LinkedHashMap<String, String> buildDeviceHeaders() {
        Context ctx = getContext();
        String deviceId = "";
        if (ctx != null) {
            // Mode 0 is Context.MODE_PRIVATE. Two separate keys keep the consented ID and the
            // random ID apart, so changing the choice switches which stored ID is sent.
            SharedPreferences prefs = ctx.getSharedPreferences("voxigo_network_manager_device", 0);
            boolean privacyAccepted = ctx.getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0).getBoolean("privacy_accepted_v1", false);
            if (privacyAccepted && ctx.getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0).contains("device_id_allowed_v1")) {
                // Device ID declined: a random UUID is made once, stored under random_device_uuid
                // and reused on later calls.
                if (!ctx.getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0).getBoolean("device_id_allowed_v1", false)) {
                    deviceId = asTrimmedString(prefs.getString("random_device_uuid", ""));
                    if (deviceId.isEmpty()) {
                        deviceId = UUID.randomUUID().toString();
                        prefs.edit().putString("random_device_uuid", deviceId).apply();
                    }
                } else {
                    // Device ID allowed: the stored device_uuid is reused; on first use it comes
                    // from the system android_id setting, or a random UUID when that is blank or
                    // the lookup fails.
                    deviceId = asTrimmedString(prefs.getString("device_uuid", ""));
                    if (deviceId.isEmpty()) {
                        try {
                            String localDeviceId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
                            deviceId = asTrimmedString(localDeviceId);
                        } catch (Exception ignored) {
                            deviceId = "";
                        }
                        if (deviceId.isEmpty()) {
                            deviceId = UUID.randomUUID().toString();
                        }
                        // Stored whichever source was used, so later calls send the same ID
                        // without reading settings again.
                        prefs.edit().putString("device_uuid", deviceId).apply();
                    }
                }
            }
        }
        if (deviceId.isEmpty()) {
            return null;
        }
        Context ctxForLang = getContext();
        String clientLang;
        if (ctxForLang == null) {
            // Without a context the JVM default locale is used; see currentLanguageTag.
            clientLang = currentLanguageTag();
        } else {
            LanguageManager lang = new LanguageManager(ctxForLang);
            clientLang = lang.resolveSystemLanguage();
        }
        // An empty language from either source falls back to zh-CN.
        if (clientLang.isEmpty()) {
            clientLang = "zh-CN";
        }
        // Brand falls back to manufacturer, then to the literal "Android", so the header is not
        // blank.
        String deviceBrand = asTrimmedString(Build.BRAND);
        if (deviceBrand.isEmpty()) {
            deviceBrand = asTrimmedString(Build.MANUFACTURER);
            if (deviceBrand.isEmpty()) {
                deviceBrand = "Android";
            }
        }
        if (deviceBrand.isEmpty()) {
            deviceBrand = "Android";
        }
        // LinkedHashMap keeps the headers in this insertion order when applyHeaders sets them.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Device-ID", deviceId);
        headers.put("X-Client-Lang", clientLang);
        headers.put("X-Device-Brand", deviceBrand);
        return headers;
    }

    /**
     * Looks the context up again on each call while it is null; once found, it is cached.
     */
    public final Context getContext() {
        if (appContext != null) {
            return appContext;
        }
        appContext = findApplicationContext();
        return appContext;
    }

    /**
     * Reaches the current Application through reflection on android.app.ActivityThread, which is
     * not part of the public SDK. Any failure, or no Application yet, returns null instead of
     * throwing.
     */
    public static Context findApplicationContext() {
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method method = clazz.getDeclaredMethod("currentApplication");
            Object result = method.invoke(null);
            if (result instanceof Context) {
                return ((Context) result).getApplicationContext();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Keys are copied as they are; each value goes through toJsonValue, which calls back here for
     * nested maps, so whole map trees convert recursively.
     */
    public static JSONObject mapToJson(Map<String, Object> params) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            json.put(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    /**
     * Checks run in this order: Java null becomes JSONObject.NULL, JSON types and NULL pass
     * through, a Map becomes a JSONObject, an Iterable becomes a JSONArray. Example: a list [1,
     * null] becomes the JSONArray [1,null].
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value == JSONObject.NULL) {
            return value;
        }
        // The unchecked cast assumes String keys; mapToJson passes each key straight to put.
        if (value instanceof Map) {
            //noinspection unchecked
            return mapToJson((Map<String, Object>) value);
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            // The cast requires an array of objects; each element converts recursively like an
            // Iterable's items.
            Object[] values = (Object[]) value;
            for (Object item : values) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Anything left, such as strings, numbers and booleans, goes to JSONObject.wrap.
        return JSONObject.wrap(value);
    }

    /**
     * A null map is a no-op; setRequestProperty replaces any value already set under the same
     * header name.
     */
    public static void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Always has a non-empty message part: an IOException with a null message gives "IOException:
     * IOException"; with message " timeout " it gives "IOException: timeout".
     */
    public static String describeError(Exception e) {
        String message = asTrimmedString(e.getMessage());
        if (message.isEmpty()) {
            message = e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Null or empty params return the base URL unchanged; a MalformedURLException from that path
     * propagates directly and is still an IOException.
     */
    public static URL buildUrl(Map<String, Object> params, String baseUrl) throws IOException {
        if (params == null || params.isEmpty()) {
            return new URL(baseUrl);
        }
        StringBuilder builder = new StringBuilder(baseUrl);
        // Appends with & when the base already has a query, so ".../path?a=1" plus {b: "x y"}
        // becomes ".../path?a=1&b=x+y"; URLEncoder writes spaces as +.
        builder.append(baseUrl.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));
            builder.append('=');
            // A null value is sent as an empty string, giving "key=".
            builder.append(URLEncoder.encode(asString(entry.getValue()), StandardCharsets.UTF_8.name()));
            first = false;
        }
        try {
            return new URL(builder.toString());
        } catch (MalformedURLException e) {
            // The failure is wrapped so the message carries the base URL while the original
            // exception stays as the cause.
            throw new IOException("Invalid URL: " + baseUrl, e);
        }
    }

    /**
     * Null becomes "", and any other object its String.valueOf form.
     */
    private static String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return String.valueOf(value);
    }

    /**
     * Only String values count: numbers, booleans, JSON containers and null all give "", so a
     * numeric token is treated as missing by every caller.
     */
    public static String asTrimmedString(Object value) {
        if (!(value instanceof String)) {
            return "";
        }
        return ((String) value).trim();
    }

    /**
     * Does not throw: a conversion failure falls back to String.valueOf. Example: {"a": 1} gives
     * {"a":1}, and null gives the text null.
     */
    public static String toJsonString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        try {
            Object json = toJsonValue(value);
            if (json == JSONObject.NULL) {
                return "null";
            }
            if (json instanceof JSONObject || json instanceof JSONArray) {
                return json.toString();
            }
            return String.valueOf(json);
        } catch (JSONException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Builds a language-country tag from the default locale. Examples: no language gives en-US; zh
     * with script Hant or country HK gives zh-TW; ja with no country gives ja-JP; fr with no
     * country has no table entry and gives fr-US; fr-CA stays fr-CA.
     */
    public static String currentLanguageTag() {
        Locale locale = Locale.getDefault();
        String language = asTrimmedString(locale.getLanguage()).toLowerCase(Locale.US);
        String country = asTrimmedString(locale.getCountry()).toUpperCase(Locale.US);
        String script = asTrimmedString(locale.getScript());
        if (language.isEmpty()) {
            return "en-US";
        }
        if ("zh".equals(language)) {
            String normalizedCountry = country.toLowerCase(Locale.US);
            String normalizedScript = script.toLowerCase(Locale.US);
            // Script and country are compared in lower case, so Hans and hans both match;
            // Simplified markers are tested before Traditional ones.
            if ("hans".equals(normalizedScript) || "cn".equals(normalizedCountry) || "sg".equals(normalizedCountry)) {
                return "zh-CN";
            }
            if ("hant".equals(normalizedScript) || "tw".equals(normalizedCountry) || "hk".equals(normalizedCountry) || "mo".equals(normalizedCountry)) {
                return "zh-TW";
            }
        }
        // Only consulted when the locale has no country; a zh locale with neither script nor
        // country lands here and gets CN.
        if (country.isEmpty()) {
            HashMap<String, String> defaultLocaleMap = new HashMap<>();
            defaultLocaleMap.put("en", "US");
            defaultLocaleMap.put("ja", "JP");
            defaultLocaleMap.put("ko", "KR");
            defaultLocaleMap.put("ru", "RU");
            defaultLocaleMap.put("vi", "VN");
            defaultLocaleMap.put("hi", "IN");
            defaultLocaleMap.put("es", "ES");
            defaultLocaleMap.put("it", "IT");
            defaultLocaleMap.put("zh", "CN");
            country = defaultLocaleMap.get(language);
        }
        // A null result from the table or an empty country falls back to US.
        return StringUtils.concat(language, "-", country != null && !country.isEmpty() ? country : "US");
    }

    /** 在 JSONObject / JSONArray / Map / Iterable 中递归查找第一个以给定 key 命名的对象值。 */
    public static Object findObject(Object value, String[] keys) {
        // Keys are tried at the current level before any recursion, so a shallow match beats a
        // deeper one; only JSONObject values count as matches, so a key holding a string is
        // skipped.
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : keys) {
                Object candidate = json.opt(key);
                if (candidate instanceof JSONObject) {
                    return candidate;
                }
            }
            // Children are then searched depth-first; a JSONObject's key order is not guaranteed,
            // so with several nested matches which one wins follows iteration order.
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object found = findObject(json.opt(names.optString(i)), keys);
                    if (found instanceof JSONObject || found instanceof Map) {
                        return found;
                    }
                }
            }
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object found = findObject(array.opt(i), keys);
                if (found instanceof JSONObject || found instanceof Map) {
                    return found;
                }
            }
            return null;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (String key : keys) {
                Object candidate = map.get(key);
                if (candidate instanceof Map) {
                    return candidate;
                }
            }
            // Map children are searched in the map's iteration order, which for the LinkedHashMap
            // profile data is insertion order.
            for (Object item : map.values()) {
                Object found = findObject(item, keys);
                if (found instanceof JSONObject || found instanceof Map) {
                    return found;
                }
            }
            return null;
        }
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                Object found = findObject(item, keys);
                if (found instanceof JSONObject || found instanceof Map) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 递归查找第一个以给定 key 命名的非空字符串（已去除首尾空白），找不到返回空串。 */
    public static String findString(Object value, String[] keys) {
        // Same search order as findObject, but a blank or non-String value under a wanted key is
        // skipped and the search continues, so {"token": "  ", "x": {"token": "abc"}} returns
        // "abc".
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : keys) {
                // opt returns null for a missing key, which asTrimmedString maps to "".
                String candidate = asTrimmedString(json.opt(key));
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String found = findString(json.opt(names.optString(i)), keys);
                    if (!found.isEmpty()) {
                        return found;
                    }
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String found = findString(array.opt(i), keys);
                if (!found.isEmpty()) {
                    return found;
                }
            }
            return "";
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (String key : keys) {
                String candidate = asTrimmedString(map.get(key));
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }
            for (Object item : map.values()) {
                String found = findString(item, keys);
                if (!found.isEmpty()) {
                    return found;
                }
            }
            return "";
        }
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                String found = findString(item, keys);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return "";
    }

    /** 递归查找第一个以给定 key 命名的正整数值；非容器值本身按正整数解析。 */
    public static Long findLong(Object value, String[] keys) {
        // Unlike the other finders, a match may be a Number or a numeric String, and only positive
        // values count: {"expires_in": "3600"} gives 3600, while {"expires_in": 0} keeps
        // searching.
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : keys) {
                Long candidate = parsePositiveLong(json.opt(key));
                if (candidate != null) {
                    return candidate;
                }
            }
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    // Children go through findNestedLong, so {"id": 7} searched for expires_in
                    // gives null rather than 7.
                    Long found = findNestedLong(json.opt(names.optString(i)), keys);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Long found = findNestedLong(array.opt(i), keys);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (String key : keys) {
                Long candidate = parsePositiveLong(map.get(key));
                if (candidate != null) {
                    return candidate;
                }
            }
            for (Object item : map.values()) {
                Long found = findNestedLong(item, keys);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                Long found = findNestedLong(item, keys);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for a non-container top value, so findLong("42", keys) gives 42, or after an
        // Iterable with no match, where it gives null.
        return parsePositiveLong(value);
    }

    /**
     * Guards findLong's final fallback so that it only applies to the top-level value passed in.
     */
    private static Long findNestedLong(Object item, String[] keys) {
        // Only containers are searched further; a bare value under an unrelated key is not a match.
        if (item instanceof JSONObject || item instanceof JSONArray || item instanceof Map || item instanceof Iterable) {
            return findLong(item, keys);
        }
        return null;
    }

    /**
     * Writes the same detail to both the BLE and the network log; the endpoint in the text is
     * fixed, and params are rendered as JSON.
     */
    public static void logMacBindFailure(String stage, LinkedHashMap<String, Object> params, Exception e) {
        String detail = LogFormatter.newBuilder("stage=", stage, ", url=https://backend.example/api/v1/macaddr_bind, params=")
                .append(toJsonString(params)).append(", error=").append(describeError(e)).toString();
        LogOverlay overlay = LogOverlay.INSTANCE;
        overlay.logBle("MAC_BIND_FAIL", detail);
        overlay.logNet("MAC_BIND_FAIL", detail);
    }

    /**
     * Unlike the bind logger, this one writes only to the BLE log.
     */
    public static void logMacUnbindFailure(String stage, LinkedHashMap<String, Object> params, Exception e) {
        String detail = LogFormatter.newBuilder("stage=", stage, ", url=https://backend.example/api/v1/macaddr_unbind, params=")
                .append(toJsonString(params)).append(", error=").append(describeError(e)).toString();
        LogOverlay.INSTANCE.logBle("MAC_UNBIND_FAIL", detail);
    }

    public static Object valueForKey(Object container, String key) {
        if (container instanceof JSONObject) {
            JSONObject json = (JSONObject) container;
            // The has check separates a missing key (null) from a key holding JSON null, which
            // returns JSONObject.NULL.
            return json.has(key) ? json.opt(key) : null;
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).get(key);
        }
        return null;
    }

    /** 将数字或数字字符串解析为正的 long，非正数或无法解析时返回 null。 */
    public static Long parsePositiveLong(Object value) {
        // longValue truncates: 2.9 gives 2, and 0.5 gives 0, which is rejected as non-positive,
        // returning null.
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            return number > 0L ? Long.valueOf(number) : null;
        }
        Long result = null;
        // Strings are trimmed first, so " 42 " gives 42; "12.5" or text fails to parse and yields
        // null. Other types give null.
        if (value instanceof String) {
            try {
                long parsed = Long.parseLong(((String) value).trim());
                if (parsed > 0L) {
                    result = parsed;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * A null stream yields an empty array rather than an exception.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        if (input == null) {
            return new byte[0];
        }
        // try-with-resources closes the buffered wrapper, which also closes the given stream, so
        // callers must not use it afterwards.
        try (BufferedInputStream bufferedInput = new BufferedInputStream(input);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = bufferedInput.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** queryBenefitQuota：/api/v1/benefit_quota_list，params: mac_addr_connecting。 */
    public final void queryBenefitQuota(String mac, SuccessCallback success, ErrorCallback2 error) {
        // A null or blank MAC is not rejected; it is sent as an empty mac_addr_connecting.
        String macConnecting = asTrimmedString(mac);
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("mac_addr_connecting", macConnecting);
        String benefitQuotaUrl = "https://backend.example/api/v1/benefit_quota_list";
        LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_REQ", "queryBenefitQuotaList request: url=" + benefitQuotaUrl + ", params=" + toJsonString(params));
        // The request is logged before sending; both wrappers get the params, and success and
        // failure are delivered through them.
        MapCallback wrappedSuccess = new ResultForwarder(this, params, success, error, 2);
        ErrorCallback2 wrappedError = new QuotaRequestCallback(this, params, error, 5);
        sendRequest(wrappedSuccess, wrappedError);
    }

    /** fetchAllBenefits：入参 {}。 */
    public final void fetchAllBenefits(SuccessCallback success, ErrorCallback2 error) {
        // Sends an empty parameter map; the request still goes through sendRequest, so session and
        // token syncing run first.
        Map<String, Object> params = Collections.emptyMap();
        toJsonString(params);
        MapCallback wrappedSuccess = new ApiTask(this, params, success, error, 5);
        ErrorCallback2 wrappedError = new WeChatPayFailureCallback(this, params, error, 0);
        sendRequest(wrappedSuccess, wrappedError);
    }

    /** 获取图片：/api/v1/word_image，入参 word、language */
    public final void requestWordImage(String word, String language, SuccessCallback success, ErrorCallback2 error) {
        // Checks run word, then language, then device headers; the first failure is posted to the
        // main thread and nothing is sent.
        String trimmedWord = asTrimmedString(word);
        if (trimmedWord.isEmpty()) {
            postError(error, new StatusException(-1006, "word is required"));
            return;
        }
        String trimmedLanguage = asTrimmedString(language);
        if (trimmedLanguage.isEmpty()) {
            postError(error, new StatusException(-1007, "language is required"));
            return;
        }
        String url = "https://backend.example/api/v1/word_image";
        // Sent without token syncing: postJson attaches the device headers and the call goes
        // straight to the cached pool.
        LinkedHashMap<String, String> deviceHeaders = buildDeviceHeaders();
        if (deviceHeaders == null || deviceHeaders.isEmpty()) {
            postError(error, new StatusException(-1001, "X-Device-ID is required"));
            return;
        }
        // Trimmed values are sent, so " cat " is posted as "cat".
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("word", trimmedWord);
        params.put("language", trimmedLanguage);
        postJson(url, params, deviceHeaders, success, error);
    }

    /** 文本转语音：/api/v1/text_to_speech，入参 text、language */
    public final void textToSpeech(String text, String language, SuccessCallback success, ErrorCallback2 error) {
        // Same flow as requestWordImage with codes -1008 and -1009; device-header failure shares
        // -1001.
        String trimmedText = asTrimmedString(text);
        if (trimmedText.isEmpty()) {
            postError(error, new StatusException(-1008, "text is required"));
            return;
        }
        String trimmedLanguage = asTrimmedString(language);
        if (trimmedLanguage.isEmpty()) {
            postError(error, new StatusException(-1009, "language is required"));
            return;
        }
        String url = "https://backend.example/api/v1/text_to_speech";
        LinkedHashMap<String, String> deviceHeaders = buildDeviceHeaders();
        if (deviceHeaders == null || deviceHeaders.isEmpty()) {
            postError(error, new StatusException(-1001, "X-Device-ID is required"));
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("language", trimmedLanguage);
        params.put("text", trimmedText);
        postJson(url, params, deviceHeaders, success, error);
    }

    /** macaddr_unbind：/api/v1/macaddr_unbind，解绑设备。 */
    public final void unbindMacAddress(String macaddr, String clientCode, String deviceName, SuccessCallback success, ErrorCallback2 error) {
        // Params are built before validation, so the failure log shows exactly what the caller
        // supplied.
        String trimmedMac = asTrimmedString(macaddr);
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("macaddr", trimmedMac);
        // mac_type is always sent as 1 by this method.
        params.put("mac_type", 1);
        String trimmedClientCode = asTrimmedString(clientCode);
        if (!trimmedClientCode.isEmpty()) {
            params.put("client_code", trimmedClientCode);
        }
        String trimmedDeviceName = asTrimmedString(deviceName);
        if (!trimmedDeviceName.isEmpty()) {
            params.put("device_name", trimmedDeviceName);
        }
        // MAC is checked before client code, so a call missing both reports -1023.
        if (trimmedMac.isEmpty()) {
            StatusException exception = new StatusException(-1023, "macaddr is required");
            logMacUnbindFailure("validation", params, exception);
            postError(error, exception);
            return;
        }
        // Although client_code is added only when present, a blank one stops the request here with
        // -1025.
        if (trimmedClientCode.isEmpty()) {
            StatusException exception = new StatusException(-1025, "client_code is required for BLE");
            logMacUnbindFailure("validation", params, exception);
            postError(error, exception);
            return;
        }
        String url = "https://backend.example/api/v1/macaddr_unbind";
        String requestLog = "url=" + url + ", params=" + toJsonString(params);
        LogOverlay.INSTANCE.logBle("MAC_UNBIND_REQ", requestLog);
        MapCallback wrappedSuccess = new ResultForwarder(this, params, success, error, 1);
        ErrorCallback2 wrappedError = new QuotaRequestCallback(this, params, error, 1);
        sendRequest(wrappedSuccess, wrappedError);
    }

    /** reportSceneDuration：params: duration, scene, session_id. */
    public final void reportSceneDuration(int duration, int scene, String sessionId, SuccessCallback success, ErrorCallback2 error) {
        // Math.max clamps negatives to 0, so the <= 0 check rejects zero and negative durations
        // alike with -1013; scene works the same with -1014.
        int safeDuration = Math.max(0, duration);
        if (safeDuration <= 0) {
            postError(error, new StatusException(-1013, "duration is required"));
            return;
        }
        int safeScene = Math.max(0, scene);
        if (safeScene <= 0) {
            postError(error, new StatusException(-1014, "scene is required"));
            return;
        }
        String safeSessionId = asTrimmedString(sessionId);
        if (safeSessionId.isEmpty()) {
            // A blank session ID falls back to the translation socket's current session; if that
            // is also empty the request fails with -1015.
            safeSessionId = TranslationSocketClient.INSTANCE.getSessionId();
        }
        if (safeSessionId.isEmpty()) {
            postError(error, new StatusException(-1015, "session_id is required"));
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("duration", safeDuration);
        params.put("scene", safeScene);
        params.put("session_id", safeSessionId);
        params.toString();
        MapCallback wrappedSuccess = new ResultForwarder(this, params, success, error, 0);
        ErrorCallback2 wrappedError = new QuotaRequestCallback(this, params, error, 0);
        sendRequest(wrappedSuccess, wrappedError);
    }

    /**
     * A sign-in body also names the nation: the saved start-up country, else the system's; a blank
     * one is left out, as in loginDevice.
     */
    public static void prepareParams(LinkedHashMap params) {
        // The saved start-up country wins; with no context or no saved value, the system country
        // code is used, and a blank result adds no nation key.
        Context context = findApplicationContext();
        String saved = context == null ? "" : VoxiUtils.getStartupConsentPrefs(context).getString("startup_country_code", "");
        String nation = asTrimmedString(saved.isEmpty() ? VoxiUtils.getSystemCountryCode() : saved);
        if (!nation.isEmpty()) {
            params.put("nation", nation);
        }
    }

    /** 设备登录：/api/v1/login_device_id，可选入参 nation，请求头带设备信息。 */
    public final void loginDevice(String nation, SuccessCallback success, ErrorCallback2 error) {
        // Not routed through sendRequest, so no session or token syncing happens first; the 3_000
        // values differ from postJson's 30_000.
        String url = "https://backend.example/api/v1/login_device_id";
        LinkedHashMap<String, String> deviceHeaders = buildDeviceHeaders();
        if (deviceHeaders == null || deviceHeaders.isEmpty()) {
            postError(error, new StatusException(-1001, "X-Device-ID is required"));
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        String trimmedNation = asTrimmedString(nation);
        if (!trimmedNation.isEmpty()) {
            params.put("nation", trimmedNation);
        }
        // Nation is optional: a blank value leaves the body empty rather than sending an empty
        // string.
        ErrorForwarder2 cb = new ErrorForwarder2(this, error, 1);
        HttpPostTask task = new HttpPostTask(this, url, params, 3_000, 3_000, deviceHeaders, success, cb);
        executor.execute(task);
    }

    /**
     * A null callback drops the error silently.
     */
    public final void postError(ErrorCallback2 callback, Exception exception) {
        if (callback == null) {
            return;
        }
        // Posted rather than called directly, so even on the main thread the callback runs after
        // the current method returns.
        mainHandler.post(new UiTaskRunnable(callback, 17, exception));
    }

    /**
     * Null callbacks are ignored; the result is delivered on the main thread like errors.
     */
    public final void postResult(SuccessCallback callback, Object result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new UiTaskRunnable(callback, 19, result));
    }

}
