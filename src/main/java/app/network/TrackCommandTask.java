/*
 * Runnable that carries one command for a TtsAudioPlayer. Action 0 resets the playback speed; any
 * other action releases the player.
 */
package app.network;

import android.media.AudioTrack;

public final class TrackCommandTask implements Runnable {
    public final int action;
    public final TtsAudioPlayer target;

    public TrackCommandTask(TtsAudioPlayer target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                TtsAudioPlayer target0 = target;

                // The clamped speed is stored on the player, and is applied to the current track
                // only if one exists.
                float speed = target0.speed = TtsAudioPlayer.clampSpeed(1.0f);

                AudioTrack track0 = target0.track;
                if (track0 != null) {
                    target0.applySpeed(track0, speed);
                }
                break;

            default:
                target.release();
                break;
        }
    }
}
