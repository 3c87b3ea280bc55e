package app.locale;

import app.localedata.LikelySubtags;

import java.util.Locale;

public abstract class LocaleUtils {

    public static final Locale[] PSEUDO_LOCALES = {new Locale("en", "XA"), new Locale("ar", "XB")};

    public static Locale parseLocale(String languageTag) {
        return Locale.forLanguageTag(languageTag);
    }

    public static boolean isSameLocale(Locale first, Locale second) {
        if (first.equals(second)) {
            return true;
        }

        // Languages must be equal.
        if (!first.getLanguage().equals(second.getLanguage())) {
            return false;
        }
        // Pseudo-locales only match themselves.
        for (Locale localeInfo : PSEUDO_LOCALES) {
            // Either side being a pseudo-locale fails here, because two equal locales already
            // returned true above.
            if (localeInfo.equals(first) || localeInfo.equals(second)) {
                return false;
            }
        }

        // Without a resolved script, compare countries (an empty country matches any);
        // otherwise the resolved scripts must be equal.
        String firstLSR = LikelySubtags.getScript(LikelySubtags.addLikelySubtags(LikelySubtags.forLocale(first)));
        // An empty first country matches any second country, so "en" matches "en-GB".
        if (firstLSR.isEmpty()) {
            String firstCountry = first.getCountry();
            return firstCountry.isEmpty() || firstCountry.equals(second.getCountry());
        }
        return firstLSR.equals(LikelySubtags.getScript(LikelySubtags.addLikelySubtags(LikelySubtags.forLocale(second))));
    }

}
