package plans;

/**
 * One row of the settings list: view type 0 is the plan card (plan), any other an item row with
 * its action id, icon, title and subtitle; a highlighted row is drawn on its own background, and
 * only an enabled row reacts to a tap.
 */
public final class PlanCard {
    public final int viewType;
    public final int id;
    public final int iconRes;
    public final boolean highlighted;
    public final String title;
    public final String subtitle;
    public final boolean enabled;
    public final PlanInfo plan;

    public PlanCard(int viewType, int id, int iconRes, boolean highlighted, String title, String subtitle, boolean enabled, PlanInfo plan) {
        this.viewType = viewType;
        this.id = id;
        this.iconRes = iconRes;
        this.highlighted = highlighted;
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.plan = plan;
    }

    /**
     * An enabled item row.
     */
    public PlanCard(String title, int id, int iconRes, String subtitle) {
        this(1, id, iconRes, false, title, subtitle, true, null);
    }
}
