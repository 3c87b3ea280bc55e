package app.ui;

/**
 * A label and whether it shows in the highlight colour.
 */
public final class HighlightInfo {
    public final String text;
    public final boolean highlighted;

    public HighlightInfo(String text, boolean highlighted) {
        this.text = text;
        this.highlighted = highlighted;
    }
}
