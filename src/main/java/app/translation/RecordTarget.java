/*
 * Immutable pair of one word and its language, with a key that identifies a single lookup.
 */
package app.translation;

import java.util.Locale;

public final class RecordTarget {
    public final String text;
    public final String lang;
    public final String key;

    /**
     * For example, ("Hello", "EN") gives the key "en|hello".
     */
    public RecordTarget(String text, String lang) {
        this.text = text;
        this.lang = lang;
        // Lookup key: language and text, both lower-cased.
        this.key = lang.toLowerCase(Locale.ROOT) + "|" + text.toLowerCase(Locale.ROOT);
    }

    /**
     * Stores the key exactly as given; the third argument is ignored.
     */
    public RecordTarget(String text, String lang, String ignored, String key) {
        this.text = text;
        this.lang = lang;
        this.key = key;
    }
}
