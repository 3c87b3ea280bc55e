package accountverification;

import androidx.activity.OnBackPressedCallback;

/**
 * Toggle setEnabled to block or restore normal back navigation.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    @Override
    public final void handleOnBackPressed() {
        // Back presses are swallowed while this callback is enabled
    }

    public BackPressCallback(boolean enabled) {
        super(enabled);
    }
}
