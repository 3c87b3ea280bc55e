package benefits;

import java.util.List;

import progress.ProgressSegment;

/**
 * The membership centre's header card: selected when real benefits exist (the bar then shows
 * segments), alternateAvatar when the earbuds are connected, the remaining minutes in firstTag.
 */
public final class MembershipHeader {
    public final boolean selected;
    public final boolean alternateAvatar;
    public final String firstTag;
    public final String title;
    public final String secondTag;
    public final float progress;
    public final List<ProgressSegment> segments;

    public MembershipHeader(boolean selected, boolean alternateAvatar, String firstTag, String title, String secondTag,
            float progress, List<ProgressSegment> segments) {
        this.selected = selected;
        this.alternateAvatar = alternateAvatar;
        this.firstTag = firstTag;
        this.title = title;
        this.secondTag = secondTag;
        this.progress = progress;
        this.segments = segments;
    }
}
