/*
 * Runs one of two jobs by kind: kind 0 decodes an audio Uri to PCM for one playback session, and
 * any other kind tries a cached avatar file on a PersonalActivity. For playback, it shares the
 * activity's playback counter with DelayedTaskRunnable. This side marks the session closing when
 * input ends, while DelayedTaskRunnable decrements the pending count. Whichever finds closing set
 * and nothing pending resets the counter.
 */
package app.fenmetro.task;

import app.bluetooth.TransportContextWriter;

import app.network.ActivityRef;
import app.network.VoxiUtils;

import app.session.CounterState;

import android.net.Uri;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.io.File;
import java.io.IOException;

public final class SentenceTaskRunnable implements Runnable {
    public final int kind;
    public final BaseSwipeBackActivity activity;
    public final Comparable value;
    public final long id;

    public SentenceTaskRunnable(BaseSwipeBackActivity activity, Comparable value, long id, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
        this.id = id;
    }

    @Override
    public final void run() {
        BaseSwipeBackActivity baseSwipeBackActivity;
        Comparable comparable;
        switch (kind) {
            case 0:
                baseSwipeBackActivity = activity;
                comparable = this.value;
                long localSessionId = id;

                SentenceTestActivity activity = (SentenceTestActivity) baseSwipeBackActivity;
                Uri sourceUri = (Uri) comparable;
                long sessionId = localSessionId;

                try {
                    // A session replaced before this job starts is skipped, so its audio is never
                    // decoded.
                    if (!activity.isCurrentSession(sessionId)) {
                        return;
                    }
                    activity.updateAudioRoute();
                    // The callback reference and the writer are both tagged with this session id.
                    VoxiUtils.decodeAudioToPcm(
                            activity,
                            sourceUri,
                            new ActivityRef(activity, sessionId, 1),
                            new TransportContextWriter(sessionId, activity)
                    );
                    if (activity.isCurrentSession(sessionId)) {
                        // 输入结束：标记待关闭，若已无待处理项则立即重置
                        CounterState state = activity.playbackState;
                        synchronized (state) {
                            long current = state.sessionId;
                            if (current != sessionId) {
                                return;
                            }
                            // Setting closing lets a later decrement reset the counter. If nothing
                            // is pending already, the reset happens here; for example,
                            // pendingCount 0 leaves sessionId -1 and closing false.
                            state.closing = true;
                            if (current == sessionId && state.pendingCount <= 0) {
                                synchronized (state) {
                                    state.sessionId = -1L;
                                    state.pendingCount = 0;
                                    state.closing = false;
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    // A decoding failure is reported only for the still-current session. It is
                    // posted on the main handler as kind 0 of DelayedTaskRunnable, which shows the
                    // playback-failed toast.
                    if (activity.isCurrentSession(sessionId)) {
                        activity.mainHandler.post(new DelayedTaskRunnable(activity, sessionId, 0));
                    }
                }

                return;
            default:
                int model = PersonalActivity.DEFAULT_STATE;

                PersonalActivity personalActivity = (PersonalActivity) this.activity;
                File file = new File((String) value);
                // The file is deleted only when applyCachedAvatar returns false and the file
                // exists; a true result keeps it.
                if (!personalActivity.applyCachedAvatar(file, id) && file.exists()) {
                    file.delete();
                }
        }
    }


}
