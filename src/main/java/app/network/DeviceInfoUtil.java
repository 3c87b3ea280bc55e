package app.network;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Reads facts about the phone: the country the system is set to, and the country the app
 * started with.
 */
public final class DeviceInfoUtil {
    private DeviceInfoUtil() {
    }

    /**
     * The upper-case region of the system's first locale, or "" when it has none.
     */
    public static String getSystemCountryCode() {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
        return locale.getCountry().trim().toUpperCase(Locale.US);
    }

    /**
     * Saves the start-up country with where it came from ("system" or "location"), in the
     * start-up preferences.
     */
    public static void saveStartupCountry(Context context, String countryCode, String source) {
        context.getSharedPreferences("voxigo_startup_consent", 0).edit()
                .putString("startup_country_code", countryCode.trim().toUpperCase(Locale.US))
                .putString("startup_country_source", source)
                .apply();
    }
}
