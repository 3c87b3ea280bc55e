/*
 * Turns a server's temporary-credential response, given either as a JSONObject or as a Map, into a
 * LanguageSelection that carries a success flag, a message and an optional UploadCredential. It
 * also builds the URL of an object stored in a COS bucket. The lenient helpers getField,
 * toTrimmedString and toLong turn missing or wrongly typed values into null, "" or 0, so the
 * parsing never fails on the shape of the response. A shared instance holds a main-looper handler,
 * used to deliver failures on the UI thread, and a single-thread executor.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.payment.UiTaskRunnable;
import app.recognition.settings.LanguageSelection;
import text.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses temporary COS upload credentials from a server response and builds COS object URLs.
 */
public final class CosCredentialFetcher {

    /**
     * Process-wide instance, so every caller shares one handler and one worker thread.
     */
    public static final CosCredentialFetcher instance = new CosCredentialFetcher();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor;

    public CosCredentialFetcher() {
        executor = Executors.newSingleThreadExecutor(new UploadThreadFactory());
    }

    /**
     * Any other container type, including null or JSONObject.NULL, yields null, so lookups can be
     * chained through absent levels without null checks.
     */
    public static Object getField(Object container, String key) {
        if (container instanceof JSONObject) {
            return ((JSONObject) container).opt(key);
        }
        if (container instanceof Map<?, ?>) {
            return ((Map<?, ?>) container).get(key);
        }
        return null;
    }

    /**
     * Nulls, JSONObject.NULL, nested objects and arrays all become "", which callers treat as
     * absent.
     */
    public static String toTrimmedString(Object value) {
        if (value instanceof String) {
            return ((String) value).trim();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value).trim();
        }
        return "";
    }

    /**
     * Unparsable text such as "12a", and any non-number, gives 0 rather than an exception.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    /** Parses the credential response; the credential is only filled in when the response reports success. */
    public static LanguageSelection parseCredentialResponse(Object parsed) {
        Object root = parsed;
        if (parsed == null || parsed == JSONObject.NULL) {
            root = null;
        }
        String message = "";
        // The first non-empty value wins, so "message" takes precedence over "msg" when both are
        // present.
        for (String key : new String[]{"message", "msg"}) {
            String value = toTrimmedString(getField(root, key));
            if (!value.isEmpty()) {
                message = value;
                break;
            }
        }

        Object successValue = getField(root, "success");
        // A missing or non-Boolean "success" counts as true, so a response without this field is
        // accepted unless "code" rules it out.
        boolean success = (!(successValue instanceof Boolean)) || (Boolean) successValue;
        // A numeric 0, as in "success": 0, also means failure.
        if (successValue instanceof Number && ((Number) successValue).intValue() == 0) {
            success = false;
        }
        // When present, "code" must parse to 1, 2 or 200. For example, "500" or "ok" sets success
        // to false, and with neither "success" nor "code" present the result stays true.
        String codeStr = toTrimmedString(getField(root, "code"));
        if (!codeStr.isEmpty()) {
            try {
                int code = Integer.parseInt(codeStr);
                if (code != 1 && code != 2 && code != 200) {
                    success = false;
                }
            } catch (NumberFormatException e) {
                success = false;
            }
        }

        UploadCredential credential = null;
        // The credential stays null on failure or when "data" is missing, even if other fields are
        // present.
        if (success) {
            Object data = getField(root, "data");
            if (data == null || data == JSONObject.NULL) {
                data = null;
            }
            if (data != null) {
                Object outerCredential = getField(data, "credential");
                if (outerCredential == null || outerCredential == JSONObject.NULL) {
                    outerCredential = null;
                }
                Object nestedCredentials = getField(outerCredential, "credentials");
                if (nestedCredentials == null || nestedCredentials == JSONObject.NULL) {
                    nestedCredentials = null;
                }
                // Each field is preset, so a credential built from a partial "data" object holds
                // "" or an empty list instead of nulls.
                UploadCredential c = new UploadCredential();
                c.bucket = ""; c.region = ""; c.paths = Collections.emptyList();
                c.secretId = ""; c.secretKey = ""; c.token = "";
                c.bucket = toTrimmedString(getField(data, "bucket"));
                c.region = toTrimmedString(getField(data, "region"));
                List<String> paths;
                // Prefixes are accepted as a JSONArray or any Iterable. Blank entries are dropped,
                // so ["a", " ", ""] becomes ["a"], and any other type gives an empty list.
                Object prefixes = getField(data, "allow_prefixes");
                if (prefixes instanceof JSONArray) {
                    JSONArray arr = (JSONArray) prefixes;
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String s = toTrimmedString(arr.opt(i));
                        if (!s.isEmpty()) {
                            list.add(s);
                        }
                    }
                    paths = list;
                } else if (prefixes instanceof Iterable<?>) {
                    ArrayList<String> list = new ArrayList<>();
                    for (Object o : (Iterable<?>) prefixes) {
                        String s = toTrimmedString(o);
                        if (!s.isEmpty()) {
                            list.add(s);
                        }
                    }
                    paths = list;
                } else {
                    paths = Collections.emptyList();
                }
                c.paths = paths;
                // Times are read from data.credential, while the secrets come one level deeper,
                // from data.credential.credentials. Absent levels give 0 and "".
                c.startTime = toLong(getField(outerCredential, "startTime"));
                c.expiredTime = toLong(getField(outerCredential, "expiredTime"));
                c.secretId = toTrimmedString(getField(nestedCredentials, "tmpSecretId"));
                c.secretKey = toTrimmedString(getField(nestedCredentials, "tmpSecretKey"));
                c.token = toTrimmedString(getField(nestedCredentials, "sessionToken"));
                credential = c;
            }
        }
        return new LanguageSelection(success, message, credential);
    }

    /**
     * Hands StringUtils a builder holding the scheme, bucket, ".cos." and region, together with
     * the host suffix and the key. The fetcher argument takes no part in building the URL.
     */
    public static String buildCosUrl(CosCredentialFetcher fetcher, String bucket, String region, String key) {
        return StringUtils.appendAndBuild(".myqcloud.com/", key,
                new StringBuilder("https://").append(bucket).append(".cos.").append(region));
    }

    /**
     * A null callback is ignored. Otherwise the exception is posted to the main looper, so the
     * callback runs on the UI thread after this method returns.
     */
    public final void notifyFailure(ErrorCallback2 failureRunner, Exception e) {
        if (failureRunner == null) {
            return;
        }
        mainHandler.post(new UiTaskRunnable(failureRunner, 17, e));
    }

    /**
     * Reads the current Application through a reflective call to
     * ActivityThread.currentApplication. Any failure, or a result that is not a Context, gives
     * null, so callers must handle a missing context.
     */
    public static Context currentAppContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getDeclaredMethod("currentApplication");
            Object app = currentApplication.invoke(null);
            return app instanceof Context ? ((Context) app).getApplicationContext() : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
