package app.settings;

/**
 * The saved language choices, each resolved against the catalogue: recognition (source),
 * translation (target), the app's language and the native language.
 */
public final class LanguageSettings {
    public final String sourceLanguage;
    public final String targetLanguage;
    public final String languageCode;
    public final String nativeLanguageCode;

    public LanguageSettings(String sourceLanguage, String targetLanguage, String languageCode, String nativeLanguageCode) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.languageCode = languageCode;
        this.nativeLanguageCode = nativeLanguageCode;
    }
}
