/*
 * Applies a volume value on whichever thread runs it, with kind picking the target type. Kind 0
 * updates the level meter of HomeActivity's start panel, and any other kind sets a
 * TtsAudioPlayer's volume. The target must therefore match the kind, or the cast throws.
 */
package app.home.listeners;

import java.util.Arrays;

import support.SharedState;
import app.network.TtsAudioPlayer;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.home.start.view.HomeStartPanelView;
import com.dalvetro.VoxiGo.home.start.view.HomeVolumeBarsView;

public final class VolumeUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final float value;

    public VolumeUpdateTask(Object target, float value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeActivity activity = (HomeActivity) target;
                float volume = value;
                final int kSrcDefault = HomeActivity.DEFAULT_SOURCE_CODE;
                // Does nothing unless the activity is usable and home recording is on, and also
                // when no start panel presenter exists.
                if (!activity.isUsable() || !activity.homeRecordingActive) {
                    return;
                }
                SharedState panel = activity.startPanelPresenter;
                if (panel == null) {
                    return;
                }
                // Applies while the router is playing and the active source is anything but 4;
                // otherwise the measured volume is shown.
                if (activity.audioRouter != null && activity.audioRouter.isPlaying()
                        && activity.activeSource != 4) {
                    // Flatten the volume bars instead of showing the level
                    HomeVolumeBarsView bars = ((HomeStartPanelView) panel.pool).volumeBars;
                    Arrays.fill(bars.barLevels, 0.0F);
                    bars.idleLevel = 0.0F;
                    bars.invalidate();
                    return;
                }
                panel.updateVolumeLevel(volume);
                return;
            }
            default: {
                TtsAudioPlayer player = (TtsAudioPlayer) target;
                float volume = value;
                player.volume = TtsAudioPlayer.sanitizeVolume(volume);
                return;
            }
        }
    }
}
