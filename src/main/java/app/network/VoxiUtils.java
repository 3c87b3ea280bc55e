package app.network;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The UI helpers that the app's screens share.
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
}
