package app.localedata;

import android.icu.util.ULocale;

import java.util.Locale;

/**
 * ICU's likely-subtags data: "zh-TW" maximizes to "zh-Hant-TW", whose script is "Hant".
 */
public final class LikelySubtags {
    private LikelySubtags() {
    }

    public static ULocale forLocale(Locale locale) {
        return ULocale.forLocale(locale);
    }

    public static ULocale addLikelySubtags(ULocale locale) {
        return ULocale.addLikelySubtags(locale);
    }

    public static String getScript(ULocale locale) {
        return locale.getScript();
    }
}
