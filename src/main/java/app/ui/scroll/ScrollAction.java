package app.ui.scroll;

import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;

/**
 * Runs once a language list has laid out after being moved by code (kind 0 after the first
 * scroll, 1 after an index tap): the list's own scrolling moves the index highlight again.
 */
public final class ScrollAction implements Runnable {
    public final Object activity;
    public final int kind;

    public ScrollAction(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity instanceof AppLanguageActivity) {
            ((AppLanguageActivity) activity).programmaticScroll = false;
        } else {
            ((NativeLanguagePickerActivity) activity).pendingRefresh = false;
        }
    }
}
