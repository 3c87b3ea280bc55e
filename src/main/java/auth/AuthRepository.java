/*
 * Handles the server's replies to sign-in and verification-code requests, and classifies the
 * identifiers a user types. The login methods check a token and send it through the shared API
 * client. The reply then goes through listener objects back into handleLoginResponse or
 * handleSignUpResponse, which read a numeric code and a message from it. A successful login merges
 * the user id, display name, tokens and device id into the stored profile, saves it, clears the
 * logout flag and empties the BLE manager's address lists. The static helpers accept raw JSON
 * strings, maps and JSONObjects alike.
 */
package auth;

import accountverification.AccountVerificationCallback;

import app.network.AccountManager;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.FailureHandler;
import app.network.LoggedFailureHandler;
import app.network.MainThreadHelper;
import app.network.StatusException;
import app.network.TokenManager;
import app.network.UserSessionManager;
import app.network.VoxiUtils;

import ble.BleConnection;

import app.util.UserProfile;

import com.dalvetro.VoxiGo.VoxiGoApplication;

import android.content.Context;
import android.os.Handler;
import android.util.Patterns;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import com.dalvetro.VoxiGo.R;

public final class AuthRepository {
   public final Context context;
   /**
    * Read once at construction, so detectAccountType does not see later region changes.
    */
   public final boolean isChinaRegion;
   /**
    * An optional leading plus, then 6 to 20 digits, spaces or hyphens.
    */
   public static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[\\d\\s-]{6,20}$");
   /**
    * Exactly 11 digits, starting with 1 and then a digit from 3 to 9; "13812345678" matches.
    */
   public static final Pattern CN_PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

   public AuthRepository(Context context) {
      super();
      this.context = context;
      this.isChinaRegion = VoxiUtils.isChinaRegion(this.context);
   }

