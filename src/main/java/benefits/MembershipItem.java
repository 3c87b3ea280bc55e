/*
 * An immutable value holding one membership benefit row's display data: every field is final and
 * set once by the constructor, so a changed row needs a new instance.
 */
package benefits;

/**
 * One benefit row of the membership centre.
 */
public final class MembershipItem {
    public final String key;
    public final int tier;
    public final String title;
    public final String usage;
    public final String detail;
    public final String status;
    public final int statusType;
    public final String expiry;
    public final String description;
    public final boolean showProgress;
    public final float progress;

    /**
     * The arguments are stored exactly as given, with no checks, so null strings or any progress
     * value pass through unchanged.
     */
    public MembershipItem(String key, int tier, String title, String usage, String detail, String status, int statusType,
            String expiry, String description, boolean showProgress, float progress) {
        this.key = key;
        this.tier = tier;
        this.title = title;
        this.usage = usage;
        this.detail = detail;
        this.status = status;
        this.statusType = statusType;
        this.expiry = expiry;
        this.description = description;
        this.showProgress = showProgress;
        this.progress = progress;
    }
}
