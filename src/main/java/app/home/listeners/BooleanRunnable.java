package app.home.listeners;

import app.fenmetro.task.BluetoothEventListener;
import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

/**
 * Merged runnable with a flag. Kind 2: the device's recording notification reached the sentence
 * test; on, a device session starts (the device asked for it, so no start command is sent); off,
 * a running device session stops. Kind 3: the settings page's cache clearing ended, with whether
 * all of it was deleted; the page takes taps again and says how it went.
 */
public final class BooleanRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final boolean value;

    public BooleanRunnable(Object target, int kind, boolean value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            SettingsActivity settings = (SettingsActivity) target;
            settings.isFetching = false;
            if (settings.isActive()) {
                VoxiUtils.showResourceToast(settings, value ? R.string.settings_clear_cache_done : R.string.settings_clear_cache_failed, VoxiUtils.getToastOffsetPx(settings), 0);
            }
            return;
        }
        SentenceTestActivity activity = ((BluetoothEventListener) target).activity;
        if (value) {
            activity.startSession(4, false);
        } else if (activity.isBlePlaybackActive()) {
            activity.stopSession(false, true);
        }
    }
}
