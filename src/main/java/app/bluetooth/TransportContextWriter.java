package app.bluetooth;

import app.fenmetro.task.SentenceTaskRunnable;
import app.network.CancellationCheck;
import app.network.StringCallback2;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * Merged holder of a number and an owner. For the sentence test, a decode is cancelled once its
 * session is no longer current; for the personal page, a downloaded avatar file is applied with
 * the load's token.
 */
public final class TransportContextWriter implements CancellationCheck, StringCallback2 {
    public final long value;
    public final Object owner;

    public TransportContextWriter(long sessionId, SentenceTestActivity activity) {
        this.value = sessionId;
        this.owner = activity;
    }

    public TransportContextWriter(long token, PersonalActivity activity) {
        this.value = token;
        this.owner = activity;
    }

    @Override
    public boolean isCancelled() {
        return !((SentenceTestActivity) owner).isCurrentSession(value);
    }

    @Override
    public void onValue(String path) {
        PersonalActivity activity = (PersonalActivity) owner;
        activity.runOnUiThread(new SentenceTaskRunnable(activity, path, value, 1));
    }
}