   /**
    * Codes 1 and 2 count as success, and so does code 3 when acceptCode3 is set. Any other code
    * goes to failureCallback, including a missing one, which reads as Integer.MIN_VALUE. The
    * failure message is the server's message or the generic login-failed text. Both outcomes are
    * delivered through onError, the only method ErrorListener has.
    */
   public final void handleLoginResponse(Object response, ErrorListener successCallback, ErrorListener failureCallback, final boolean acceptCode3) {
      int statusCode = getResponseCode(response);
      if (statusCode == 1 || statusCode == 2 || acceptCode3 && statusCode == 3) {
         AccountManager accountRepo = AccountManager.instance;
         accountRepo.loadAccount();
         UserProfile profile = accountRepo.profile;
         // A blank profile keeps the later reads and writes of profile fields working when no
         // account is stored yet.
         if (profile == null) {
            profile = new UserProfile("", "");
         }

         accountRepo.loadAccount();
         UserProfile loadedProfile = accountRepo.profile;
         if (loadedProfile != null) {
            profile = loadedProfile;
         }

         // The reply is walked as nested containers: data, then its payload, then the user object,
         // then that user's extra info. Each lookup tries a list of alternative key names.
         Object data = UserSessionManager.parseJsonString(response);
         String deviceUuid = UserSessionManager.saveDeviceUuid(data);
         Object payload = UserSessionManager.findNestedObject(data, UserSessionManager.DATA_KEYS);
         Object user = UserSessionManager.findNestedObject(payload, UserSessionManager.USER_INFO_KEYS);
         Object profileContainer = UserSessionManager.findNestedObject(user, UserSessionManager.EXTRA_INFO_KEYS);
         Object tokenInfoContainer = UserSessionManager.findNestedObject(payload, new String[]{"token_info", "tokenInfo", "auth_info", "authInfo"});
         // Tokens may sit in a dedicated token-info object or directly in the payload; the
         // dedicated object is preferred when it is found.
         Object tokenSource = tokenInfoContainer != null ? tokenInfoContainer : payload;
         // The user id is the first non-empty value found in user, then payload, then top-level
         // data, so the deepest value wins.
         String incomingUserId = UserSessionManager.firstNonEmpty(new String[]{UserSessionManager.findStringByKeys(user, UserSessionManager.USER_ID_KEYS), UserSessionManager.findStringByKeys(payload, UserSessionManager.USER_ID_KEYS), UserSessionManager.findStringByKeys(data, UserSessionManager.USER_ID_KEYS)});
         String existingUserId = UserSessionManager.trimmedString((String) profile.userId);
         // a different user signed in, or the previous one logged out: start a fresh profile
         if (!incomingUserId.isEmpty() && !existingUserId.isEmpty() && !incomingUserId.equals(existingUserId) || accountRepo.isLoggedOut() && !incomingUserId.isEmpty()) {
            profile = new UserProfile(incomingUserId, "");
         }

         String accessToken = UserSessionManager.findStringByKeys(tokenSource, UserSessionManager.TOKEN_KEYS);
         String refreshToken = UserSessionManager.findStringByKeys(tokenSource, UserSessionManager.REFRESH_TOKEN_KEYS);
         long now = System.currentTimeMillis();
         // 86,400,000 ms is 24 hours, so the expiry is computed locally as one day from now and is
         // not read from the reply. For example, now = 1,000 gives 86,401,000.
         long TOKEN_RESERVE_TIME = 86400000L;
         Date expiryDate = new Date(now + TOKEN_RESERVE_TIME);
         // Tokens are replaced only when the reply carries an access token. An empty refresh token
         // is stored as null rather than as an empty string.
         if (!accessToken.isEmpty()) {
            TokenManager.INSTANCE.setToken(accessToken, expiryDate);
            TokenManager.INSTANCE.setRefreshToken(refreshToken.isEmpty() ? null : refreshToken);
         }

         // Copies the existing extra map, so the edits go into a new map that setExtra installs
         // later.
         LinkedHashMap extra = (LinkedHashMap) profile.extra != null ? new LinkedHashMap((LinkedHashMap) profile.extra) : new LinkedHashMap();
         extra.put("auth_operation", "LOGIN".toLowerCase(Locale.US));
         if (data != null) {
            extra.put("auth_response", data);
         }

         if (tokenInfoContainer != null) {
            extra.put("token_info", tokenInfoContainer);
         }

         if (!accessToken.isEmpty()) {
            extra.put("access_token", accessToken);
            extra.put("access_token_expiry_at", Long.valueOf(expiryDate.getTime()));
         }

         if (!refreshToken.isEmpty()) {
            extra.put("refresh_token", refreshToken);
         }

         if (!incomingUserId.isEmpty()) {
            profile.userId = incomingUserId;
         }

         // The display name is taken from user, then from the user's extra info, then from the
         // payload. An empty result leaves the stored name unchanged.
         String displayName = UserSessionManager.firstNonEmpty(new String[]{UserSessionManager.findStringByKeys(user, UserSessionManager.DISPLAY_NAME_KEYS), UserSessionManager.findStringByKeys(profileContainer, UserSessionManager.DISPLAY_NAME_KEYS), UserSessionManager.findStringByKeys(payload, UserSessionManager.DISPLAY_NAME_KEYS)});

         if (!displayName.isEmpty()) {
            profile.displayName = displayName;
         }

         if (!deviceUuid.isEmpty()) {
            extra.put("device_id", deviceUuid);
         }

         // The profile is saved before updateProfile and clearLogoutFlag run, so the stored copy
         // already holds the new id, tokens and login time.
         profile.setLastLoginAt(new Date());
         profile.setExtra(extra);
         accountRepo.saveAccount(profile);
         UserSessionManager.updateProfile(profile, data, false);
         accountRepo.clearLogoutFlag();
         Context context = this.context;
         Handler mainHandler = MainThreadHelper.mainHandler;
         Context applicationContext = context.getApplicationContext();
         BleConnection bleManager;
         // The BLE manager can only be reached when the application context is the application's
         // custom Application class; otherwise the clearing step is skipped.
         if (applicationContext instanceof VoxiGoApplication) {
            bleManager = ((VoxiGoApplication) applicationContext).getBleManager();
         } else {
            bleManager = null;
         }

         // Empties the manager's blacklisted addresses and its address-to-name map on every
         // successful login.
         if (bleManager != null) {
            bleManager.blacklistedMacs.clear();
            bleManager.macNameMap.clear();
         }

         String message = getMessageOr(response, this.context.getString(R.string.account_signed_in));
         successCallback.onError(message);
      } else {
         failureCallback.onError(getMessageOr(response, this.context.getString(R.string.account_error_login_failed)));
      }
   }

