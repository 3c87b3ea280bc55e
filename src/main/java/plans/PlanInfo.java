package plans;

import progress.ProgressSegment;

import java.util.List;

/**
 * The settings' plan card: whether the user has any benefit (selected) and the earbuds are
 * connected (alternateAvatar), the total shown as its title, the connection and benefit tags, the
 * note, the button's text, and the remaining share with its segments.
 */
public final class PlanInfo {
    public final boolean selected;
    public final boolean alternateAvatar;
    public final String title;
    public final String firstTag;
    public final String secondTag;
    public final String note;
    public final String buttonText;
    public final float progress;
    public final List<ProgressSegment> segments;

    public PlanInfo(boolean selected, boolean alternateAvatar, String title, String firstTag, String secondTag, String note, String buttonText, float progress, List<ProgressSegment> segments) {
        this.selected = selected;
        this.alternateAvatar = alternateAvatar;
        this.title = title;
        this.firstTag = firstTag;
        this.secondTag = secondTag;
        this.note = note;
        this.buttonText = buttonText;
        this.progress = progress;
        this.segments = segments;
    }
}
