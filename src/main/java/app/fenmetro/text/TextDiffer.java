package app.fenmetro.text;

import app.network.LanguageManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The sentence test's texts: the scene's strings in the app language, and the tokens that an
 * expected sentence and a recognized one are compared by.
 */
public final class TextDiffer {
    public final Context context;

    public TextDiffer(Context context) {
        this.context = context;
    }

    /**
     * Simplified Chinese, Traditional Chinese or English, after the app language.
     */
    public final String localized(String simplified, String traditional, String english) {
        String language = new LanguageManager(context).resolveSystemLanguage().toLowerCase(Locale.ROOT);
        if (language.equals("zh-tw") || language.equals("zh-hk") || language.startsWith("zh-hant")) {
            return traditional;
        }
        return language.startsWith("zh") ? simplified : english;
    }

    public static String normalizeTitle(String title) {
        return title == null ? "" : title.trim();
    }

    /**
     * True when the text holds CJK characters, which have no spaces to split words on.
     */
    public static boolean needsCharSplit(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-case letters and digits only, one token a character or a word.
     */
    public static List<String> tokenize(String text, boolean byChar) {
        List<String> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        StringBuilder word = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
            } else if (byChar) {
                tokens.add(String.valueOf(c));
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }

    public static List<String> splitWords(String text) {
        return tokenize(text, false);
    }

    /**
     * The words a sentence is compared by; CJK text is taken a character at a time.
     */
    public static List<String> diffWords(String text, List<String> words) {
        return needsCharSplit(text) ? tokenize(text, true) : words;
    }

    /**
     * The message's turn_id as a number, or null when it is missing or not a number.
     */
    public static Long extractTurnId(Map payload) {
        Object value = payload == null ? null : payload.get("turn_id");
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
