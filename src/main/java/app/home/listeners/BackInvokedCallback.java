package app.home.listeners;

import android.window.OnBackInvokedCallback;

import androidx.activity.OnBackPressedCallback;

import com.dalvetro.VoxiGo.HomeActivity;

/**
 * Back on the home screen sends the app to the background instead of closing the screen, so a
 * running session and the earbuds' connection go on; the same callback serves the AndroidX
 * dispatcher and, from API 34, the platform's.
 */
public final class BackInvokedCallback extends OnBackPressedCallback implements OnBackInvokedCallback {
    public final HomeActivity activity;

    public BackInvokedCallback(HomeActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.moveTaskToBack(true);
    }

    @Override
    public void onBackInvoked() {
        activity.moveTaskToBack(true);
    }
}
