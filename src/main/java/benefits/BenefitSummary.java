package benefits;

import java.util.List;

/**
 * The membership centre's content: its section texts, the header card and the benefit rows.
 * loaded is false while the account has no quota snapshot; the list then shows nothing.
 */
public final class BenefitSummary {
    public final String sectionTitle;
    public final String sectionSubtitle;
    public final String sectionHint;
    public final String ideaText;
    public final MembershipHeader header;
    public final List<MembershipItem> items;
    public final boolean loaded;

    public BenefitSummary(String sectionTitle, String sectionSubtitle, String sectionHint, String ideaText,
            MembershipHeader header, List<MembershipItem> items, boolean loaded) {
        this.sectionTitle = sectionTitle;
        this.sectionSubtitle = sectionSubtitle;
        this.sectionHint = sectionHint;
        this.ideaText = ideaText;
        this.header = header;
        this.items = items;
        this.loaded = loaded;
    }
}
