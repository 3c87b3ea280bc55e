/*
 * Runnable that applies a new sample rate and channel count to a TtsAudioPlayer. It restarts the
 * player only when the player is started and the format really changed.
 */
package app.network;

public final class ConfigUpdateTask implements Runnable {
    public final TtsAudioPlayer owner;
    public final double rate;
    public final int channels;

    public ConfigUpdateTask(TtsAudioPlayer owner, double rate, int channels) {
        this.owner = owner;
        this.rate = rate;
        this.channels = channels;
    }

    @Override
    public void run() {
        TtsAudioPlayer owner = this.owner;
        double rate = this.rate;
        int channels = this.channels;

        // A non-positive or NaN rate, or a non-positive channel count, keeps the player's current
        // value.
        if (!(rate > 0)) rate = owner.sampleRate;
        if (channels <= 0) channels = owner.channelCount;

        // Rate differences of 0.5 Hz or less don't count as a change. With 16000 stored, 16000.3
        // is saved to the player but causes no restart.
        boolean changed = Math.abs(rate - owner.sampleRate) > 0.5 || channels != owner.channelCount;

        owner.sampleRate = rate;
        owner.channelCount = channels;

        if (owner.started && changed) {
            owner.release();
            owner.start();
        }
    }
}
