package app.audio;

import app.network.LanguageManager;
import app.recognition.settings.LanguageSelection;

import app.home.listeners.DispatchRunnable;

import android.content.Context;

import auth.login.XLoginManager;

import fenmetro.ui.FenmeTroCardHolder;
import fenmetro.ui.SwipeListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Merged holder. Built from a context, it is a screen's language settings: the context and its
 * LanguageManager. Built as (first, kind, second), kind 9 is an audio device with its name and
 * address. Built as (first, second, kind, flag), kind 24 is a scene card's swipe listener: the card
 * holder and its scene; kind 11 the X login's account lookup (users/me): the login manager and the
 * task that goes on with the account's id and user name, empty when the lookup fails.
 */
public final class AudioRouteInfo implements SwipeListener, Callback {
    public final int kind;
    public final Context context;
    public final Object languageManager;
    public final Object first;
    public final Object second;

    public AudioRouteInfo(Context context) {
        this.kind = -1;
        this.context = context;
        this.languageManager = new LanguageManager(context);
        this.first = null;
        this.second = null;
    }

    public AudioRouteInfo(Object first, int kind, Object second) {
        this.kind = kind;
        this.context = null;
        this.languageManager = null;
        this.first = first;
        this.second = second;
    }

    public AudioRouteInfo(Object first, Object second, int kind, boolean flag) {
        this(first, kind, second);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ((XLoginManager) first).handler.post(new DispatchRunnable(second, "", "", 14));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String id = "";
        String username = "";
        try (Response closing = response) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                JSONObject data = new JSONObject(body.string()).optJSONObject("data");
                id = XLoginManager.readString(data, "id");
                username = XLoginManager.readString(data, "username");
            }
        } catch (org.json.JSONException | IOException ignored) {
            // An unreadable reply counts as no account, like a failed lookup.
        }
        ((XLoginManager) first).handler.post(new DispatchRunnable(second, id, username, 14));
    }

    /**
     * A locked scene's card does not open.
     */
    @Override
    public boolean canSwipe() {
        return !((FenmeTroCardHolder) first).completed;
    }

    /**
     * The recognition page's choice: the auto-detect switch, then the recognition and translation
     * codes as stored.
     */
    public final LanguageSelection currentSelection() {
        LanguageManager manager = (LanguageManager) languageManager;
        boolean autoDetect = context.getSharedPreferences("recognition_language_settings", 0).getBoolean("auto_detect_enabled", false);
        return new LanguageSelection(autoDetect, manager.loadLanguageSettings().sourceLanguage, manager.loadLanguageSettings().targetLanguage);
    }

    /**
     * An audio device (kind 9) as "name (address)" for the logs.
     */
    public static String describe(AudioRouteInfo device) {
        return device.first + " (" + device.second + ")";
    }
}
