package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.UserProfile;

import org.json.JSONException;

/**
 * Process-wide singleton that persists one user profile in private SharedPreferences; the profile
 * methods synchronize on the instance.
 */
public final class AccountManager {
    public static final AccountManager instance;
    public volatile Context account;
    public volatile UserProfile logoutFlagSet = null;

    static {
        AccountManager manager = new AccountManager();
        // No application context may exist yet; getPreferences retries the lookup when needed.
        manager.account = findApplicationContext();
        instance = manager;
    }

    public void loadAccount() {
        synchronized (this) {
            SharedPreferences account = getPreferences();
            if (account == null) {
                logoutFlagSet = null;
                return;
            }

            // A missing, empty or malformed stored profile leaves no cached profile.
            String json = account.getString("VoxiGo.AccountProfile", null);
            if (json == null || json.isEmpty()) {
                logoutFlagSet = null;
                return;
            }

            try {
                logoutFlagSet = UserProfile.fromJson(json);
            } catch (JSONException e) {
                logoutFlagSet = null;
            }
        }
    }

    public void saveAccount(@Nullable UserProfile payload) {
        synchronized (this) {
            if (payload == null) {
                return;
            }

            SharedPreferences account = getPreferences();
            if (account == null) {
                return;
            }

            UserProfile normalized = payload;
            // normalize changes the caller's object, and that same object becomes the cached
            // profile. A JSONException from toJson keeps the previous profile.
            normalized.normalize();
            try {
                account.edit()
                        .putString("VoxiGo.AccountProfile", normalized.toJson())
                        .apply();
                this.logoutFlagSet = normalized;
            } catch (JSONException ignored) {
                // Ignore
            }
        }
    }

    public void clearLogoutFlag() {
        synchronized (this) {
            SharedPreferences account = getPreferences();
            if (account == null) {
                return;
            }
            // commit writes synchronously, unlike the apply used in saveAccount.
            account.edit().remove("VoxiGo.UserLoggedOut").commit();
        }
    }

    public boolean isLoggedOut() {
        synchronized (this) {
            SharedPreferences account = getPreferences();
            return account != null && account.getBoolean("VoxiGo.UserLoggedOut", false);
        }
    }

    /**
     * No-op when no profile is loaded. Runs the callback under the lock, then saves; the nested
     * synchronized call re-enters the same monitor.
     */
    public void withAccount(@NonNull AccountCallback callback) {
        synchronized (this) {
            if (logoutFlagSet == null) {
                return;
            }
            callback.apply(this.logoutFlagSet);
            saveAccount(this.logoutFlagSet);
        }
    }

    public SharedPreferences getPreferences() {
        if (this.account == null) {
            this.account = findApplicationContext();
        }
        return this.account != null
                ? this.account.getSharedPreferences("voxigo_account_manager", Context.MODE_PRIVATE)
                : null;
    }

    /**
     * Looks up the current application by reflection; any failure gives null.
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
