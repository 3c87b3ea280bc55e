/*
 * Wraps a platform LocaleList in a LocaleListWrapper and builds one from a comma-separated string
 * of language tags, parsing each tag in order with LocaleUtils. Equality goes through the wrapper,
 * while the hash code and text come straight from the wrapped list.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    /**
     * Shared instance that forLanguageTag returns for null or empty input, so that method never
     * returns null.
     */
    public static final LocaleListCompat EMPTY;

    static {
        EMPTY = new LocaleListCompat(new LocaleListWrapper(LocaleListHelper.getEmptyList()));
    }

    public final LocaleListWrapper wrapped;

    public LocaleListCompat(LocaleListWrapper wrapped) {
        this.wrapped = wrapped;
    }

    public static LocaleListCompat forLanguageTags(String tags) {
        if (tags == null || tags.isEmpty()) {
            return EMPTY;
        } else {
            // The -1 limit keeps trailing empty entries, so "en," yields two array slots and the
            // second is parsed from an empty tag.
            String[] languageTags = tags.split(",", -1);
            Locale[] locales = new Locale[languageTags.length];
            for (int i = 0; i < locales.length; i++) {
                locales[i] = LocaleUtils.parseLocale(languageTags[i]);
            }
            LocaleList impl = LocaleListHelper.fromLocales(locales);
            return new LocaleListCompat(new LocaleListWrapper(impl));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocaleListCompat)) {
            return false;
        }
        LocaleListCompat other = (LocaleListCompat) obj;
        return wrapped.equals(other.wrapped);
    }

    @Override
    public int hashCode() {
        return wrapped.localeList.hashCode();
    }

    @Override
    public String toString() {
        return wrapped.localeList.toString();
    }
}