   /**
    * Signs in with an identity token. A blank token fails at once with the login-failed text and
    * no request is sent. Otherwise the reply goes through LoginSuccessListener, which accepts code
    * 3, and errors go through LoginFailureListener.
    */
   public final void loginWithIdToken(String idToken, ErrorListener successCallback, ErrorListener failureCallback) {
      String token = toTrimmedString(idToken);
      if (token.isEmpty()) {
         failureCallback.onError(this.context.getString(R.string.account_error_login_failed));
      } else {
         ApiClient client = ApiClient.INSTANCE;
         LoginSuccessListener onSuccess = new LoginSuccessListener(this, successCallback, failureCallback, 0);
         LoginFailureListener onFailure = new LoginFailureListener(this, failureCallback, 1);
         // A second trim, done by the client's helper. If it yields an empty string, the error is
         // posted through the client with status -1022 instead of being reported directly.
         String requestToken = ApiClient.asTrimmedString(token);
         if (requestToken.isEmpty()) {
            client.postError(onFailure, new StatusException(-1022, "id_token is required"));
         } else {
            LinkedHashMap params = new LinkedHashMap<>();
            params.put("id_token", requestToken);
            ApiClient.prepareParams(params);
            // The parameter map holds id_token and is passed through prepareParams before the
            // request is built. Request failures go to a FailureHandler.
            client.sendRequest(new ApiTask(client, params, onSuccess, onFailure, 9), new FailureHandler(client, params, onFailure, 0));
         }
      }

   }

   /**
    * Same flow as loginWithIdToken, but it sends access_token, passes 17 instead of 9 to ApiTask,
    * and routes request failures through a LoggedFailureHandler.
    */
   public final void loginWithAccessToken(String accessToken, ErrorListener successCallback, ErrorListener failureCallback) {
      String token = toTrimmedString(accessToken);
      if (token.isEmpty()) {
         failureCallback.onError(this.context.getString(R.string.account_error_login_failed));
      } else {
         ApiClient client = ApiClient.INSTANCE;
         LoginSuccessListener onSuccess = new LoginSuccessListener(this, successCallback, failureCallback, 1);
         LoginFailureListener onFailure = new LoginFailureListener(this, failureCallback, 0);
         String requestToken = ApiClient.asTrimmedString(token);
         if (requestToken.isEmpty()) {
            client.postError(onFailure, new StatusException(-1022, "access_token is required"));
         } else {
            LinkedHashMap params = new LinkedHashMap<>();
            params.put("access_token", requestToken);
            ApiClient.prepareParams(params);
            client.sendRequest(new ApiTask(client, params, onSuccess, onFailure, 17), new LoggedFailureHandler(client, params, onFailure, 0));
         }
      }

   }

   /**
    * Only code 1 counts as success and reports the code-sent string. Every other code, including a
    * missing one, reports the server message or the send-code-failed text.
    */
   public final void handleSignUpResponse(Object response, AccountVerificationCallback successCallback, AccountVerificationCallback failureCallback) {
      int statusCode = getResponseCode(response);
      Context context = this.context;
      if (statusCode == 1) {
         successCallback.onError(context.getString(R.string.account_code_sent));
         return;
      }

      String message = getMessageOr(response, context.getString(R.string.account_error_send_code_failed));
      failureCallback.onError(message);
   }

   /**
    * Prefers the exception's trimmed message. A null exception, a null message or a blank message
    * falls back to the string resource errorMsg.
    */
   public final String getErrorMessage(Exception e, int errorMsg) {
      String msg = toTrimmedString(e != null ? e.getMessage() : null);
      return !msg.isEmpty() ? msg : this.context.getString(errorMsg);
   }

