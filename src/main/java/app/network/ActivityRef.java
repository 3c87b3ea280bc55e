package app.network;

import app.fenmetro.task.DelayedTaskRunnable;
import app.payment.ParamRunnable;
import app.session.CounterState;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Merged holder of an owner and the id it was made for. kind 0: the socket client's listener for
 * one connection attempt, which moves every socket event onto the client's scheduler, where events
 * of a replaced connection are dropped. kind 1: the sentence test activity and its session id, the sink of the
 * sentence's decoded audio: each chunk is counted as pending until the player has written it, and
 * audio of a replaced session stops with an IOException.
 */
public final class ActivityRef extends WebSocketListener implements OpusSink {
    public final int kind;
    public final Object owner;
    public final long id;

    public ActivityRef(Object owner, long id, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        ((TranslationSocketClient) owner).scheduler.execute(new StateOpenTask(this));
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        ((TranslationSocketClient) owner).scheduler.execute(new TaskRunnable(this, 3, text));
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        ((TranslationSocketClient) owner).scheduler.execute(new StateOpenTask(this, bytes.toByteArray()));
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        ((TranslationSocketClient) owner).scheduler.execute(new ParamRunnable(this, code, reason));
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Exception error = t instanceof Exception ? (Exception) t : new IOException(t);
        ((TranslationSocketClient) owner).scheduler.execute(new TaskRunnable(this, 4, error));
    }

    @Override
    public final void onConfig(int sampleRate, int channelCount) throws IOException {
        SentenceTestActivity activity = (SentenceTestActivity) owner;
        if (!activity.isCurrentSession(id)) {
            throw new IOException("Sentence playback cancelled.");
        }
        CounterState state = activity.playbackState;
        synchronized (state) {
            state.sessionId = id;
            state.pendingCount = 0;
            state.closing = false;
        }
        activity.audioPlayer.executor.execute(new ConfigUpdateTask(activity.audioPlayer, sampleRate, channelCount));
    }

    @Override
    public final void onData(byte[] data) throws IOException {
        SentenceTestActivity activity = (SentenceTestActivity) owner;
        if (!activity.isCurrentSession(id)) {
            throw new IOException("Sentence playback cancelled.");
        }
        if (data.length == 0) {
            return;
        }
        CounterState state = activity.playbackState;
        synchronized (state) {
            if (state.sessionId != id) {
                return;
            }
            state.pendingCount++;
        }
        activity.audioPlayer.enqueueWrite(data, new DelayedTaskRunnable(this, id, 1));
    }
}
