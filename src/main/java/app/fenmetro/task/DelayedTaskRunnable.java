/*
 * The kind picks one of two session-guarded actions: kind 0 reports a playback failure, and any
 * other kind retires one pending item from the activity's playback counter. Both compare the
 * stored id with the current session, so a runnable posted for an older session does nothing.
 */
package app.fenmetro.task;

import app.network.ActivityRef;
import app.network.VoxiUtils;

import app.session.CounterState;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.R;

public final class DelayedTaskRunnable implements Runnable {
    public final int kind;
    public final long id;
    public final Object target;

    public DelayedTaskRunnable(Object target, long id, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
    }

    @Override
    public final void run() {
        Object stoppable;
        long current;
        switch (kind) {
            case 0:
                current = id;
                stoppable = target;
                int i = R.string.sentence_test_playback_failed;

                SentenceTestActivity play = (SentenceTestActivity) stoppable;
                long sid = current;

                // The toast is shown only while the session is still current, and a new session
                // token is issued before it.
                if (play.isCurrentSession(sid)) {
                    play.newSessionToken();

                    VoxiUtils.showResourceToast(play, i, play.getBottomOffset(), 0);
                }
                return;
            default:
                ActivityRef ref = (ActivityRef) target;
                long id = this.id;

                CounterState state = ((SentenceTestActivity) ref.owner).playbackState;

                synchronized (state) {
                    long h = state.sessionId;

                    if (h != id) {
                        return;
                    }

                    // The count never goes below zero. Once SentenceTaskRunnable has marked the
                    // session closing and nothing is pending, the counter is reset. For example,
                    // pendingCount 1 with closing true ends as sessionId -1, pendingCount 0,
                    // closing false.
                    if (state.pendingCount > 0) {
                        state.pendingCount--;
                    }

                    if (
                            h == id
                                    && state.closing

                                    && state.pendingCount <= 0
                    ) {
                        synchronized (state) {
                            state.sessionId = -1L;           // 清除当前session
                            state.pendingCount = 0;
                            state.closing = false;
                        }
                    }
                }
        }
    }

}
