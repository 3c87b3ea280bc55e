package history;

/**
 * One translation on the home screen's list, as TranslationHistoryStore keeps it. The image field
 * holds "__pending__", "__no_image__" or the path of the record's image file.
 */
public final class TranslationRecord {
    public final long recordId;
    public final String turnId;
    public final String sourceLanguageCode;
    public final String translatedLanguageCode;
    public final String languagePair;
    public final long createdAt;
    public final String sourceText;
    public final String translatedText;
    public final int backgroundColorResId;
    public final String imageUrl;

    public TranslationRecord(long recordId, String turnId, String sourceLanguageCode, String translatedLanguageCode, String languagePair, long createdAt, String sourceText, String translatedText, int backgroundColorResId, String imageUrl) {
        this.recordId = recordId;
        this.turnId = turnId;
        this.sourceLanguageCode = sourceLanguageCode;
        this.translatedLanguageCode = translatedLanguageCode;
        this.languagePair = languagePair;
        this.createdAt = createdAt;
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.backgroundColorResId = backgroundColorResId;
        this.imageUrl = imageUrl;
    }

    /**
     * True when the image field names a file rather than a marker.
     */
    public final boolean hasImageFile() {
        return imageUrl != null && !imageUrl.trim().isEmpty() && !"__pending__".equals(imageUrl) && !"__no_image__".equals(imageUrl);
    }
}
