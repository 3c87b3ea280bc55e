package app.language;

/**
 * One language of the bundled catalogue: its code, the catalogue's display name, the name in the
 * UI language, the English name and the short name shown in selectors.
 */
public final class LanguageEntry {
    public final String code;
    public final String displayName;
    public final String localizedName;
    public final String englishName;
    public final String selectorName;

    public LanguageEntry(String code, String displayName, String localizedName, String englishName, String selectorName) {
        this.code = code;
        this.displayName = displayName;
        this.localizedName = localizedName;
        this.englishName = englishName;
        this.selectorName = selectorName;
    }
}
