/*
 * Turns account-related server responses into the stored user profile and wipes or resets local
 * user state. Response bodies may arrive as JSON text, org.json trees, Maps or Iterables;
 * parseJsonString normalises them, and the find* helpers search them depth-first against alias-key
 * lists. updateProfile and persistBenefitQuota both call AccountManager.loadAccount before reading
 * its profile, then write back through that manager. updateProfile also stores any device id it
 * finds through saveDeviceUuid. The instance methods use appContext to rewrite language, speech
 * and playback preferences or to clear account, token, Bluetooth, preference and file data.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import ble.BleConnection;
import app.cache.CacheChecker;
import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import events.ProfileUpdateEvent;
import app.logview.LogOverlay;
import app.util.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All parsing helpers are static and share no state; only the two instance methods use appContext.
 */
public final class UserSessionManager {
    /**
     * Each alias array lists accepted spellings of one field in priority order: at every level of
     * a search, earlier keys are tried before later ones and before any descent into child values.
     */
    public static final String[] USER_ID_KEYS = {"user_id", "userId", "uid", "id", "account_id", "accountId"};
    public static final String[] DEVICE_ID_KEYS = {"device_id", "deviceId", "deviceid", "device_uuid", "deviceUuid", "deviceUUID", "x_device_id", "xDeviceId", "X-Device-ID"};
    public static final String[] DISPLAY_NAME_KEYS = {"display_name", "displayName", "nickname", "name", "username"};
    public static final String[] EMAIL_KEYS = {"email"};
    public static final String[] PHONE_KEYS = {"phone", "mobile", "phone_number", "phoneNumber"};
    public static final String[] AVATAR_KEYS = {"avatar", "avatar_url", "avatarUrl", "avatarURL", "profile_photo", "profilePhoto"};
    public static final String[] TOKEN_KEYS = {"access_token", "accessToken", "token", "jwt", "id_token"};
    public static final String[] REFRESH_TOKEN_KEYS = {"refresh_token", "refreshToken"};
    public static final String[] EXPIRES_KEYS = {"expires_in", "expiresIn", "expire_in", "expireIn"};
    public static final String[] NATION_KEYS = {"nation", "country", "country_code", "countryCode"};
    /**
     * Only "data" marks the response envelope, so a body with no "data" key at any depth yields no
     * payload for updateProfile or persistBenefitQuota.
     */
    public static final String[] DATA_KEYS = {"data"};
    /**
     * Holds the application context when built from a Context, but the activity itself when built
     * through the HomeActivity constructor.
     */
    public final Context appContext;
    public static final String[] USER_INFO_KEYS = {"user_info", "userInfo"};
    public static final String[] EXTRA_INFO_KEYS = {"extra_info", "extraInfo"};
    public static final String[] BENEFIT_INFO_KEYS = {"benefit_info", "benefitInfo"};
    public static final String[] ACCOUNT_BINDINGS_KEYS = {"account_bindings", "accountBindings"};
    public static final String[] NEED_BIND_KEYS = {"need_bind", "needBind"};
    public static final String[] REMAINING_DURATION_KEYS = {"remaining_duration", "remainingDuration"};

