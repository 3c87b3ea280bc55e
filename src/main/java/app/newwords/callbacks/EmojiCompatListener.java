package app.newwords.callbacks;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import app.network.VoxiUtils;

/**
 * The new-words book's language codes: a code is its primary language, lower case ("en-US" and
 * "en_gb" are both "en"), "zh" when there is none; a list of codes becomes the options the book
 * offers, each named in the app's language and in its own.
 */
public final class EmojiCompatListener {
    private EmojiCompatListener() {
    }

    public static String normalizeLanguageCode(String code) {
        String tag = code == null ? "" : code.trim().replace('_', '-');
        String language = tag.isEmpty() ? "" : Locale.forLanguageTag(tag).getLanguage();
        return language.isEmpty() ? "zh" : language.toLowerCase(Locale.ROOT);
    }

    /** The language's own name, or its code in capitals when the system has no name for it. */
    public static String toLanguageLabel(String displayLanguage, String code) {
        return displayLanguage != null && !displayLanguage.trim().isEmpty() ? displayLanguage.trim() : code.toUpperCase(Locale.US);
    }

    /** One option per distinct language among the codes, in their order. */
    public static List<LanguageOption> displayNames(Context context, List<String> codes) {
        Locale appLocale = VoxiUtils.getPrimaryLocale(context.getResources().getConfiguration());
        LinkedHashSet<String> languages = new LinkedHashSet<>();
        for (String code : codes) {
            languages.add(normalizeLanguageCode(code));
        }
        ArrayList<LanguageOption> options = new ArrayList<>();
        for (String language : languages) {
            Locale locale = Locale.forLanguageTag(language);
            options.add(new LanguageOption(language, toLanguageLabel(locale.getDisplayLanguage(appLocale), language),
                    toLanguageLabel(locale.getDisplayLanguage(locale), language)));
        }
        return options;
    }

    /** The offered option for code's language, or the first option when it is not offered. */
    public static String resolveSelectedCode(String code, List options) {
        String language = normalizeLanguageCode(code);
        for (Object option : options) {
            if (((LanguageOption) option).code.equalsIgnoreCase(language)) {
                return ((LanguageOption) option).code;
            }
        }
        return options.isEmpty() ? language : ((LanguageOption) options.get(0)).code;
    }
}
