/*
 * One adapter row: a header when sectionTitle is non-null, otherwise a language row built from
 * languageInfo.
 */
package app.recognition.ui;

import app.language.LanguageEntry;

public final class ListItem {
    public final String sectionTitle;
    public final LanguageEntry languageInfo;

    public ListItem(String str, LanguageEntry languageEntry) {
        this.sectionTitle = str;
        this.languageInfo = languageEntry;
    }
}