    public UserSessionManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Deletes children before their parent, because a directory must be empty to be removed.
     * Returns true for a path that does not exist. Returns false if any child or the path itself
     * fails to delete. After a child fails, the short-circuiting && skips deleting the parent.
     * When listFiles returns null, children are skipped and the parent delete is still tried.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return true;
        }
        boolean deleted = true;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    deleted &= deleteRecursively(child);
                }
            }
        }
        return deleted && fileOrDirectory.delete();
    }

    /**
     * Returns the value stored under the first preferred key that holds an object, searching
     * depth-first. For a JSONObject the preferred keys must hold a JSONObject, and for a Map they
     * must hold a Map. Only then are child values searched in order. Scalars, null and unknown
     * types give null, and the root itself is never returned. Example with DATA_KEYS:
     * {"code":0,"data":{"x":1}} gives {"x":1}, and {"result":{"data":{"y":2}}} reaches {"y":2} by
     * descending into "result".
     */
    public static Object findNestedObject(Object data, String[] preferredKeys) {
        int i = 0;
        if (data instanceof JSONObject) {
            JSONObject root = (JSONObject) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                Object answer = root.opt(key);
                if (answer instanceof JSONObject) {
                    return answer;
                }
            }
            // names() is null for an empty JSONObject, so the descent is skipped.
            JSONArray names = root.names();
            if (names != null) {
                int idx = 0;
                while (idx < names.length()) {
                    Object found = findNestedObject(root.opt(names.optString(idx)), preferredKeys);
                    if (found instanceof JSONObject) {
                        return found;
                    }
                    if (found instanceof Map) {
                        return found;
                    }
                    idx++;
                }
            }
            return null;
        }
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            while (i < array.length()) {
                Object found = findNestedObject(array.opt(i), preferredKeys);
                if (found instanceof JSONObject) {
                    return found;
                }
                if (found instanceof Map) {
                    return found;
                }
                i++;
            }
            return null;
        }
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                Object value = map.get(key);
                if (value instanceof Map) {
                    return value;
                }
            }
            for (Object value : map.values()) {
                Object found = findNestedObject(value, preferredKeys);
                if (found instanceof JSONObject) {
                    return found;
                }
                if (found instanceof Map) {
                    return found;
                }
            }
            return null;
        }
        if (data instanceof Iterable) {
            for (Object value : (Iterable<?>) data) {
                Object found = findNestedObject(value, preferredKeys);
                if (found instanceof JSONObject) {
                    return found;
                }
                if (found instanceof Map) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Trims each argument and returns the first non-blank one. Null arguments count as blank, and
     * "" comes back when all are blank.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            String normalized = trimmedString(value);
            if (!normalized.isEmpty()) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Searches like findNestedObject, but a preferred key counts only if its value turns into a
     * non-blank string through stringValue. Numbers and nested objects therefore match in their
     * string form: {"id":42} gives "42". Values that are missing, JSONObject.NULL or
     * whitespace-only let the search go on. "" means nothing was found.
     */
    public static String findStringByKeys(Object data, String[] preferredKeys) {
        int i = 0;
        if (data instanceof JSONObject) {
            JSONObject root = (JSONObject) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                String value = stringValue(root.opt(key));
                if (!value.isEmpty()) {
                    return value;
                }
            }
            JSONArray names = root.names();
            if (names != null) {
                for (int idx = 0; idx < names.length(); idx++) {
                    String value = findStringByKeys(root.opt(names.optString(idx)), preferredKeys);
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
            return "";
        }
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            while (i < array.length()) {
                String value = findStringByKeys(array.opt(i), preferredKeys);
                if (!value.isEmpty()) {
                    return value;
                }
                i++;
            }
            return "";
        }
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                String value = stringValue(map.get(key));
                if (!value.isEmpty()) {
                    return value;
                }
            }
            for (Object value : map.values()) {
                String result = findStringByKeys(value, preferredKeys);
                if (!result.isEmpty()) {
                    return result;
                }
            }
            return "";
        }
        if (data instanceof Iterable) {
            for (Object value : (Iterable<?>) data) {
                String result = findStringByKeys(value, preferredKeys);
                if (!result.isEmpty()) {
                    return result;
                }
            }
        }
        return "";
    }

    /**
     * Searches like findStringByKeys, but a preferred key counts only if toPositiveLong accepts
     * its value. Zero, negative and non-numeric values are skipped, so
     * {"expires_in":0,"data":{"expires_in":300}} gives 300. null means nothing was found.
     */
    public static Long findLongByKeys(Object data, String[] preferredKeys) {
        int i = 0;
        if (data instanceof JSONObject) {
            JSONObject root = (JSONObject) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                Long value = toPositiveLong(root.opt(key));
                if (value != null) {
                    return value;
                }
            }
            JSONArray names = root.names();
            if (names != null) {
                for (int idx = 0; idx < names.length(); idx++) {
                    Long result = findLongByKeys(root.opt(names.optString(idx)), preferredKeys);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            while (i < array.length()) {
                Long value = findLongByKeys(array.opt(i), preferredKeys);
                if (value != null) {
                    return value;
                }
                i++;
            }
            return null;
        }
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            String[] previous = preferredKeys;
            int count = previous.length;
            for (int j = 0; j < count; j++) {
                String key = previous[j];
                Long value = toPositiveLong(map.get(key));
                if (value != null) {
                    return value;
                }
            }
            for (Object value : map.values()) {
                Long result = findLongByKeys(value, preferredKeys);
                if (result != null) {
                    return result;
                }
            }
        }
        if (data instanceof Iterable) {
            for (Object value : (Iterable<?>) data) {
                Long result = findLongByKeys(value, preferredKeys);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * A whitespace-only userId counts as missing, because it is trimmed before the emptiness
     * check.
     */
    public static boolean hasUserId(UserProfile profile) {
        return profile != null && !trimmedString(profile.userId).isEmpty();
    }

    /**
     * Rebuilds an org.json tree as LinkedHashMap and ArrayList values while keeping key order.
     * Entries whose value is null or JSONObject.NULL are dropped, as are empty JSONObject keys and
     * non-String Map keys. Scalars are returned unchanged. Example: {"a":null,"b":[1,null]}
     * becomes {b=[1]}.
     */
    public static Object toPlainJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        int idx = 0;
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            JSONArray names = jsonObject.names();
            if (names == null) {
                return map;
            }
            while (idx < names.length()) {
                String key = names.optString(idx);
                if (key != null && !key.isEmpty()) {
                    Object plainValue = toPlainJson(jsonObject.opt(key));
                    if (plainValue != null) {
                        map.put(key, plainValue);
                    }
                }
                idx++;
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            while (idx < array.length()) {
                Object item = toPlainJson(array.opt(idx));
                if (item != null) {
                    list.add(item);
                }
                idx++;
            }
            return list;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    continue;
                }
                Object item = toPlainJson(entry.getValue());
                if (item != null) {
                    result.put((String) entry.getKey(), item);
                }
            }
            return result;
        }
        if (value instanceof Iterable) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                Object plainItem = toPlainJson(item);
                if (plainItem != null) {
                    list.add(plainItem);
                }
            }
            return list;
        }
        return value;
    }

    /**
     * Only String input is parsed; JSONObject, Map and other values pass through untouched. Blank
     * text returns "". Text that JSONTokener cannot read comes back trimmed rather than throwing.
     * Callers must therefore handle a String payload as well as a JSON tree.
     */
    public static Object parseJsonString(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String normalized = trimmedString(value);
        if (normalized.isEmpty()) {
            return "";
        }
        try {
            return new JSONTokener(normalized).nextValue();
        } catch (JSONException ignored) {
            return normalized;
        }
    }

    /**
     * Looks only at the direct keys of data, without recursion, and tells absence apart from
     * emptiness. A missing key or JSON null gives null, while a key holding "" gives "".
     * updateProfile relies on this: null keeps or clears a field, whereas "" is stored as the new
     * value.
     */
    public static String findTrimmedString(Object data, String[] keys) {
        Object value = findValueByKeys(data, keys);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return String.valueOf(value).trim();
    }

    /**
     * Stores quota data only for an account that is already loaded; with no stored profile it logs
     * and returns. The "data" object is converted to plain Java collections and copied into a new
     * map. It is then handed to AccountManager.withAccount as a ProfileUpdateEvent of kind 6.
     */
    public static void persistBenefitQuota(Object responseBody) {
        AccountManager manager = AccountManager.instance;
        manager.loadAccount();
        if (manager.profile == null) {
            LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_PARSE", "skip persist: currentProfile is null");
            return;
        }
        Object response = parseJsonString(responseBody);
        Object payload = findNestedObject(response, DATA_KEYS);
        Object raw = toPlainJson(payload);
        // Only a Map survives toPlainJson from a JSONObject, so a payload that is an array or
        // scalar leaves payloadMap null.
        LinkedHashMap<Object, Object> payloadMap = raw instanceof Map ? new LinkedHashMap<Object, Object>((Map<?, ?>) raw) : null;
        if (payloadMap == null) {
            LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_PARSE", "skip persist: payload missing or invalid, responseClass=" + (response != null ? response.getClass().getSimpleName() : "null") + ", payloadClass=" + (payload != null ? payload.getClass().getSimpleName() : "null"));
            return;
        }

        // Counts benefit_details for the log line only: a List or JSONArray uses its size, any
        // other Iterable is walked, and anything else counts as 0.
        Object benefitDetails = payloadMap.get("benefit_details");
        int benefitDetailsCount;
        if (benefitDetails instanceof List) {
            benefitDetailsCount = ((List<?>) benefitDetails).size();
        } else if (benefitDetails instanceof JSONArray) {
            benefitDetailsCount = ((JSONArray) benefitDetails).length();
        } else {
            benefitDetailsCount = 0;
            if (benefitDetails instanceof Iterable) {
                for (Object ignored : (Iterable<?>) benefitDetails) {
                    benefitDetailsCount++;
                }
            }
        }

        // Missing quota fields log as empty strings, because stringValue maps null to "".
        LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_PARSE", "persist payload: benefit_details_count=" + benefitDetailsCount + ", total_remaining_seconds=" + stringValue(payloadMap.get("total_remaining_seconds")) + ", is_infinite=" + stringValue(payloadMap.get("is_infinite")));

        manager.withAccount(new ProfileUpdateEvent(6, payloadMap));
    }

    /**
     * Returns the first device id found anywhere in data, or "" when none is found. The id is
     * returned even when nothing was written, for example when ApiClient has no context. The
     * chosen SharedPreferences key depends on the stored consent flags: privacy accepted with
     * device_id_allowed_v1 stored as false selects "random_device_uuid". If device_id_allowed_v1
     * was never written, "device_uuid" is used.
     */
    public static String saveDeviceUuid(Object data) {
        String deviceUuid = findStringByKeys(data, DEVICE_ID_KEYS);
        if (!deviceUuid.isEmpty()) {
            ApiClient apiClient = ApiClient.INSTANCE;
            String normalizedUuid = ApiClient.asTrimmedString(deviceUuid);
            if (!normalizedUuid.isEmpty()) {
                Context context = apiClient.getContext();
                if (context != null) {
                    SharedPreferences consent = context.getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0);
                    // Privacy accepted but device id explicitly denied: store under the random id key
                    boolean useRandomId = consent.getBoolean("privacy_accepted_v1", false)
                            && consent.contains("device_id_allowed_v1")
                            && !consent.getBoolean("device_id_allowed_v1", false);
                    context.getSharedPreferences("voxigo_network_manager_device", 0).edit()
                            .putString(useRandomId ? "random_device_uuid" : "device_uuid", normalizedUuid)
                            .apply();
                }
            }
        }
        return deviceUuid;
    }

    /**
     * Merges a user-info response into the stored profile and saves it. The stored account is
     * preferred over the profile argument, so profile must be non-null only when no account is
     * stored, since base is dereferenced below. When preserveMissingValuesFromExisting is true,
     * fields absent from the response keep their old values. When it is false, absent fields are
     * cleared and their extra entries removed.
     */
    public static void updateProfile(UserProfile profile, Object responseBody, boolean preserveMissingValuesFromExisting) {
        AccountManager manager = AccountManager.instance;
        manager.loadAccount();
        UserProfile base = manager.profile != null ? manager.profile : profile;

        Object payload = parseJsonString(responseBody);
        String deviceUuid = saveDeviceUuid(payload);
        // Each lookup searches inside the previous result. user_info is found inside data,
        // extra_info and account_bindings inside user_info, and benefit_info inside data. A
        // missing data object therefore leaves all of them null.
        Object data = findNestedObject(payload, DATA_KEYS);
        Object userInfo = findNestedObject(data, USER_INFO_KEYS);
        Object extraInfo = findNestedObject(userInfo, EXTRA_INFO_KEYS);
        Object benefitInfo = findNestedObject(data, BENEFIT_INFO_KEYS);
        Object accountBindings = findNestedObject(userInfo, ACCOUNT_BINDINGS_KEYS);
        Long remainingDuration = null;
        // Only direct keys of benefit_info are read. A Number is truncated, so 12.5 gives 12. Text
        // is parsed as a whole long: "3600" gives 3600, while "12.5" or JSON null (trimmed to
        // "null") gives null. Unlike toPositiveLong, zero and negative values are kept.
        Object rawRemaining = findValueByKeys(benefitInfo, REMAINING_DURATION_KEYS);
        if (rawRemaining instanceof Number) {
            remainingDuration = ((Number) rawRemaining).longValue();
        } else {
            String remainingText = trimmedString(rawRemaining);
            if (!remainingText.isEmpty()) {
                try {
                    remainingDuration = Long.parseLong(remainingText);
                } catch (NumberFormatException ignored) {
                    // ignore
                }
            }
        }
        // Accepts a Boolean, any non-zero number as true, or the text true/false (any case) or
        // 1/0. Anything else, such as "yes", leaves needBind null, so it is treated as missing.
        Boolean needBind = null;
        Object needBindValue = findValueByKeys(benefitInfo, NEED_BIND_KEYS);
        if (needBindValue instanceof Boolean) {
            needBind = (Boolean) needBindValue;
        } else if (needBindValue instanceof Number) {
            needBind = ((Number) needBindValue).intValue() != 0;
        } else {
            String needBindText = trimmedString(needBindValue);
            if (!needBindText.isEmpty()) {
                if ("true".equalsIgnoreCase(needBindText) || "1".equals(needBindText)) {
                    needBind = true;
                } else if ("false".equalsIgnoreCase(needBindText) || "0".equals(needBindText)) {
                    needBind = false;
                }
            }
        }

        // The id is taken from user_info first, then data, then the whole body. Each search checks
        // preferred keys at the top level before descending. Because "id" is an alias, an object's
        // own "id" counts when no user_id spelling is present at that level.
        String profileId = firstNonEmpty(
                findStringByKeys(userInfo, USER_ID_KEYS),
                findStringByKeys(data, USER_ID_KEYS),
                findStringByKeys(payload, USER_ID_KEYS)
        );

        String currentId = trimmedString(base.userId);
        // Starts a blank profile when the response belongs to a different user, or arrives after
        // logout, so the previous user's fields and extra map are not carried over. Example:
        // stored "u1" and response "u2" gives a new UserProfile("u2", ""). A response without an
        // id keeps base. An empty stored id while logged in also keeps base, which then takes the
        // new id.
        if ((!profileId.isEmpty() && !currentId.isEmpty() && !profileId.equals(currentId)) || (manager.isLoggedOut() && !profileId.isEmpty())) {
            base = new UserProfile(profileId, "");
        }

        LinkedHashMap<String, Object> extra;
        // Edits go to a copy, and the copy is only attached through setExtra at the end; the cast
        // assumes the stored map has String keys.
        if (base.extra != null) {
            extra = new LinkedHashMap<>((Map<String, Object>) base.extra);
        } else {
            extra = new LinkedHashMap<>();
        }

        if (!profileId.isEmpty()) {
            base.userId = profileId;
        }

        // The name from user_info wins over the one from extra_info; when both are blank, the flag
        // decides between keeping the old name and setting "".
        String displayName = findStringByKeys(userInfo, DISPLAY_NAME_KEYS);
        if (displayName.isEmpty()) {
            displayName = findStringByKeys(extraInfo, DISPLAY_NAME_KEYS);
        }
        if (!displayName.isEmpty()) {
            base.displayName = displayName;
        } else if (!preserveMissingValuesFromExisting) {
            base.displayName = "";
        }

        String avatarUrl = findStringByKeys(userInfo, AVATAR_KEYS);
        if (avatarUrl.isEmpty()) {
            avatarUrl = findStringByKeys(extraInfo, AVATAR_KEYS);
        }
        // When no avatar is sent and values are not preserved, the avatar falls back to a stored
        // local_avatar_override, or to null when there is none.
        if (!avatarUrl.isEmpty()) {
            base.avatarURL = avatarUrl;
        } else if (!preserveMissingValuesFromExisting) {
            String localAvatarOverride = stringValue(extra.get("local_avatar_override"));
            base.avatarURL = localAvatarOverride.isEmpty() ? null : localAvatarOverride;
        }

        // The bindings object is checked before user_info, and only direct keys are read. A key
        // present with "" stores "" even when values are preserved; only an absent key or JSON
        // null counts as missing.
        String preferredEmail = findTrimmedString(accountBindings, EMAIL_KEYS);
        if (preferredEmail == null) {
            preferredEmail = findTrimmedString(userInfo, EMAIL_KEYS);
        }
        if (preferredEmail != null) {
            base.email = preferredEmail;
        } else if (!preserveMissingValuesFromExisting) {
            base.email = null;
        }

        String preferredPhone = findTrimmedString(accountBindings, PHONE_KEYS);
        if (preferredPhone == null) {
            preferredPhone = findTrimmedString(userInfo, PHONE_KEYS);
        }
        if (preferredPhone != null) {
            base.phone = preferredPhone;
        } else if (!preserveMissingValuesFromExisting) {
            base.phone = null;
        }

        // Computed after the avatar is updated, so the override falls back to the avatar URL just
        // applied or kept.
        String localAvatarOverride = stringValue(extra.get("local_avatar_override"));
        if (localAvatarOverride.isEmpty()) {
            localAvatarOverride = trimmedString(base.avatarURL);
        }

        // "userinfo" holds the data object, "user_info_response" the whole parsed body and
        // "user_info" the nested user object. These three keys are overwritten when present but
        // never removed.
        if (data != null) {
            extra.put("userinfo", data);
        }
        if (payload != null) {
            extra.put("user_info_response", payload);
        }
        if (userInfo != null) {
            extra.put("user_info", userInfo);
        }
        if (extraInfo != null) {
            extra.put("extra_info", extraInfo);
        } else if (!preserveMissingValuesFromExisting) {
            extra.remove("extra_info");
        }
        if (benefitInfo != null) {
            extra.put("benefit_info", benefitInfo);
        } else if (!preserveMissingValuesFromExisting) {
            extra.remove("benefit_info");
        }
        if (remainingDuration != null) {
            extra.put("remaining_duration", remainingDuration);
        } else if (!preserveMissingValuesFromExisting) {
            extra.remove("remaining_duration");
        }
        if (needBind != null) {
            extra.put("need_bind", needBind);
        } else if (!preserveMissingValuesFromExisting) {
            extra.remove("need_bind");
        }
        if (accountBindings != null) {
            extra.put("account_bindings", accountBindings);
        } else if (!preserveMissingValuesFromExisting) {
            extra.remove("account_bindings");
        }
        // A server avatar replaces any local override. Otherwise the override is kept, or seeded
        // from the current avatar URL so a later response without an avatar can restore it. It is
        // removed only when both are blank.
        if (!avatarUrl.isEmpty()) {
            extra.remove("local_avatar_override");
        } else if (!localAvatarOverride.isEmpty()) {
            extra.put("local_avatar_override", localAvatarOverride);
        } else {
            extra.remove("local_avatar_override");
        }
        // A device id is only added, never removed, so an id from an earlier response survives
        // responses without one.
        if (!deviceUuid.isEmpty()) {
            extra.put("device_id", deviceUuid);
        }
        // Attaches the rebuilt map before saving, so the saved profile carries the merged extra
        // data.
        base.setExtra(extra);

        manager.saveAccount(base);
    }

    /**
     * Returns a value only when it is greater than zero; otherwise null. Numbers are truncated
     * first, so 2.9 gives 2 and 0.5 gives null. Text must parse as a whole long: "300" gives 300,
     * while "1.5", "abc" and "-4" give null.
     */
    public static Long toPositiveLong(Object value) {
        if (value instanceof Number) {
            long longValue = ((Number) value).longValue();
            return longValue > 0 ? longValue : null;
        }
        String text = trimmedString(value);
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text) > 0 ? Long.parseLong(text) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A nation or country value anywhere in the profile's extra map wins; that map includes the
     * stored response objects. Otherwise the first locale of the device-wide configuration is
     * used, then the default locale. "" is returned when no country is known.
     */
    public static String resolveCountryCode(UserProfile userProfile) {
        if (userProfile != null) {
            String fromProfile = findStringByKeys(userProfile.extra, NATION_KEYS);
            if (!fromProfile.isEmpty()) {
                return fromProfile;
            }
        }

        String countryFromSystem;
        Configuration configuration = Resources.getSystem().getConfiguration();

        Locale primaryLocale = configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);

        countryFromSystem = trimmedString(primaryLocale != null ? primaryLocale.getCountry() : null);
        if (countryFromSystem.isEmpty()) {
            countryFromSystem = trimmedString(Locale.getDefault().getCountry());
        }
        return countryFromSystem.isEmpty() ? "" : countryFromSystem;
    }

    /**
     * Unlike trimmedString, this maps JSONObject.NULL to "", because JSONObject.NULL turns into
     * the text "null" through String.valueOf.
     */
    public static String stringValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value instanceof String ? ((String) value).trim() : String.valueOf(value).trim();
    }

    /**
     * Only Java null becomes "", so JSONObject.NULL yields "null"; callers that may see JSON nulls
     * use stringValue instead.
     */
    public static String trimmedString(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Reads only the direct keys of a JSONObject or Map and returns the value of the first key
     * present. A present key wins even when its value is JSONObject.NULL, null or "", so a later
     * alias is not consulted. Any other source type gives null.
     */
    public static Object findValueByKeys(Object source, String[] keys) {
        if (source instanceof JSONObject) {
            JSONObject object = (JSONObject) source;
            for (String key : keys) {
                if (object.has(key)) {
                    return object.opt(key);
                }
            }
            return null;
        }
        if (source instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) source;
            for (String key : keys) {
                if (map.containsKey(key)) {
                    return map.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Writes default language settings: recognition zh-CN, translation en-US, system and native
     * codes derived from the system locale tag, and app language marked as not manually chosen. A
     * second LanguageManager on the application context writes the recognition and translation
     * codes again. Then auto-detect is turned off and TTS and sentence auto-play are turned on.
     * Every write uses apply(), so it is committed asynchronously.
     */
    public void resetLanguagePreferences() {
        LanguageManager languageManager = new LanguageManager(this.appContext);
        String systemLang = languageManager.resolveLanguageCode(languageManager.systemLocaleTag(), "en-US");
        String nativeLang = languageManager.resolveLanguageCode(systemLang, "zh-CN");

        languageManager.preferences().edit()
                .putString("recognition_language_code", languageManager.resolveLanguageCode("zh-CN", "zh-CN"))
                .putString("translation_language_code", languageManager.resolveLanguageCode("en-US", "en-US"))
                .putString("system_language_code", languageManager.resolveLanguageCode(systemLang, languageManager.systemLocaleTag()))
                .putString("native_language_code", languageManager.resolveLanguageCode(nativeLang, languageManager.resolveLanguageCode(systemLang, "zh-CN")))
                .putBoolean("app_language_manually_selected", false)
                .apply();

        Context ctx = this.appContext.getApplicationContext();
        LanguageManager languageManager2 = new LanguageManager(ctx);
        SharedPreferences languagePrefs = ctx.getSharedPreferences("recognition_language_settings", 0);
        languagePrefs.edit().putBoolean("auto_detect_enabled", false).apply();
        languageManager2.preferences().edit().putString("recognition_language_code", languageManager2.resolveLanguageCode("zh-CN", "zh-CN")).apply();
        languageManager2.preferences().edit().putString("translation_language_code", languageManager2.resolveLanguageCode("en-US", "en-US")).apply();
        this.appContext.getApplicationContext().getSharedPreferences("home_tts_preferences", 0)
                .edit().putBoolean("tts_enabled", true).apply();
        this.appContext.getApplicationContext().getSharedPreferences("sentence_test_preferences", 0)
                .edit().putBoolean("auto_play_enabled", true).apply();
    }

    /**
     * Wipes local user state in a fixed order: cache, stored account, Bluetooth lists, tokens,
     * preference files, then stored records. Three of the cleared preference files are ones that
     * resetLanguagePreferences writes, so that method must run after this one to restore those
     * defaults.
     */
    public void clearAllUserData() {
        new CacheChecker(this.appContext, 1).clean();
        AccountManager accountManager = AccountManager.instance;
        // Holds the AccountManager lock so the stored profile and the in-memory profile are
        // cleared together.
        synchronized (accountManager) {
            SharedPreferences accountPrefs = accountManager.getPreferences();
            if (accountPrefs != null) {
                accountPrefs.edit().remove("VoxiGo.AccountProfile").apply();
            }
            accountManager.profile = null;
        }
        BleConnection bleMgr = null;
        Context appCtx = this.appContext.getApplicationContext();
        // Bluetooth lists are cleared only when the application context is a VoxiGoApplication
        // that provides a BleConnection.
        if (appCtx instanceof VoxiGoApplication) {
            bleMgr = ((VoxiGoApplication) appCtx).getBleManager();
        }
        if (bleMgr != null) {
            bleMgr.blacklistedMacs.clear();
            bleMgr.macNameMap.clear();
        }
        // Clears tokens through the setters and also nulls the access token and expiry fields
        // directly under the token lock.
        TokenManager.INSTANCE.setToken(null, null);
        synchronized (TokenManager.INSTANCE.lock) {
            TokenManager.INSTANCE.accessToken = null;
        }
        synchronized (TokenManager.INSTANCE.lock) {
            TokenManager.INSTANCE.expiresAt = null;
        }
        TokenManager.INSTANCE.setRefreshToken(null);
        // Acquire and release the token lock so pending writers finish first
        synchronized (TokenManager.INSTANCE.lock) {
        }

        clearPreferences("language_preferences");
        clearPreferences("recognition_language_settings");
        clearPreferences("home_tts_preferences");
        clearPreferences("sentence_test_preferences");
        // The result of delete() is ignored, so a record file that cannot be deleted does not stop
        // the directory cleanup below.
        File homeFile = new File(this.appContext.getFilesDir(), "home_translation_records.json");
        if (homeFile.exists()) {
            homeFile.delete();
        }

        // Three record directories sit under the files directory and the sentence test audio under
        // the cache directory.
        deleteRecursively(new File(this.appContext.getFilesDir(), "home_translation_record_audio"));
        deleteRecursively(new File(this.appContext.getFilesDir(), "new_words_audio"));
        deleteRecursively(new File(this.appContext.getFilesDir(), "home_translation_record_images"));
        deleteRecursively(new File(this.appContext.getCacheDir(), "sentence_test_audio"));
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. apply() clears the file in memory at once and writes it to
     * disk asynchronously.
     */
    public void clearPreferences(String preferencesName) {
        this.appContext.getSharedPreferences(preferencesName, 0).edit().clear().apply();
    }

    /**
     * The result of getApplicationContext() is discarded, so appContext holds the activity itself.
     */
    public UserSessionManager(HomeActivity activity) {
        activity.getApplicationContext();
        this.appContext = activity;
    }
}
