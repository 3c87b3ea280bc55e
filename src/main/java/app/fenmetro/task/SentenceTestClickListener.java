/*
 * Click handler for the sentence test screen, where kind selects the action. Kind 0 starts or
 * stops practice, 1 toggles auto-play, 2 closes the screen, 3 steps back one sentence, 4 plays the
 * current audio with a press animation, and any other kind steps forward one sentence. Both
 * navigation branches keep currentIndex between 0 and items.size() - 1, always re-render the
 * sentence and may auto-play the new item.
 */
package app.fenmetro.task;

import app.network.VoxiUtils;
import app.payment.ActionRunnable;

import app.fenmetro.model.RecognitionSession;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.regex.Pattern;
import com.dalvetro.VoxiGo.R;

public final class SentenceTestClickListener implements View.OnClickListener {
    public final int kind;
    public final SentenceTestActivity activity;

    public SentenceTestClickListener(SentenceTestActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Pattern pattern;
        switch (this.kind) {
            case 0:
                SentenceTestActivity activity = this.activity;
                // A running session is stopped. If the scene data is not ready yet, the start is
                // deferred through pendingStartOnResume and a data request. Otherwise practice
                // begins at once.
                if (activity.running) {
                    activity.stopSession(false, true);
                } else if (!activity.isSceneReady()) {
                    activity.pendingStartOnResume = true;
                    activity.requestSceneData();
                } else {
                    activity.beginPractice();
                }
                return;
            case 1:
                SentenceTestActivity activity2 = this.activity;
                RecognitionSession session = activity2.sessionRecorderState;
                if (session != null && activity2.preferences != null) {
                    boolean z = session.autoPlay;
                    boolean z2 = !z;
                    // Turning auto-play on requires an audio output device
                    if (z || activity2.hasAudioOutputDevice()) {
                        activity2.sessionRecorderState.autoPlay = z2;
                        // The choice is saved under auto_play_enabled in the private preferences
                        // file sentence_test_preferences (mode 0), so it outlives the screen.
                        activity2.preferences.appContext.getSharedPreferences("sentence_test_preferences", 0).edit().putBoolean("auto_play_enabled", z2).apply();
                        activity2.refreshControls();
                    } else {
                        // In this branch auto-play was already off and no output device exists.
                        // False is saved again, and a toast explains why the toggle did not turn
                        // on.
                        activity2.sessionRecorderState.autoPlay = false;
                        activity2.preferences.appContext.getSharedPreferences("sentence_test_preferences", 0).edit().putBoolean("auto_play_enabled", false).apply();
                        activity2.refreshControls();
                        VoxiUtils.showResourceToast(activity2, R.string.audio_output_unavailable, VoxiUtils.getToastOffsetPx(activity2), 0);
                    }
                }
                return;
            case 2:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                this.activity.finish();
                return;
            case 3:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                SentenceTestActivity activity3 = this.activity;
                activity3.clearCachedSentence();
                RecognitionSession session2 = activity3.sessionRecorderState;
                if (session2 != null) {
                    int i = session2.currentIndex;
                    // At index 0 the index does not change, but the sentence is still re-rendered.
                    if (i > 0) {
                        session2.currentIndex = i - 1;
                        session2.onIndexChanged();
                    }
                    activity3.renderSentence();
                    RecognitionSession session3 = activity3.sessionRecorderState;
                    // Auto-play runs only when it is enabled, the session is ready and the new
                    // index resolves to an item.
                    if (session3 != null && session3.autoPlay && activity3.isSessionReady() && session3.currentItem() != null) {
                        activity3.playCurrentAudio();
                    }
                }
                return;
            case 4:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                SentenceTestActivity activity4 = this.activity;
                if (activity4.isSessionReady()) {
                    View view2 = activity4.recordButton;
                    if (view2 != null) {
                        // Any running animation is cancelled first, so repeated taps start the
                        // 96%, 120 ms shrink from the current scale.
                        view2.animate().cancel();
                        view2.animate().scaleX(0.96f).scaleY(0.96f).setDuration(120L).withEndAction(new ActionRunnable(18, view2)).start();
                    }
                    activity4.playCurrentAudio();
                }
                return;
            default:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                SentenceTestActivity activity5 = this.activity;
                activity5.clearCachedSentence();
                RecognitionSession session4 = activity5.sessionRecorderState;
                if (session4 != null) {
                    int i2 = session4.currentIndex;
                    // For example, with 5 items at index 4, the check 4 + 1 < 5 fails, so the
                    // index stays on the last item and onIndexChanged is not called.
                    if (i2 + 1 < session4.items.size()) {
                        session4.currentIndex = i2 + 1;
                        session4.onIndexChanged();
                    }
                    activity5.renderSentence();
                    RecognitionSession session5 = activity5.sessionRecorderState;
                    if (session5 != null && session5.autoPlay && activity5.isSessionReady() && session5.currentItem() != null) {
                        activity5.playCurrentAudio();
                    }
                }
                return;
        }
    }
}
