/*
 * Holds the eight colour values of one scene card as final fields set only by the constructor, so
 * a card's whole colour set travels as one value that cannot change.
 */
package fenmetro.ui;

/**
 * The colours of one scene card: its background, the action panel, the texts and the tags.
 */
public final class PlanViewHolder {
    public final int cardColor;
    public final int panelColor;
    public final int titleColor;
    public final int subtitleColor;
    public final int statColor;
    /**
     * These three tag colours are for the label text, its fill and its outline.
     */
    public final int tagTextColor;
    public final int tagFillColor;
    public final int tagStrokeColor;

    public PlanViewHolder(int cardColor, int panelColor, int titleColor, int subtitleColor, int statColor, int tagTextColor, int tagFillColor, int tagStrokeColor) {
        this.cardColor = cardColor;
        this.panelColor = panelColor;
        this.titleColor = titleColor;
        this.subtitleColor = subtitleColor;
        this.statColor = statColor;
        this.tagTextColor = tagTextColor;
        this.tagFillColor = tagFillColor;
        this.tagStrokeColor = tagStrokeColor;
    }
}
