package permissions;

/**
 * A permission card: its kind (1 nearby devices, 2 microphone, 3 camera), icon, title, summary,
 * the status tag, its colours, and whether the permission is granted, which leaves the card
 * without action.
 */
public final class CardEntry {
    public final int kind;
    public final long id;
    public final int iconRes;
    public final String title;
    public final String subtitle;
    public final String tag;
    public final int color;
    public final int backgroundColor;
    public final boolean granted;

    public CardEntry(int kind, int iconRes, String title, String subtitle, String tag, int color, int backgroundColor, boolean granted) {
        this.kind = kind;
        this.id = kind;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.tag = tag;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.granted = granted;
    }
}
