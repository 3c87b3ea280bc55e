/*
 * Keeps one account profile for the whole process, cached in memory and stored as JSON in a
 * private SharedPreferences file, together with a stored logged-out flag. The singleton finds the
 * application context through reflection when the class loads. getPreferences() retries that
 * lookup on every call while the context is still null, so each method does nothing, or reports no
 * profile, when no context can be found. loadAccount() has to fill the cache before withAccount()
 * has anything to work on; withAccount() lets a callback edit the cached profile and then saves
 * it.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.UserProfile;

import org.json.JSONException;

public final class AccountManager {
    /**
     * Built in the static initializer. Its context can be null if no application existed yet when
     * the class loaded.
     */
    public static final AccountManager instance;
    public volatile Context context;
    public volatile UserProfile profile = null;

    static {
        AccountManager manager = new AccountManager();
        manager.context = findApplicationContext();
        instance = manager;
    }

    /**
     * Replaces the cache from storage. A missing preferences file, a missing or empty entry, or
     * JSON that fails to parse all set profile to null instead of keeping the previous value.
     */
    public void loadAccount() {
        synchronized (this) {
            SharedPreferences preferences = getPreferences();
            if (preferences == null) {
                profile = null;
                return;
            }

            String json = preferences.getString("VoxiGo.AccountProfile", null);
            if (json == null || json.isEmpty()) {
                profile = null;
                return;
            }

            try {
                profile = UserProfile.fromJson(json);
            } catch (JSONException e) {
                profile = null;
            }
        }
    }

    /**
     * Null input and a missing preferences file are ignored. normalize() is called on the caller's
     * own object, and the cache is updated only after toJson() succeeds, so a JSONException leaves
     * both storage and cache unchanged. apply() makes the value visible to readers of these
     * preferences at once but writes it to disk later.
     */
    public void saveAccount(@Nullable UserProfile payload) {
        synchronized (this) {
            if (payload == null) {
                return;
            }

            SharedPreferences preferences = getPreferences();
            if (preferences == null) {
                return;
            }

            UserProfile normalized = payload;
            normalized.normalize();
            try {
                preferences.edit()
                        .putString("VoxiGo.AccountProfile", normalized.toJson())
                        .apply();
                this.profile = normalized;
            } catch (JSONException ignored) {
                // Ignore
            }
        }
    }

    public void clearLogoutFlag() {
        synchronized (this) {
            SharedPreferences preferences = getPreferences();
            if (preferences == null) {
                return;
            }
            // commit() writes synchronously, unlike the apply() used for the profile, so the flag
            // is already gone from disk when this returns.
            preferences.edit().remove("VoxiGo.UserLoggedOut").commit();
        }
    }

    /**
     * Returns false both when the flag is absent and when no preferences are available.
     */
    public boolean isLoggedOut() {
        synchronized (this) {
            SharedPreferences preferences = getPreferences();
            return preferences != null && preferences.getBoolean("VoxiGo.UserLoggedOut", false);
        }
    }

    /**
     * Does nothing until a profile is cached, for example by loadAccount(). The callback runs
     * while this monitor is held. The nested saveAccount() call enters the same lock again, which
     * Java's reentrant monitors allow.
     */
    public void withAccount(@NonNull AccountCallback callback) {
        synchronized (this) {
            if (profile == null) {
                return;
            }
            callback.apply(this.profile);
            saveAccount(this.profile);
        }
    }

    /**
     * Not synchronized itself. A null result means no application context could be found yet.
     */
    public SharedPreferences getPreferences() {
        if (this.context == null) {
            this.context = findApplicationContext();
        }
        return this.context != null
                ? this.context.getSharedPreferences("voxigo_account_manager", Context.MODE_PRIVATE)
                : null;
    }

    /**
     * Asks the platform's ActivityThread for the current application through reflection. Any
     * reflection failure, or a result that is not a Context, gives null instead of an exception.
     */
    @Nullable
    public static Context findApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object app = activityThread.getDeclaredMethod("currentApplication").invoke(null);
            return app instanceof Context ? ((Context) app).getApplicationContext() : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
