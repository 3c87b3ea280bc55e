/*
 * Holds one translation draft: language codes and display names for both sides, a creation time
 * and three texts fixed at construction.
 */
package history;

public final class TranslationDraft {
    public final long createdAt;
    public final String imageUrl;
    public final String sourceCode;
    public final String sourceName;
    public final String sourceText;
    public final String targetCode;
    public final String targetName;
    public final String translatedText;

    public TranslationDraft(String sourceCode, String targetCode, String sourceName, String targetName, long createdAt, String sourceText, String translatedText, String imageUrl) {
        this.sourceCode = sourceCode;
        this.targetCode = targetCode;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.createdAt = createdAt;
        // Null texts become empty strings and all others are trimmed, so readers never see null
        // here; "  hi " is stored as "hi".
        this.sourceText = sourceText == null ? "" : sourceText.trim();
        this.translatedText = translatedText == null ? "" : translatedText.trim();
        this.imageUrl = imageUrl == null ? "" : imageUrl.trim();
    }
}
