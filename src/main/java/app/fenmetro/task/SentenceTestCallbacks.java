/*
 * Routes asynchronous results from audio capture, the recognition socket, benefit queries and
 * permission requests back into SentenceTestActivity. One object implements every listener
 * interface, and kind picks the branch where one method serves two uses: onSuccess with kind 0 or
 * other kinds, and onActivityResult with kind 13 or other kinds. Callbacks that change the UI only
 * post a runnable through runOnUiThread, and many first check isBleSessionRunning so that late
 * events from a finished session are dropped. Audio packets skip the UI thread entirely and go
 * straight to the recorder and the socket. The READY event reads the session id, works out the
 * language pair, schedules socket preparation and posts a delayed follow-up that carries a new
 * generation number.
 */
package app.fenmetro.task;

import com.dalvetro.VoxiGo.R;

import app.network.CaptureException;
import app.network.VoxiUtils;
import app.network.DoneNotifier;
import app.network.ErrorCallback;
import app.network.ErrorCallback2;
import app.network.ErrorCallback3;
import app.network.ErrorListener;
import app.network.EventListener;
import app.network.LanguageManager;
import app.network.MapListener;
import app.network.PacketListener;
import app.network.PairCallback;
import app.network.StatusListener;
import app.network.StatusListener2;
import app.network.SuccessCallback;
import app.network.TaskRunnable;
import app.network.TranslationSocketClient;
import app.network.ResultTask;
import app.network.UserSessionManager;
import app.network.WavRecorder;
import app.logview.LogOverlay;
import app.compat.LogFormatter;
import app.recognition.ui.DeferredAction;

