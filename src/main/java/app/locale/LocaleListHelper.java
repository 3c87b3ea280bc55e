/*
 * Static shortcuts for making an empty or given platform LocaleList.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Builds platform LocaleLists.
 */
public final class LocaleListHelper {
    /**
     * Only static factories; no instance is made.
     */
    private LocaleListHelper() {
    }

    public static LocaleList getEmptyList() {
        return new LocaleList();
    }

    public static LocaleList fromLocales(Locale... locales) {
        return new LocaleList(locales);
    }
}
