package app.network;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The helpers that the app's screens share: locale contexts, and facts about the phone such as
 * the country the system is set to and the country the app started with.
 */
public final class VoxiUtils {
    private VoxiUtils() {
    }

    /**
     * A context whose resources use the given language tag, such as "zh-CN"; a blank tag keeps the
     * base context.
     */
    public static Context wrapWithLocale(Context base, String languageTag) {
        if (languageTag == null || languageTag.trim().isEmpty()) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(languageTag.trim());
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(configuration);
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