import app.fenmetro.model.RecognitionSession;
import app.fenmetro.text.TextDiffer;
import app.audio.AudioRouteInfo;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SentenceTestCallbacks implements SuccessCallback, PacketListener, ErrorCallback3, PairCallback, ErrorCallback2, DoneNotifier, MapListener, StatusListener, EventListener, StatusListener2, ErrorCallback, ErrorListener, ActivityResultCallback {
    public final int kind;
    public final SentenceTestActivity activity;

    public SentenceTestCallbacks(SentenceTestActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onError(CaptureException error) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        Activity activity = this.activity;
        activity.getClass();
        activity.runOnUiThread(new TaskRunnable(activity, 7, error));
    }

    @Override
    public void onError(Exception e) {
        SentenceTestActivity activity = this.activity;
        if (!activity.isResumed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.running) {
            return;
        }
        String message = SentenceTestActivity.trimToEmpty(e.getMessage());
        if (message.isEmpty()) {
            message = activity.getString(R.string.audio_output_unavailable);
        }
        VoxiUtils.showToastAtOffset(activity, message, activity.getBottomOffset());
    }

    @Override
    public void onDone() {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        activity.getClass();
        activity.runOnUiThread(new SentenceTestRunnable(activity, 2));
    }

    @Override
    public void onPacket(byte[] bytes) {
        SentenceTestActivity activity = this.activity;
        if (activity.running) {
            WavRecorder wavRecorder = activity.sessionRecorder;
            if (wavRecorder != null) {
                wavRecorder.append(bytes);
            }
            if (activity.hasAudioBuffered && activity.isRecording && activity.speechStreamer.open) {
                activity.speechStreamer.sendBinary(bytes);
            }
        }
    }

    @Override
    public void onEvent(String str, LinkedHashMap linkedHashMap) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        // Events arriving after the practice session ends are dropped before any UI work is posted.
        if (!activity.isBleSessionRunning()) {
            return;
        }
        activity.runOnUiThread(new RecognitionTextRunnable(activity, str, linkedHashMap, 1));
    }

    @Override
    public void onStatus(String str, LinkedHashMap linkedHashMap) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        if (!activity.isBleSessionRunning()) {
            return;
        }
        activity.runOnUiThread(new RecognitionTextRunnable(activity, str, linkedHashMap, 0));
    }

    @Override
    public void onStatus(String message, boolean ok, LinkedHashMap payload) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        if (!activity.isBleSessionRunning()) {
            return;
        }
        activity.runOnUiThread(new ResultTask(activity, message, ok, payload, 3));
    }

    @Override
    public void onActivityResult(Object obj) {
        SentenceTestActivity activity = this.activity;
        switch (this.kind) {
            case 13:
                boolean bool = (Boolean) obj;
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                activity.getClass();
                VoxiUtils.removePermissionOverlay(activity);
                // The mode is read and then cleared, so it is used at most once. On a grant, only
                // modes other than 0 and 1 are requested again: pending 2 calls
                // requestAudioPermission(2), while pending 1 ends here with nothing further.
                int pending = activity.pendingPermissionMode;
                activity.pendingPermissionMode = 0;
                if (bool) {
                    if (pending != 0 && pending != 1) {
                        activity.requestAudioPermission(pending);
                        return;
                    }
                } else {
                    // On denial the session is reset exactly as the dialog's cancel button does,
                    // and the microphone-denied toast is shown.
                    activity.nextAction = 1;
                    activity.restartSession = true;
                    RecognitionSession session = activity.sessionRecorderState;
                    if (session != null) {
                        session.active = false;
                        session.listening = false;
                    }
                    activity.refreshControls();
                    activity.showToast(R.string.permission_denied_microphone);
                    return;
                }
                break;
            default:
                Map map = (Map) obj;
                Pattern pattern2 = SentenceTestActivity.SENTENCE_PATTERN;
                activity.getClass();
                VoxiUtils.removePermissionOverlay(activity);
                // A null entry counts as denied. An empty map leaves allGranted true.
                boolean allGranted = true;
                Iterator it = map.values().iterator();
                while (it.hasNext()) {
                    Boolean bool2 = (Boolean) it.next();
                    if (bool2 == null || !bool2.booleanValue()) {
                        allGranted = false;
                        break;
                    }
                }
                // The stored restart choice is taken and cleared in one step. It is used only when
                // every permission was granted; a null value means no start was waiting.
                Boolean pendingState = activity.pendingRestart;
                activity.pendingRestart = null;
                if (!allGranted) {
                    activity.nextAction = 1;
                    activity.restartSession = true;
                    RecognitionSession session2 = activity.sessionRecorderState;
                    if (session2 != null) {
                        session2.active = false;
                        session2.listening = false;
                    }
                    activity.refreshControls();
                    activity.showToast(R.string.permission_denied_bluetooth);
                    return;
                } else if (pendingState != null) {
                    activity.startRecognition(pendingState);
                    return;
                }
                return;
        }
    }

    @Override
    public void onError(RuntimeException error) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        activity.getClass();
        activity.runOnUiThread(new SentenceTestRunnable(activity, 5));
    }

    @Override
    public void onEvent(LinkedHashMap result) {
        SentenceTestActivity activity = this.activity;
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        if (!activity.isBleSessionRunning()) {
            return;
        }
        TextDiffer sentenceSet = activity.sceneResources;
        AudioRouteInfo sessionRequest = activity.speechCache;
        RecognitionSession session = activity.sessionRecorderState;
        if (sentenceSet == null || sessionRequest == null || session == null) {
            return;
        }
        // The session id is taken from the top level first. When that trims to empty, it is read
        // from result.data instead.
        String readSessionId = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(result, "session_id")));
        activity.sessionId = readSessionId;
        if (readSessionId.isEmpty()) {
            activity.sessionId = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(SentenceTestActivity.readField(result, "data"), "session_id")));
        }
        // The scene id is fixed at 1 whenever READY arrives; SentenceTestRunnable kind 3 later
        // resets it to 0.
        activity.sceneIdInt = 1;
        String sessionId = activity.sessionId;
        int sceneId = activity.sceneIdInt;
        SentenceTestActivity.logBenefit("READY", "sessionId=" + sessionId + ", sceneId=" + sceneId + ", readyInfo=" + result);
        // Each language comes from the session first. If a language normalizes to empty, the saved
        // setting is resolved instead, with zh-CN as the default for the source and en-US for the
        // target.
        String sourceLang = LanguageManager.normalizeTag(session.wordLanguage);
        String targetLang = LanguageManager.normalizeTag(session.translationLanguage);
        if (sourceLang.isEmpty()) {
            String savedSource = ((LanguageManager) sessionRequest.languageManager).loadLanguageSettings().sourceLanguage;
            sourceLang = ((LanguageManager) sessionRequest.languageManager).resolveLanguageCode(savedSource, "zh-CN");
        }
        if (targetLang.isEmpty()) {
            String savedTarget = ((LanguageManager) sessionRequest.languageManager).loadLanguageSettings().targetLanguage;
            targetLang = ((LanguageManager) sessionRequest.languageManager).resolveLanguageCode(savedTarget, "en-US");
        }
        // If the target is still empty after the fallback, the source is used twice, so the list
        // always holds two entries.
        List languages = Arrays.asList(new String[]{sourceLang, targetLang.isEmpty() ? sourceLang : targetLang});
        activity.sceneSentences = new ArrayList(languages);
        activity.playMode = "single";
        LogOverlay.INSTANCE.log("SCENE_WS_INIT_" + "PREPARE", "session_id=" + activity.speechStreamer.getSessionId() + " languages=" + activity.sceneSentences + " asr_type=" + activity.playMode + " enable_tts=false input_source=" + LogFormatter.describe(activity.recordMode) + " thread=" + Thread.currentThread().getName());
        TranslationSocketClient streamer = activity.speechStreamer;
        // The prepare task runs on the streamer's own scheduler rather than the calling thread.
        // Its false argument matches the enable_tts=false written in the log line above.
        ResultTask prepareTask = new ResultTask(streamer, languages, "single", false);
        streamer.scheduler.execute(prepareTask);
        // The counter is incremented before it is read, so each READY hands its own generation
        // number to the action that runs 200 ms later.
        int generation = ++activity.sessionCount;
        activity.mainHandler.postDelayed(new DeferredAction(activity, generation, 1), 200L);
    }

    @Override
    public void onMessage(String type, String payload) {
        if (this.activity.isPlaybackMode) {
            LogOverlay.INSTANCE.log("WS_" + type, payload);
        }
    }

    @Override
    public void onException(Exception e) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
        SentenceTestActivity activity = this.activity;
        activity.getClass();
        activity.runOnUiThread(new SentenceTestRunnable(activity, 3));
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                Activity activity = this.activity;
                activity.getClass();
                activity.runOnUiThread(new TaskRunnable(activity, 8, obj));
                return;
            default:
                SentenceTestActivity activity2 = this.activity;
                if (!activity2.isResumed || activity2.isFinishing() || activity2.isDestroyed()) {
                    return;
                }
                if (activity2.running) {
                    return;
                }
                // The quota is saved before the permission check, so it is stored even when
                // practice cannot start yet.
                UserSessionManager.persistBenefitQuota(obj);
                if (!activity2.ensureRecordPermission()) {
                    return;
                }
                Object dataObj = SentenceTestActivity.readField(obj, "data");
                // The result is unwrapped to its data field. A JSONObject or Map that has no data
                // field is read as it is. Any other type is replaced by its data value, which may
                // be null.
                if (dataObj != null || (!(obj instanceof JSONObject) && !(obj instanceof Map))) {
                    obj = dataObj;
                }
                boolean vip = false;
                // The VIP flag is read from the object itself first, then from benefit_quota_list
                // or benefitQuotaList. If neither yields a flag, vip stays false and the
                // membership toast is shown.
                Boolean flag = SentenceTestActivity.parseVipFlag(obj);
                if (flag != null) {
                    vip = flag.booleanValue();
                } else {
                    Object quotaListObj = SentenceTestActivity.readField(obj, "benefit_quota_list");
                    if (quotaListObj == null) {
                        quotaListObj = SentenceTestActivity.readField(obj, "benefitQuotaList");
                    }
                    Boolean quotaFlag = SentenceTestActivity.parseVipFlag(quotaListObj);
                    if (quotaFlag != null) {
                        vip = quotaFlag.booleanValue();
                    }
                }
                if (!vip) {
                    VoxiUtils.showResourceToast(activity2, R.string.microphone_membership_required, activity2.getBottomOffset(), 0);
                    return;
                } else {
                    activity2.startBluetoothPractice(true);
                    return;
                }
        }
    }
}
