package app.home.listeners;

import app.fenmetro.task.BluetoothEventListener;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

/**
 * Merged runnable with a flag. Kind 2: the device's recording notification reached the sentence
 * test; on, a device session starts (the device asked for it, so no start command is sent); off,
 * a running device session stops.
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
        SentenceTestActivity activity = ((BluetoothEventListener) target).activity;
        if (value) {
            activity.startSession(4, false);
        } else if (activity.isBlePlaybackActive()) {
            activity.stopSession(false, true);
        }
    }
}
