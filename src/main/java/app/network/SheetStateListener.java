package app.network;

import app.util.UserProfile;

/**
 * A login attempt: whether it came from a stored account, the nation it was made for, the stored
 * profile and its source. The bottom- and side-sheet settling kinds, which reach the sheets'
 * private views, stay Material's own.
 */
public final class SheetStateListener {
    public boolean attached;
    public final Object callback;
    public int lastSlide;
    public final int type;
    public final Object target;

    /**
     * Stores the given flag and slide value directly; no task is created here.
     */
    public SheetStateListener(boolean z, String str, UserProfile userProfile, int i) {
        this.type = 0;
        this.attached = z;
        this.callback = str;
        this.target = userProfile;
        this.lastSlide = i;
    }
}
