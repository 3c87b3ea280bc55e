/*
 * Actions for the sentence test screen that are posted to the UI thread, with kind selecting one.
 * Kind 0 stops a running session with a disconnect toast, 1 runs a periodic deduction tick, 2
 * enables streaming once the socket is set up, 3 resets recording state, 4 checks auto-play, 5
 * stops on session end, and any other kind stops when BLE playback is active. Most kinds re-check
 * activity state on entry, because the state may have changed between posting and running.
 */
package app.fenmetro.task;

import app.logview.LogOverlay;
import app.network.VoxiUtils;
import app.compat.LogFormatter;

import app.fenmetro.model.RecognitionSession;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.regex.Pattern;
import com.dalvetro.VoxiGo.R;

public final class SentenceTestRunnable implements Runnable {
    public final int kind;
    public final SentenceTestActivity activity;

    public SentenceTestRunnable(SentenceTestActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Pattern pattern;
        switch (this.kind) {
            case 0:
                SentenceTestActivity activity = this.activity;
                // Nothing happens unless a session is running, so a post that arrives after a stop
                // shows no toast.
                if (activity.running) {
                    activity.stopSession(false, true);
                    int bottomOffset = VoxiUtils.getToastOffsetPx(activity);
                    TextView toastView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_toast_text, null, false);
                    toastView.setText(R.string.sentence_test_device_disconnected);
                    VoxiUtils.showToastView(activity, toastView, bottomOffset, 0);
                    return;
                }
                return;
            case 1:
                SentenceTestActivity activity2 = this.activity;
                // A tick needs a running session with a recorded start time. It submits the
                // elapsed seconds as a non-final deduction and schedules the next tick. Once
                // running turns false, the chain of ticks ends by itself.
                if (activity2.running && activity2.startElapsedMillis > 0) {
                    activity2.submitDeduction(activity2.elapsedSeconds(), false);
                    activity2.scheduleDeductTick();
                    return;
                }
                return;
            case 2:
                SentenceTestActivity activity3 = this.activity;
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                if (activity3.isBleSessionRunning()) {
                    // Setting isRecording lets onPacket start sending audio over the socket.
                    activity3.isRecording = true;
                    LogOverlay.INSTANCE.log("SCENE_WS_INIT_" + "SENT", "session_id=" + activity3.speechStreamer.getSessionId() + " languages=" + activity3.sceneSentences + " asr_type=" + activity3.playMode + " enable_tts=false input_source=" + LogFormatter.describe(activity3.recordMode) + " thread=" + Thread.currentThread().getName());
                    // If a voice check is pending and the buffered audio cannot be flushed, the
                    // session ends at once. skipNextStop is raised before stopSession(false,
                    // false) so that it is already set while the stop runs.
                    if (activity3.pendingVoiceCheck && !activity3.flushPendingAudio()) {
                        activity3.skipNextStop = true;
                        activity3.stopSession(false, false);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                SentenceTestActivity activity4 = this.activity;
                activity4.hasAudioBuffered = false;
                activity4.isRecording = false;
                // The lock is held during the reset so it does not interleave with other code that
                // synchronizes on bufferLock.
                synchronized (activity4.bufferLock) {
                    activity4.audioBuffer.reset();
                }
                activity4.sessionId = "";
                activity4.sceneIdInt = 0;
                // Playback mode is kept while BLE playback is still active; otherwise it is
                // cleared together with the recording state.
                if (!activity4.isBlePlaybackActive()) {
                    activity4.isPlaybackMode = false;
                }
                RecognitionSession session = activity4.sessionRecorderState;
                if (session != null) {
                    session.listening = false;
                }
                activity4.refreshControls();
                return;
            case 4:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                this.activity.disableAutoPlayIfNoBle();
                return;
            case 5:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                SentenceTestActivity activity5 = this.activity;
                activity5.stopSession(false, true);
                activity5.showToast(R.string.sentence_test_session_ended);
                return;
            default:
                pattern = SentenceTestActivity.SENTENCE_PATTERN;
                SentenceTestActivity activity6 = this.activity;
                // The stop and its toast happen only while BLE playback is active; otherwise this
                // post does nothing.
                if (activity6.isBlePlaybackActive()) {
                    activity6.showToast(R.string.sentence_test_ble_playback_stopped);
                    activity6.stopSession(false, true);
                    return;
                }
                return;
        }
    }
}