   // 1 = unknown or empty, 2 = mainland China phone number, 3 = e-mail address
   public final int detectAccountType(CharSequence account) {
      String trimmed = toTrimmedString(account);
      if (trimmed.isEmpty()) {
         return 1;
      } else if (Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()) {
         return 3;
      } else if (this.isChinaRegion && CN_PHONE_PATTERN.matcher(normalizePhone(trimmed)).matches()) {
         return 2;
      } else {
         return 1;
      }
   }

   /**
    * Removes only spaces and hyphens, so a leading plus and any other characters stay. A +86 or 86
    * prefix is dropped only when the rest is a valid mainland number: "8613812345678" becomes
    * "13812345678", but "861234" is returned unchanged.
    */
   public static String normalizePhone(String phone) {
      String onlyDigits = phone.replaceAll("[\\s-]+", "");
      if (onlyDigits.startsWith("+86") && CN_PHONE_PATTERN.matcher(onlyDigits.substring(3)).matches()) {
         onlyDigits = onlyDigits.substring(3);
      } else if (onlyDigits.startsWith("86") && CN_PHONE_PATTERN.matcher(onlyDigits.substring(2)).matches()) {
         onlyDigits = onlyDigits.substring(2);
      }

      return onlyDigits;
   }

   /**
    * Type 2 gives the normalized phone number, type 3 the trimmed text, and any other type an
    * empty string.
    */
   public static String normalizeByType(CharSequence account, int type) {
      String trimmed = toTrimmedString(account);
      return type == 2 ? normalizePhone(trimmed) : (type == 3 ? trimmed : "");
   }

   /**
    * Numeric codes are cut to an int by intValue, and text codes such as " 2 " parse to 2. A
    * missing, blank or non-numeric code yields Integer.MIN_VALUE, which matches none of the
    * success codes checked above.
    */
   public static int getResponseCode(Object response) {
      Object parsed = parseJsonIfString(response);
      Object rawCode;
      if (parsed instanceof Map) {
         rawCode = ((Map)parsed).get("code");
      } else if (parsed instanceof JSONObject) {
         rawCode = ((JSONObject)parsed).opt("code");
      } else {
         rawCode = null;
      }

      if (rawCode instanceof Number) {
         return ((Number)rawCode).intValue();
      } else {
         String codeText = toTrimmedString(rawCode);
         if (codeText.isEmpty()) {
            return Integer.MIN_VALUE;
         } else {
            try {
               return Integer.parseInt(codeText);
            } catch (NumberFormatException e) {
               return Integer.MIN_VALUE;
            }
         }
      }
   }

   /**
    * A blank message, or the word "ok" in any letter case, is replaced by fallback. So a reply
    * with message "OK" shows the localized text instead.
    */
   public static String getMessageOr(Object response, String fallback) {
      Object parsed = parseJsonIfString(response);
      Object rawMessage;
      if (parsed instanceof Map) {
         rawMessage = ((Map)parsed).get("message");
      } else if (parsed instanceof JSONObject) {
         rawMessage = ((JSONObject)parsed).opt("message");
      } else {
         rawMessage = null;
      }

      String message = toTrimmedString(rawMessage);
      return !message.isEmpty() && !"ok".equalsIgnoreCase(message) ? message : fallback;
   }

   /**
    * Non-strings and blank strings are returned as given. Otherwise the trimmed text is parsed as
    * one JSON value. On any parse exception the original, untrimmed string comes back, so callers
    * find no code or message in it.
    */
   public static Object parseJsonIfString(Object root) {
      if (!(root instanceof String)) {
         return root;
      } else {
         String trimmed = toTrimmedString(root);
         if (trimmed.isEmpty()) {
            return root;
         } else {
            try {
               root = (new JSONTokener(trimmed)).nextValue();
            } catch (Exception e) {
            }
            return root;
         }
      }
   }

   /**
    * Converts any object with String.valueOf and trims the result; null becomes "" instead of
    * "null".
    */
   public static String toTrimmedString(Object response) {
      if (response == null) {
         return "";
      } else {
         String trimmed = String.valueOf(response).trim();
         return trimmed.length() > 0 ? trimmed : "";
      }
   }
}
