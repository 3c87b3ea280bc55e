package app.newwords.callbacks;

/**
 * A language the new-words book can show: its code, its name in the app language and its own
 * name.
 */
public final class LanguageOption {
    public final String code;
    public final String name;
    public final String nativeName;

    public LanguageOption(String code, String name, String nativeName) {
        this.code = code;
        this.name = name;
        this.nativeName = nativeName;
    }
}
