package app.bluetooth;

import app.fenmetro.task.SentenceTaskRunnable;
import app.network.CancellationCheck;
import app.network.StringCallback2;

import android.database.sqlite.SQLiteDatabase;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import model.SceneRef;
import persistence.SessionFactory;

/**
 * Merged holder of a number and an owner. For the sentence test, a decode is cancelled once its
 * session is no longer current; for the personal page, a downloaded avatar file is applied with
 * the load's token; for an upload reference, its next attempt time is stored.
 */
public final class TransportContextWriter implements CancellationCheck, StringCallback2, SessionFactory.Write {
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

    public TransportContextWriter(long nextAttemptMillis, SceneRef sceneRef) {
        this.value = nextAttemptMillis;
        this.owner = sceneRef;
    }

    @Override
    public void writeTo(SQLiteDatabase database) {
        database.execSQL("INSERT OR REPLACE INTO transport_contexts (backend_name, next_request_ms) VALUES (?, ?)",
                new Object[]{((SceneRef) owner).backendName, value});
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
