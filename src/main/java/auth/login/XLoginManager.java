/*
 * Runs an OAuth 2.0 authorization-code login with PKCE against X and keeps each attempt across
 * process death. startLogin makes a random verifier and state, stores them with the flags through
 * clearState and then saveState, and opens the authorize page. handleRedirect later reloads those
 * fields with restoreState, checks the returned state and exchanges the code together with the
 * stored verifier. Field changes that must outlive the browser trip are followed by saveState,
 * because the redirect may reach a new process where only the preferences remain. saveToBundle and
 * restoreFromBundle copy the flags, target, state and verifier into and out of a screen's saved
 * state.
 */
package auth.login;

import app.home.listeners.DispatchRunnable;
import app.wrapper.TaggedHolder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.dalvetro.VoxiGo.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * The X login (OAuth 2.0 with PKCE): startLogin opens X's authorize page in the browser, the
 * redirect comes back through XLoginCallbackActivity to handleRedirect, which exchanges the code for
 * tokens; the token reply, the account lookup (users/me) and the backend's login_x go on from
 * there. The attempt is kept in the preferences "x_login_manager" (and in a screen's saved state),
 * so it survives the trip through the browser.
 */
public final class XLoginManager {
    /**
     * clearState clears this whole preference file, so any other value kept in it is lost as well.
     */
    public static final String PREFS = "x_login_manager";
    public static final String AUTHORIZE_URL = "https://x.com/i/oauth2/authorize";
    public static final String TOKEN_URL = "https://api.x.com/2/oauth2/token";
    /**
     * Space-separated, as the single scope query parameter carries them; Uri.Builder encodes the
     * spaces.
     */
    public static final String SCOPES = "tweet.read users.read offline.access";

    public final Context context;
    /**
     * Used to post redirect failures so that they are delivered later on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The token exchange is enqueued on this client and runs asynchronously.
     */
    public final OkHttpClient httpClient = new OkHttpClient();
    /**
     * True from startLogin until clearState; handleRedirect ignores redirects while it is false.
     */
    public boolean inProgress;
    public boolean awaitingRedirect;
    public boolean loginFinished;
    public boolean loginSucceeded;
    /**
     * Set through normalizeCallbackTarget in startLogin and emptied by clearState.
     */
    public String callbackTarget = "";
    /**
     * Random for each attempt; a redirect whose state differs from this value is treated as a
     * failure.
     */
    public String state = "";
    /**
     * The PKCE verifier whose SHA-256 went out as the challenge; the token exchange sends it so
     * the token endpoint can match the two.
     */
    public String codeVerifier = "";

    public XLoginManager(Context context) {
        // Keeps the application context, so the manager does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Loads any stored attempt, so a manager built in a new process sees the login that is
        // under way.
        restoreState();
    }

    public static String toTrimmedString(Object value) {
        // Null gives "", anything else its trimmed toString(), e.g. "  abc " gives "abc".
        return value == null ? "" : value.toString().trim();
    }

    /**
     * The field's text, or "" for a missing JSON object, field or JSON null.
     */
    public static String readString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so JSON null never reaches
        // optString and never comes back as text.
        if (json == null || json.isNull(key)) {
            return "";
        }
        return toTrimmedString(json.optString(key, ""));
    }

    /**
     * The screen a redirect returns to: "personal_center", else the account verification screen.
     */
    public static String normalizeCallbackTarget(String target) {
        // Example: " Personal_Center " gives personal_center; null, "" or any other value gives
        // account_verification.
        String normalized = toTrimmedString(target).toLowerCase(Locale.US);
        return "personal_center".equals(normalized) ? normalized : "account_verification";
    }

    /**
     * An error reply's text: its error_description, error or detail, else the raw body, else the
     * default message with the HTTP status.
     */
    public static String describeError(XLoginManager manager, JSONObject json, String body, int code) {
        // The keys are tried in this order and the first non-empty one wins; e.g. error
        // "invalid_grant" with no error_description returns invalid_grant.
        for (String key : new String[]{"error_description", "error", "detail"}) {
            String text = readString(json, key);
            if (!text.isEmpty()) {
                return text;
            }
        }
        String raw = toTrimmedString(body);
        // With an empty body and code 401 this gives the login-failed text followed by " (HTTP
        // 401)".
        return raw.isEmpty() ? manager.defaultErrorMessage() + " (HTTP " + code + ")" : raw;
    }

    public String defaultErrorMessage() {
        return context.getString(R.string.account_error_login_failed);
    }

    public SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void restoreState() {
        SharedPreferences prefs = preferences();
        // Every key carries the PREFS name as a prefix; saveState, saveToBundle and
        // restoreFromBundle use the same strings, so a renamed key must be changed in each of
        // them.
        inProgress = prefs.getBoolean("x_login_manager.login_in_progress", false);
        awaitingRedirect = prefs.getBoolean("x_login_manager.awaiting_redirect", false);
        loginFinished = prefs.getBoolean("x_login_manager.login_finished", false);
        loginSucceeded = prefs.getBoolean("x_login_manager.login_succeeded", false);
        callbackTarget = prefs.getString("x_login_manager.callback_target", "");
        state = prefs.getString("x_login_manager.state", "");
        codeVerifier = prefs.getString("x_login_manager.code_verifier", "");
    }

    public void saveState() {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a restoreState that follows already reads the new values.
        preferences().edit()
                .putBoolean("x_login_manager.login_in_progress", inProgress)
                .putBoolean("x_login_manager.awaiting_redirect", awaitingRedirect)
                .putBoolean("x_login_manager.login_finished", loginFinished)
                .putBoolean("x_login_manager.login_succeeded", loginSucceeded)
                .putString("x_login_manager.callback_target", callbackTarget)
                .putString("x_login_manager.state", state)
                .putString("x_login_manager.code_verifier", codeVerifier)
                .apply();
    }

    /**
     * A recreated screen takes the attempt from its saved state; without one, the stored attempt
     * stays.
     */
    public void restoreFromBundle(Bundle bundle) {
        // A bundle without the in-progress key holds no saved attempt.
        if (bundle == null || !bundle.containsKey("x_login_manager.login_in_progress")) {
            return;
        }
        // The bundle's values replace the fields and are written straight back, so the preferences
        // match the recreated screen; loginFinished and loginSucceeded are not in the bundle and
        // keep their stored values.
        inProgress = bundle.getBoolean("x_login_manager.login_in_progress");
        awaitingRedirect = bundle.getBoolean("x_login_manager.awaiting_redirect");
        // toTrimmedString turns a missing string into "" rather than null.
        callbackTarget = toTrimmedString(bundle.getString("x_login_manager.callback_target"));
        state = toTrimmedString(bundle.getString("x_login_manager.state"));
        codeVerifier = toTrimmedString(bundle.getString("x_login_manager.code_verifier"));
        saveState();
    }

    public void saveToBundle(Bundle bundle) {
        // Writes the same keys that restoreFromBundle reads.
        bundle.putBoolean("x_login_manager.login_in_progress", inProgress);
        bundle.putBoolean("x_login_manager.awaiting_redirect", awaitingRedirect);
        bundle.putString("x_login_manager.callback_target", callbackTarget);
        bundle.putString("x_login_manager.state", state);
        bundle.putString("x_login_manager.code_verifier", codeVerifier);
    }

    public void clearState() {
        // Each of the seven fields goes back to its default before the file is wiped, so memory
        // and storage agree.
        inProgress = false;
        awaitingRedirect = false;
        loginFinished = false;
        loginSucceeded = false;
        callbackTarget = "";
        state = "";
        codeVerifier = "";
        // clear removes every key in the PREFS file, not only the ones written by saveState.
        preferences().edit().clear().apply();
    }

    /**
     * Opens X's authorize page. Returns null once the browser is opened, else the error to show
     * (no client id configured, no browser).
     */
    public String startLogin(Activity activity, String target) {
        // Without a configured client id no authorize request can be made, so the error is
        // returned before any state changes.
        String clientId = toTrimmedString(context.getString(R.string.x_client_id));
        if (clientId.isEmpty()) {
            return defaultErrorMessage();
        }
        SecureRandom random = new SecureRandom();
        // 32 random bytes give a 43-character base64url verifier, within the 43 to 128 characters
        // that PKCE allows.
        byte[] verifierBytes = new byte[32];
        random.nextBytes(verifierBytes);
        // 16 random bytes give a 22-character state.
        byte[] stateBytes = new byte[16];
        random.nextBytes(stateBytes);
        String verifier = base64Url(verifierBytes);
        String challenge;
        try {
            // S256 challenge: the SHA-256 of the verifier's ASCII bytes, base64url-encoded without
            // padding, as the code_challenge_method parameter below declares.
            challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            return defaultErrorMessage();
        }
        // The old attempt is wiped first, so stale flags or an earlier verifier cannot mix with
        // the new one.
        clearState();
        inProgress = true;
        awaitingRedirect = true;
        callbackTarget = normalizeCallbackTarget(target);
        state = base64Url(stateBytes);
        codeVerifier = verifier;
        // Saved before the browser opens, because the redirect may reach a process that has only
        // the preferences.
        saveState();
        // appendQueryParameter encodes each value, including the spaces in SCOPES.
        Uri uri = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", context.getString(R.string.x_redirect_uri))
                .appendQueryParameter("scope", SCOPES)
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
        try {
            // Without a browser the attempt that was just saved is wiped again, so nothing stays
            // marked in progress.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            clearState();
            return defaultErrorMessage();
        }
        return null;
    }

    /**
     * Takes the redirect of the attempt under way: false when the intent is not one. A cancel
     * or a failure goes to onComplete; a code is exchanged for tokens, which reach onResult.
     */
    public boolean handleRedirect(Intent intent, AuthResultListener onResult, CompletionListener onComplete) {
        Uri data = intent == null ? null : intent.getData();
        // Only an intent whose data starts with the configured redirect URI belongs to this login;
        // for any other intent false lets the caller handle it.
        if (data == null || !data.toString().startsWith(context.getString(R.string.x_redirect_uri))) {
            return false;
        }
        // Reloads from the preferences because this manager may be a new one, not the one that
        // called startLogin.
        restoreState();
        if (!inProgress) {
            return false;
        }
        String error = toTrimmedString(data.getQueryParameter("error"));
        String code = toTrimmedString(data.getQueryParameter("code"));
        awaitingRedirect = false;
        // access_denied is the OAuth error for a user who declined; it is reported as a cancel
        // with no message, and the attempt is wiped.
        if ("access_denied".equals(error)) {
            clearState();
            onComplete.onComplete("", true);
            return true;
        }
        // Any other error, a missing code or a state that differs from the stored one fails; e.g.
        // stored state "abc" against returned "abd" fails even when a code is present.
        if (!error.isEmpty() || code.isEmpty() || !state.equals(toTrimmedString(data.getQueryParameter("state")))) {
            String message = toTrimmedString(data.getQueryParameter("error_description"));
            // The provider's error_description is shown when present, else the login-failed text;
            // posting it means onComplete runs only after handleRedirect has returned true.
            handler.post(new DispatchRunnable(13, this, onComplete, message.isEmpty() ? defaultErrorMessage() : message));
            return true;
        }
        // Both flags are stored before the network call starts.
        loginFinished = true;
        loginSucceeded = true;
        saveState();
        // The exchange repeats the client_id and redirect_uri of the authorize request and adds
        // the stored verifier so the code can be checked against the earlier challenge.
        FormBody body = new FormBody.Builder()
                .add("code", code)
                .add("grant_type", "authorization_code")
                .add("client_id", toTrimmedString(context.getString(R.string.x_client_id)))
                .add("redirect_uri", context.getString(R.string.x_redirect_uri))
                .add("code_verifier", codeVerifier)
                .build();
        Request request = new Request.Builder().url(TOKEN_URL).post(body).header("Accept", "application/json").build();
        // enqueue returns at once and runs the call on OkHttp's threads; TaggedHolder receives the
        // reply together with both listeners and this manager.
        httpClient.newCall(request).enqueue(new TaggedHolder(onComplete, onResult, this, 6, false));
        return true;
    }

    public static String base64Url(byte[] bytes) {
        // URL_SAFE uses - and _ in place of + and /, NO_PADDING drops the trailing =, and NO_WRAP
        // keeps it on one line, which gives the base64url form that the verifier, challenge and
        // state need.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
