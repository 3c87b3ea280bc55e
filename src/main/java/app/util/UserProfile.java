/*
 * Holds a user profile whose untyped fields carry Strings, a Date and an extras map, and converts
 * it to and from JSON. The extras map always passes through sanitize/copyMap, which keep only
 * strings, numbers, booleans, dates, byte arrays, maps and lists, and drop null keys and null
 * values. Dates and byte arrays inside extras are written as tagged wrapper objects.
 * parseJsonValue turns those wrappers back into Date and byte[]. When fields hold holders instead,
 * get() serves as a Provider.
 */
package app.util;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.di.ComponentRegistry;
import app.di.ServiceHolder;
import app.wrapper.TaggedHolder;
import app.inject.ContextHolder;
import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile that is stored as JSON.
 * When built with the seven-argument constructor the same fields hold providers, and {@link #get()}
 * builds a {@link ComponentRegistry} from them.
 */
public final class UserProfile implements Provider {
  /**
   * Each field is an Object: as a profile, lastLoginAt holds a Date, extra holds a LinkedHashMap
   * and the rest hold Strings, while get() reads userId and phone as holders.
   */
  public Object userId;
  public Object displayName;
  public Object email;
  public Object phone;
  public Object avatarURL;
  public Object lastLoginAt;
  public Object extra;

  public UserProfile() {}

  public UserProfile(String userId, String displayName) {
    // Nulls become empty strings, matching fromJson, where a missing key also reads as "".
    this.userId = userId == null ? "" : userId;
    this.displayName = displayName == null ? "" : displayName;
  }

  public UserProfile(
      Object userId,
      Object displayName,
      Object email,
      Object phone,
      Object avatarURL,
      Object lastLoginAt,
      Object extra) {
    this.userId = userId;
    this.displayName = displayName;
    this.email = email;
    this.phone = phone;
    this.avatarURL = avatarURL;
    this.lastLoginAt = lastLoginAt;
    this.extra = extra;
  }

  @Nullable
  public Date getLastLoginAt() {
    // Returns a copy, so callers cannot change the stored date. Any non-Date value throws
    // ClassCastException.
    return lastLoginAt != null ? new Date(((Date) lastLoginAt).getTime()) : null;
  }

  public void setLastLoginAt(Date lastLoginAt) {
    // Stores a copy of the date. A null argument throws NullPointerException from getTime().
    this.lastLoginAt = new Date(lastLoginAt.getTime());
  }

  public void setExtra(@Nullable LinkedHashMap<String, Object> extra) {
    // copyMap returns a new, sanitized map, or null for null input.
    LinkedHashMap<String, Object> out = copyMap(extra);
    this.extra = out;
  }

  @SuppressWarnings("unchecked")
  public void normalize() {
    // The casts make sure the fields hold profile values.
    this.email = (String) email;
    this.phone = (String) phone;
    this.avatarURL = (String) avatarURL;
    // Rebuilding extra drops entries that sanitize rejects. For example, a key mapped to
    // JSONObject.NULL disappears.
    extra = copyMap((LinkedHashMap<String, Object>) extra);
  }

  @Override
  public Object get() {
    // Each field must hold the exact holder type cast here, so calling get() on a profile built
    // from JSON throws ClassCastException. The registry takes the context and the service holder.
    Context context = (Context) ((ContextHolder) userId).instance;
    ServiceHolder serviceHolder = (ServiceHolder) ((TaggedHolder) phone).get();
    return new ComponentRegistry(context, serviceHolder);
  }

  @SuppressWarnings("unchecked")
  public String toJson() throws JSONException {
    // Normalizing first means extra is sanitized before it is written, and a wrong-typed field
    // throws before any JSON is built.
    normalize();
    JSONObject root = new JSONObject();
    // org.json removes the key when put is given null, so a null userId or displayName is simply
    // absent from the output.
    root.put("userId", (String) userId);
    root.put("displayName", (String) displayName);
    if (email != null) {
      root.put("email", (String) email);
    }
    if (phone != null) {
      root.put("phone", (String) phone);
    }
    if (avatarURL != null) {
      root.put("avatarURL", (String) avatarURL);
    }
    if (lastLoginAt != null) {
      // The top-level date is written as plain epoch milliseconds, not as the tagged wrapper used
      // for dates inside extra.
      root.put("lastLoginAt", ((Date) lastLoginAt).getTime());
    }
    if (extra != null) {
      root.put("extra", mapToJson((LinkedHashMap<String, Object>) extra));
    }
    return root.toString();
  }

  public static UserProfile fromJson(String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    UserProfile profile =
        new UserProfile(
            root.optString("userId", ""), root.optString("displayName", ""));
    // Absent keys leave these fields null, so toJson omits them again.
    profile.email = root.optString("email", null);
    profile.phone = root.optString("phone", null);
    profile.avatarURL = root.optString("avatarURL", null);
    if (root.has("lastLoginAt") && !root.isNull("lastLoginAt")) {
      // Only positive milliseconds are kept. A value of 0, a negative value, or a non-numeric
      // value (which optLong turns into -1) leaves lastLoginAt null.
      long raw = root.optLong("lastLoginAt", -1L);
      if (raw > 0L) {
        profile.setLastLoginAt(new Date(raw));
      }
    }
    Object extraObj = root.opt("extra");
    // Only a JSON object becomes extras. An array, a string or a missing key gives null.
    if (extraObj instanceof JSONObject) {
      profile.setExtra(jsonToMap((JSONObject) extraObj));
    } else {
      profile.setExtra(null);
    }
    return profile;
  }

  @Nullable
  public static LinkedHashMap<String, Object> copyMap(@Nullable Map<String, Object> in) {
    if (in == null) {
      return null;
    }
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : in.entrySet()) {
      String key = entry.getKey();
      if (key == null) {
        continue;
      }
      Object value = sanitize(entry.getValue());
      if (value != null) {
        out.put(key, value);
      }
    }
    return out;
  }

  @Nullable
  public static Object sanitize(@Nullable Object value) {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> nested = (Map<String, Object>) value;
      return copyMap(nested);
    }
    if (value instanceof List) {
      List<?> nested = (List<?>) value;
      ArrayList<Object> out = new ArrayList<>();
      for (Object item : nested) {
        Object sanitized = sanitize(item);
        if (sanitized != null) {
          out.add(sanitized);
        }
      }
      return out;
    }
    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    if (value instanceof Date || value instanceof byte[]) {
      return value;
    }
    if (value instanceof JSONObject) {
      // Goes through jsonToMap, so tagged date and data wrappers nested here are decoded.
      return jsonToMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray arr = (JSONArray) value;
      ArrayList<Object> out = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        Object sanitized = sanitize(arr.opt(i));
        if (sanitized != null) {
          out.add(sanitized);
        }
      }
      return out;
    }
    return null;
  }

  /**
   * An empty object has null names() and yields an empty map. Keys whose parsed value is null are
   * left out.
   */
  public static LinkedHashMap<String, Object> jsonToMap(JSONObject obj) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    JSONArray names = obj.names();
    if (names == null) {
      return out;
    }
    for (int i = 0; i < names.length(); i++) {
      String key = names.optString(i, null);
      if (key == null) {
        continue;
      }
      Object value = parseJsonValue(obj.opt(key));
      if (value != null) {
        out.put(key, value);
      }
    }
    return out;
  }

  public static Object parseJsonValue(Object value) {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      JSONObject obj = (JSONObject) value;
      // An object without the tag reads "" here and becomes a plain map, as does one with an
      // unknown tag, which keeps the tag as an ordinary entry.
      String type = obj.optString("__voxigo_type", "");
      if ("date".equals(type)) {
        long millis = obj.optLong("value", -1L);
        // A missing or negative value yields null, which drops the entry; 0 is accepted here,
        // unlike the top-level lastLoginAt.
        return millis >= 0L ? new Date(millis) : null;
      }
      if ("data".equals(type)) {
        String b64 = obj.optString("value", "");
        // An empty string yields null, which drops the entry. Decoding accepts the NO_WRAP output
        // of toJsonValue.
        return b64.isEmpty()
            ? null
            : Base64.decode(b64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
      }
      return jsonToMap(obj);
    }
    if (value instanceof JSONArray) {
      JSONArray arr = (JSONArray) value;
      ArrayList<Object> out = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        Object parsed = parseJsonValue(arr.opt(i));
        if (parsed != null) {
          out.add(parsed);
        }
      }
      return out;
    }
    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    return null;
  }

  /**
   * Null keys are skipped. Values that convert to null are skipped as well.
   */
  public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
    JSONObject out = new JSONObject();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (entry.getKey() == null) {
        continue;
      }
      Object val = toJsonValue(entry.getValue());
      if (val != null) {
        out.put(entry.getKey(), val);
      }
    }
    return out;
  }

  public static Object toJsonValue(Object value) throws JSONException {
    // Sanitizing first limits the remaining cases. For example, new Date(1000) becomes {tag:
    // "date", value: 1000}, and parseJsonValue turns that back into Date(1000).
    value = sanitize(value);
    if (value == null) {
      return null;
    }
    if (value instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> nested = (Map<String, Object>) value;
      return mapToJson(nested);
    }
    if (value instanceof List) {
      JSONArray arr = new JSONArray();
      for (Object item : (List<?>) value) {
        Object object = toJsonValue(item);
        if (object != null) {
          arr.put(object);
        }
      }
      return arr;
    }
    if (value instanceof Date) {
      JSONObject wrapper = new JSONObject();
      wrapper.put("__voxigo_type", "date");
      wrapper.put("value", ((Date) value).getTime());
      return wrapper;
    }
    if (value instanceof byte[]) {
      JSONObject wrapper = new JSONObject();
      wrapper.put("__voxigo_type", "data");
      wrapper.put("value", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
      return wrapper;
    }
    // Only a String, Number or Boolean reaches this point.
    return value;
  }

}
