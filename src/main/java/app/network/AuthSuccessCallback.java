/*
 * Handles successful auth responses in two stages. In mode 0 the response only starts a device
 * login with the nation string from the sheet listener, with a mode 1 instance of this class as
 * the success handler. In mode 1 the login payload is parsed and its tokens are stored in
 * TokenManager. The profile from the sheet listener, or a new default one, is then filled from the
 * payload with fallbacks, and its extra map is rebuilt with auth metadata and the raw response.
 * Finally the account is saved and benefits are fetched with the same holder and listener.
 */
package app.network;

import com.dalvetro.VoxiGo.HomeActivity;

import app.compat.LogFormatter;
import app.payment.CallbackHandler;
import app.records.ResultHandler;
import app.util.UserProfile;
import app.wrapper.TaggedHolder;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import com.dalvetro.VoxiGo.R;

public final class AuthSuccessCallback implements SuccessCallback {
    public final int mode;
    public final UserSessionManager owner;
    public final SheetStateListener request;
    public final TaggedHolder callback;

    @Override
    public final void onSuccess(Object o) {
        switch (this.mode) {
            default: {
                // Fields are looked up through lists of candidate keys. The string lookups are
                // used as non-null, because isEmpty is called on their results directly.
                final Object payloadJson = UserSessionManager.parseJsonString(o);
                // The returned id is trimmed and, if it is non-empty, added to extra as device_id
                // at the very end.
                final String saveDeviceUuid = UserSessionManager.saveDeviceUuid(payloadJson);
                final String findStringByKeys = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.TOKEN_KEYS);
                final String findStringByKeys2 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.REFRESH_TOKEN_KEYS);
                final Long findLongByKeys = UserSessionManager.findLongByKeys(payloadJson, UserSessionManager.EXPIRES_KEYS);
                // Without a positive expires value the access token is given 24 hours (86400000
                // ms). Otherwise the value is read as seconds, so 3600 gives now + 3600000 ms.
                Date accessTokenExpiresAt = new Date(System.currentTimeMillis() + 86400000L);
                if (findLongByKeys != null && findLongByKeys > 0L) {
                    accessTokenExpiresAt = new Date(findLongByKeys * 1000L + System.currentTimeMillis());
                }
                // Tokens are only stored when an access token came back; in that case an empty
                // refresh token is passed as null.
                if (!findStringByKeys.isEmpty()) {
                    TokenManager.INSTANCE.setToken(findStringByKeys, accessTokenExpiresAt);
                    String refreshToken;
                    if (findStringByKeys2.isEmpty()) {
                        refreshToken = null;
                    }
                    else {
                        refreshToken = findStringByKeys2;
                    }
                    TokenManager.INSTANCE.setRefreshToken(refreshToken);
                }

                // The profile carried by the sheet listener is changed in place; a new one with an
                // empty id and the default nickname is made only when none is present.
                UserProfile clone = (UserProfile) this.request.target;
                // The owner's context must be a HomeActivity, or this cast throws.
                final HomeActivity homeActivity = (HomeActivity) this.owner.appContext;
                if (clone == null) {
                    clone = new UserProfile("", homeActivity.getString(R.string.profile_default_nickname));
                }
                // User id order of preference: the payload, then the profile's existing trimmed
                // id, then the X-Device-ID device header, then echolink- followed by the current
                // millis.
                String findStringByKeys3 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.USER_ID_KEYS);
                if (findStringByKeys3.isEmpty()) {
                    if (!UserSessionManager.trimmedString((String) clone.userId).isEmpty()) {
                        findStringByKeys3 = UserSessionManager.trimmedString((String) clone.userId);
                    }
                    else {
                        final LinkedHashMap deviceHeaders = ApiClient.INSTANCE.buildDeviceHeaders();
                        // The header value is assigned inside the condition, so a blank header
                        // still falls through to the timestamp id.
                        if (deviceHeaders == null || (findStringByKeys3 = UserSessionManager.trimmedString(deviceHeaders.get("X-Device-ID"))).isEmpty()) {
                            findStringByKeys3 = "echolink-" + System.currentTimeMillis();
                        }
                    }
                }
                String findStringByKeys4;
                if (findStringByKeys3 != null) {
                    findStringByKeys4 = findStringByKeys3;
                }
                else {
                    findStringByKeys4 = "";
                }
                clone.userId = findStringByKeys4;
                // Display name order of preference: the payload, the existing trimmed name, then
                // the localized default nickname. Email, phone and avatar below only overwrite
                // when the payload has a non-empty value, so older values survive.
                findStringByKeys4 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.DISPLAY_NAME_KEYS);
                if (findStringByKeys4.isEmpty()) {
                    findStringByKeys4 = UserSessionManager.trimmedString((String) clone.displayName);
                }
                String string;
                if ((string = findStringByKeys4).isEmpty()) {
                    string = homeActivity.getString(R.string.profile_default_nickname);
                }
                String string2;
                if (string != null) {
                    string2 = string;
                }
                else {
                    string2 = "";
                }
                clone.displayName = string2;
                string2 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.EMAIL_KEYS);
                if (!string2.isEmpty()) {
                    clone.email = string2;
                }
                string2 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.PHONE_KEYS);
                if (!string2.isEmpty()) {
                    clone.phone = string2;
                }
                string2 = UserSessionManager.findStringByKeys(payloadJson, UserSessionManager.AVATAR_KEYS);
                if (!string2.isEmpty()) {
                    clone.avatarURL = string2;
                }
                clone.setLastLoginAt(new Date());
                // A fresh map is built and the current extra entries are copied in first, so later
                // puts override them without changing the old map object.
                final Map extraData = (LinkedHashMap) clone.extra;
                final LinkedHashMap newExtraData = new LinkedHashMap();
                if (extraData != null && !extraData.isEmpty()) {
                    newExtraData.putAll(extraData);
                }
                // auth_operation is recorded as the lower-case name of operation 2 when the
                // listener is attached, and of operation 1 otherwise.
                int operation = 1;
                if (this.request.attached) {
                    operation = 2;
                }
                newExtraData.put("auth_operation", LogFormatter.authOperationName(operation).toLowerCase(Locale.US));
                final String s = (String) this.request.callback;
                if (!s.isEmpty()) {
                    newExtraData.put("nation", s);
                }
                // token_info is added whenever any token field was found. expires_in and the
                // absolute expiry in ms go in only for a positive value, so a zero expires still
                // adds token_info but without those keys.
                if (!findStringByKeys.isEmpty() || !findStringByKeys2.isEmpty() || findLongByKeys != null) {
                    final Map tokenInfo = new LinkedHashMap();
                    if (!findStringByKeys.isEmpty()) {
                        tokenInfo.put("access_token", findStringByKeys);
                        newExtraData.put("access_token", findStringByKeys);
                    }
                    if (!findStringByKeys2.isEmpty()) {
                        tokenInfo.put("refresh_token", findStringByKeys2);
                        newExtraData.put("refresh_token", findStringByKeys2);
                    }
                    if (findLongByKeys != null && findLongByKeys > 0L) {
                        tokenInfo.put("expires_in", findLongByKeys);
                        newExtraData.put("expires_in", findLongByKeys);
                        final long expiryAt = findLongByKeys * 1000L + System.currentTimeMillis();
                        tokenInfo.put("access_token_expiry_at", expiryAt);
                        newExtraData.put("access_token_expiry_at", expiryAt);
                    }
                    newExtraData.put("token_info", tokenInfo);
                }
                // Every top-level payload entry with a String key is copied after the values
                // above, so a payload field named access_token or nation replaces the value set
                // earlier.
                if (payloadJson instanceof Map) {
                    for (final Map.Entry<?, ?> entry : ((Map<?, ?>)payloadJson).entrySet()) {
                        if (entry.getKey() instanceof String) {
                            newExtraData.put((String)entry.getKey(), entry.getValue());
                        }
                    }
                }
                if (payloadJson != null) {
                    newExtraData.put("auth_response", payloadJson);
                }
                clone.setExtra(newExtraData);
                // device_id goes into a copy of the extra map that was just set, and that copy
                // then replaces it.
                final String deviceId = UserSessionManager.trimmedString(saveDeviceUuid);
                if (!deviceId.isEmpty()) {
                    LinkedHashMap withDeviceId;
                    if ((LinkedHashMap) clone.extra != null) {
                        withDeviceId = new LinkedHashMap((LinkedHashMap) clone.extra);
                    }
                    else {
                        withDeviceId = new LinkedHashMap();
                    }
                    withDeviceId.put("device_id", deviceId);
                    clone.setExtra(withDeviceId);
                }
                // The profile is saved before benefits are fetched, so both result handlers
                // receive the profile already saved.
                AccountManager.instance.saveAccount(clone);
                ApiClient.INSTANCE.fetchAllBenefits(new CallbackHandler(clone, this.callback, this.request), new ResultHandler(this.callback, this.request));
                return;
            }
            // Stage one: the listener's callback field must be a String holding the nation passed
            // to the device login.
            case 0: {
                String.valueOf(o);
                ApiClient.INSTANCE.loginDevice((String) this.request.callback, new AuthSuccessCallback(this.owner, this.request, this.callback), new AuthFailureCallback(this.callback, this.request));
            }
        }
    }

    /**
     * Mode 1: processes the device login payload.
     */
    public AuthSuccessCallback(final UserSessionManager payload, final SheetStateListener request, final TaggedHolder callback) {
        this.mode = 1;
        this.owner = payload;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Mode 0: starts the device login when onSuccess fires.
     */
    public AuthSuccessCallback(final UserSessionManager payload, final String s, final SheetStateListener request, final TaggedHolder callback) {
        this.mode = 0;
        this.owner = payload;
        this.request = request;
        this.callback = callback;
    }
}
