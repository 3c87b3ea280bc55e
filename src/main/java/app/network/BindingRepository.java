/*
 * Coordinates one shared fetch of the binding list and caches its result, and supplies static
 * helpers that turn JSON values into plain maps and lists. requestBindings queues each callback
 * under the lock and starts a network request only when none is in flight. BindingListCallback
 * later drains the queue, resets fetching and, on success, replaces cachedResult. The parsing
 * helpers drop nulls and blank keys, so an alias lookup with firstValue simply falls through to
 * the next alias.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import ui.dialog.DialogBuilder;

public final class BindingRepository {
    public static final BindingRepository INSTANCE = new BindingRepository();
    
    /**
     * Callbacks waiting for the in-flight fetch; guarded by lock together with fetching and
     * cachedResult.
     */
    public final ArrayList<BindingCallback> pendingCallbacks;
    public final Object lock;
    public final Handler handler;

    public boolean fetching;
    public DialogBuilder cachedResult;

    public BindingRepository() {
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingCallbacks = new ArrayList<>();
        this.lock = new Object();
    }

    /**
     * Keeps only hex digits, upper-cased, and drops separators and any other character, so
     * "0a:1b-2C" becomes "0A1B2C". Null or blank input gives an empty string.
     */
    public static String normalizeMacAddress(String mac) {
        String trimmed = asTrimmedString(mac);
        if (trimmed.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                builder.append(Character.toUpperCase(c));
            }
        }
        return builder.toString();
    }

    public static Object firstValue(Object root, String[] keys) {
        for (String key : keys) {
            Object value = null;
            // The root is normalized again for every key tried, and a root that is not a map
            // yields null for all keys. Keys are tried in array order, so the first alias with a
            // non-null value wins.
            Object plain = toPlainValue(root);
            if (plain instanceof Map) {
                value = ((Map<?, ?>) plain).get(key);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static Object toPlainValue(Object value) {
        // Null and JSONObject.NULL become null, which callers treat as absent; the containers
        // below omit such entries entirely.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // LinkedHashMap keeps the source key order. Keys that are blank, or the text null
            // after trimming, are skipped.
            Map<String, Object> result = new LinkedHashMap<>();
            JSONArray keys = object.names();
            if (keys == null) {
                return result;
            }
            for (int i = 0; i < keys.length(); i++) {
                String key = asTrimmedString(keys.opt(i));
                if (key.isEmpty()) {
                    continue;
                }
                Object nested = toPlainValue(object.opt(key));
                if (nested != null) {
                    result.put(key, nested);
                }
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = toPlainValue(array.opt(i));
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        }
        if (value instanceof Map) {
            Map<?, ?> rawMap = (Map<?, ?>) value;
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                String key = asTrimmedString(entry.getKey());
                if (key.isEmpty()) {
                    continue;
                }
                Object item = toPlainValue(entry.getValue());
                if (item != null) {
                    result.put(key, item);
                }
            }
            return result;
        }
        if (value instanceof Iterable) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                Object plain = toPlainValue(item);
                if (plain != null) {
                    list.add(plain);
                }
            }
            return list;
        }
        // Scalars such as strings and numbers pass through unchanged.
        return value;
    }

    public static DeviceRecord parseBinding(Object value) {
        Object plain = toPlainValue(value);
        if (!(plain instanceof Map)) {
            return null;
        }
        String mac = asTrimmedString(firstValue(plain, new String[] {"macaddr", "mac_address", "macAddress", "mac"}));
        String deviceName = asTrimmedString(firstValue(plain, new String[] {"device_name", "deviceName", "name"}));
        String clientCode = asTrimmedString(firstValue(plain, new String[] {"client_code", "clientCode", "client_id", "clientId"}));
        String lastBindAt = asTrimmedString(firstValue(plain, new String[] {"last_bind_at", "lastBindAt", "bind_at", "bindAt"}));
        // A record needs at least one of MAC, name or client code. The MAC is kept as received,
        // not normalized.
        if (mac.isEmpty() && deviceName.isEmpty() && clientCode.isEmpty()) {
            return null;
        }
        return new DeviceRecord(mac, deviceName, clientCode);
    }

    public static String asTrimmedString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        String raw = String.valueOf(value).trim();
        // Any casing of the text null counts as empty, so " NULL " and JSONObject.NULL both give
        // an empty string.
        return "null".equalsIgnoreCase(raw) ? "" : raw;
    }

    /**
     * Returns null until a fetch succeeds; a failed fetch leaves the previous result in place.
     */
    public final DialogBuilder getResult() {
        synchronized(this.lock) {
            return this.cachedResult;
        }
    }

    public final void requestBindings(BindingCallback callback) {
        synchronized(this.lock) {
            // The callback is queued before the fetching check, so a caller arriving mid-fetch is
            // served by that fetch. Only the caller that sets fetching sends the request, and it
            // does so outside the lock.
            pendingCallbacks.add(callback);
            if (fetching) {
                return;
            }
            fetching = true;
        }
        ApiClient client = ApiClient.INSTANCE;
        BindingListCallback success = new BindingListCallback(this);
        BindingListCallback error = new BindingListCallback(this);
        client.sendRequest(new ApiTask(client, Collections.emptyMap(), success, error, 18), error);
    }
}
