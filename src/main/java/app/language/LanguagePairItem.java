package app.language;

/**
 * A recognition and translation language pair with its label.
 */
public final class LanguagePairItem {
    public final String label;
    public final String sourceCode;
    public final String targetCode;

    public LanguagePairItem(String label, String sourceCode, String targetCode) {
        this.label = label;
        this.sourceCode = sourceCode;
        this.targetCode = targetCode;
    }
}
