package history;

/**
 * One row of the home screen's settings panel: its id, icon and texts.
 */
public final class PanelItem {
    public final int id;
    public final int iconRes;
    public final String title;
    public final String subtitle;
    public final String contentDescription;

    public PanelItem(int id, int iconRes, String title, String subtitle, String contentDescription) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.contentDescription = contentDescription;
    }
}
