/*
 * Runnable steps for SettingsActivity, chosen by mode, some of which post the next step to the
 * main handler. Mode 0 cleans cached audio and posts the result. Mode 1 clears user data and posts
 * mode 2, which restarts at MainActivity. Mode 3 posts mode 4, which refreshes the settings items.
 */
package app.settings.listeners;

import app.cache.CacheChecker;

import app.home.listeners.BooleanRunnable;
import app.network.UserSessionManager;

import android.content.Context;
import android.content.Intent;

import com.dalvetro.VoxiGo.MainActivity;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

import java.io.File;

public final class SettingsTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SettingsActivity this_ = activity;
        switch (mode) {
            case 0:
                // Runs off the main thread; the result is posted back to the UI
                Context appContext = this_.getApplicationContext().getApplicationContext();
                boolean deleted = UserSessionManager.deleteRecursively(new File(appContext.getFilesDir(), "new_words_audio"));
                // The non-short-circuit & still runs the cache check when deletion failed; both
                // must succeed for cleanupCompleted to be true.
                boolean cleanupCompleted = new CacheChecker(appContext, 1).isCacheCleared() & deleted;
                this_.mainHandler.post(new BooleanRunnable(this_, 3, cleanupCompleted));
                break;
            case 1:
                // Runs from ioExecutor after a successful request, so the data clearing stays off
                // the main handler.
                final UserSessionManager sessionManager = new UserSessionManager(this_.getApplicationContext());
                sessionManager.clearAllUserData();
                sessionManager.resetLanguagePreferences();
                this_.mainHandler.post(new SettingsTask(this_, 2));
                return;

            case 2:
                // Cleared even when the activity is gone, so the guard in DialogClickListener can
                // pass again.
                this_.isRefreshing = false;
                if (this_.isActive()) {
                    Intent intent = new Intent(this_, MainActivity.class);
                    intent.addFlags(268468224);
                    this_.startActivity(intent);
                    // Zero animation ids switch to MainActivity without a transition before this
                    // screen finishes.
                    this_.overridePendingTransition(0, 0);
                    this_.finish();
                }
                return;

            case 3:
                final SettingsTask runnable = this;
                final SettingsActivity cacheTargetActivity = runnable.activity;
                // Mode 3 only hops onto the main handler, so the refresh in mode 4 runs on that
                // handler's thread.
                cacheTargetActivity.mainHandler.post(new SettingsTask(cacheTargetActivity, 4));
                break;
            default:
                final SettingsTask uiRunnable = this;
                final SettingsActivity uiTargetActivity = uiRunnable.activity;
                // Any mode above 3 refreshes, guarded by isActive in case the screen closed while
                // the task was queued.
                if (uiTargetActivity.isActive()) uiTargetActivity.refreshBenefitItems();
                break;
        }
    }
}
