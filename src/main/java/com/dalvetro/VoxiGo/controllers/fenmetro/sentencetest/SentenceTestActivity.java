/*
 * Runs a sentence-speaking practice screen: it builds a four-sentence default session, shows the
 * current sentence with its translation and recognized result, and lets the user start a practice
 * session in mode 2, 3 or 4. Modes 2 and 3 capture audio with a PcmRecorder. Mode 4 takes audio
 * through appendAudio and sends start and stop command bytes to the shared BleConnection. In every
 * mode the audio goes to the TranslationSocketClient singleton, and elapsed practice time is
 * reported through ApiClient in 10-second blocks, with a final remainder at stop. The shared state
 * that the start, stop and callback paths read and write is `running`, `recordMode`, the
 * RecognitionSession, the audio buffer guarded by `bufferLock`, and `sessionToken`. The lifecycle
 * methods bind the shared listeners in onStart, stop the session and unbind them in onStop, and
 * release every resource in onDestroy.
 */
package com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest;

import app.audio.AudioRouteInfo;

import ui.dialog.DialogBuilder;

import app.bluetooth.AudioDeviceDispatcher;

import ble.BleListener;
import ble.BleConnection;
import ble.DialogDismissListener;

import app.network.OpusDecoder;
import app.network.StatusException;
import app.network.TranslationSocketClient;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.PcmRecorder;
import app.network.WavRecorder;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;

import app.fenmetro.task.SentenceTestRunnable;
import app.fenmetro.task.SentenceTestCallbacks;
import app.fenmetro.task.BluetoothEventListener;
import app.fenmetro.task.SentenceTestClickListener;
import app.fenmetro.task.SubmitCallback;
import app.fenmetro.task.DialogClickListener;
import app.fenmetro.task.SentenceTaskRunnable;

import app.fenmetro.text.TextDiffer;

import app.session.CounterState;
import app.fenmetro.model.RecognitionSession;
import app.fenmetro.model.SentenceItem;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.activity.result.contract.ActivityResultContracts;

import app.translation.NamedThreadFactory;
import app.home.listeners.BackgroundTaskHandler;
import app.home.listeners.WarmUpTask;
import app.payment.TaskRunnable2;
import app.wrapper.TaggedHolder;
import app.logview.LogOverlay;
import androidx.core.widget.ImageViewCompat;
import history.TranslationHistoryStore;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.view.SentenceTestSessionStateView;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import page.PageMode;
import text.StringUtils;
import androidx.core.content.ContextCompat;

public final class SentenceTestActivity extends BaseSwipeBackActivity {
    public static final Pattern SENTENCE_PATTERN = Pattern.compile("");
    public static final Pattern TRANSCRIPT_PATTERN = Pattern.compile("");
    public static final Pattern NORMALIZED_TEXT_PATTERN = Pattern.compile("");
    /**
     * Size of each audio packet cut by drainAudioChunks; for example 2,000 buffered bytes give two
     * 800-byte packets and leave 400 bytes buffered.
     */
    private static final int OPUS_PACKET_BYTES = 800;
    /**
     * Activity Result launchers have to be registered while the activity is being created, so both
     * are field initializers; the result of this single-permission request goes to callback tag
     * 13.
     */
    public final androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SentenceTestCallbacks(this, 13));
    /**
     * Launched by startRecognition with the permissions BleConnection reports missing; the result
     * goes to callback tag 14, after nextAction and pendingRestart have been stored.
     */
    public final androidx.activity.result.ActivityResultLauncher audioPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new SentenceTestCallbacks(this, 14));
    /**
     * Runs the idle check and the per-second deduction ticks on the main thread; both are removed
     * from this handler whenever a session starts or stops.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TranslationSocketClient speechStreamer = TranslationSocketClient.INSTANCE;
    /**
     * Guards audioBuffer. Writers and drainers hold it only while copying bytes, and the network
     * sends happen after it is released.
     */
    public final Object bufferLock = new Object();
    /**
     * One thread with a queue of 32, so tasks run strictly in submission order; stopSession relies
     * on this by submitting a marker task and waiting for it as a barrier behind earlier sends.
     */
    public final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(Math.max(1, 32)), new NamedThreadFactory(4), BleVoiceForegroundService.WAIT_FOR_ROOM);
    /**
     * One thread and a queue of one, discarding the oldest waiting task: if the user taps play
     * repeatedly while a clip is still running, only the newest queued request survives.
     */
    public final ThreadPoolExecutor playbackExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(Math.max(1, 1)), new NamedThreadFactory(5), new ThreadPoolExecutor.DiscardOldestPolicy());
    public final TtsAudioPlayer audioPlayer = TtsAudioPlayer.INSTANCE;
    /**
     * Reset under its own monitor by newSessionToken; the constructor starts it at sessionId -1,
     * the same value a reset writes.
     */
    public final CounterState playbackState;
    public final OkHttpClient httpClient;
    /**
     * Keyed by the absolute path of the cache file being downloaded, so each file has at most one
     * download in flight; every call is cancelled in onDestroy.
     */
    public final ConcurrentHashMap<String, Call> pendingDownloads = new ConcurrentHashMap<String, Call>();
    public final AudioDeviceDispatcher audioDeviceCallback = new AudioDeviceDispatcher(1, this);
    /**
     * Posted 60 seconds after a session starts and removed on stop, so it only fires for a session
     * still running a minute later.
     */
    public final SentenceTestRunnable idleCheckTask = new SentenceTestRunnable(this, 0);
    /**
     * Rescheduled by scheduleDeductTick to land on whole seconds of practice time; removed
     * whenever a session starts or stops.
     */
    public final SentenceTestRunnable deductTask = new SentenceTestRunnable(this, 1);
    public final BluetoothEventListener bleListener = new BluetoothEventListener(this);
    /**
     * True from a successful startSession until stopSession or a rollback; every start method
     * returns early while it is set, which prevents starting two sessions.
     */
    public volatile boolean running;
    public boolean pendingVoiceCheck;
    public boolean skipNextStop;
    public boolean pendingStartOnResume;
    public boolean startedFlag;
    /**
     * Counts stopped or rolled-back sessions; it is incremented on each stopSession and on a
     * failed mode-4 start.
     */
    public int sessionCount;
    public WavRecorder sessionRecorder;
    /**
     * Bumped by newSessionToken; playback tasks carry the value they were created with, and
     * isCurrentSession treats any older value as stale.
     */
    public long sessionToken;
    public int sceneId;
    public long startElapsedMillis;
    /**
     * Seconds already accepted for the current deduction generation; submitDeduction subtracts
     * this and inFlightDuration so that no second is reported twice.
     */
    public long submittedDuration;
    public long inFlightDuration;
    /**
     * Deduction generation, bumped by resetSessionCounters and handed to each SubmitCallback, so a
     * reply can be matched to the counters it was sent against.
     */
    public long sequenceNumber;
    public TextDiffer sceneResources;
    /**
     * Set only when a session starts in mode 2, 3 or 4; while it is false submitDeduction does
     * nothing.
     */
    public boolean hasPendingDeduct;
    public AudioRouteInfo speechCache;
    public TranslationHistoryStore preferences;
    public RecognitionSession sessionRecorderState;
    public PcmRecorder speechRecognizer;
    /**
     * Scene id used for deduction; it must be positive, together with a non-empty sessionId,
     * before any time is reported, and resetSessionCounters sets it back to 0.
     */
    public int sceneIdInt;
    /**
     * Released and nulled on every session start, on stop and in onDestroy, so a decoder never
     * outlives the session that created it.
     */
    public OpusDecoder pendingRequest;
    /**
     * Bumped on every render of the recognized text; the runnable posted for word highlighting is
     * given the value current at posting, so later renders leave it holding an older number.
     */
    public int renderToken;
    public View rootView;
    /**
     * Turn id of the first payload compared by isSameSession; clearCachedSentence resets it to
     * null at each session start and stop.
     */
    public Long sessionKey;
    public TextView titleView;
    public StringBuilder transcriptBuilder;
    public SentenceTestSessionStateView stateView;
    public ImageButton modeButton;
    public ImageButton autoPlayButton;
    /**
     * Mode waiting on the record-audio permission dialog; set to 0 once the session starts or the
     * quota check fails.
     */
    public int pendingPermissionMode;
    public TextView progressLabel;
    public TextView scoreView;
    public ProgressBar progressBar;
    public TextView sentenceView;
    public TextView translationView;
    public TextView hintView;
    public TextView englishView;
    public TextView phoneticView;
    public LinearLayout wordContainer;
    public TextView replayView;
    public View previousButton;
    public View recordButton;
    public ImageView micIcon;
    public View nextButton;
    public TextView promptView;
    public TextView statusView;
    public TextView footerView;
    public AlertDialog permissionDialog;
    public volatile boolean isPlaybackMode;
    public Boolean pendingRestart;
    public boolean isResumed;
    public boolean isStarted;
    public boolean sceneDataRequested;
    public boolean isFreeMode;
    public volatile boolean isRecording;
    public volatile boolean hasAudioBuffered;
    /**
     * 1 means idle; startSession sets 2, 3 or 4, and both stopSession and every start rollback put
     * it back to 1.
     */
    public volatile int recordMode = 1;
    /**
     * Remembers which flow to resume (2, 3 or 4, or 1 for none); tryResumeFlow maps it through
     * PageMode.stepOf.
     */
    public int nextAction = 1;
    /**
     * Passed back to startRecognition when tryResumeFlow resumes; reset to true whenever the flow
     * returns to idle.
     */
    public boolean restartSession = true;
    public final ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
    /**
     * Stays empty until a session id is assigned outside this class; while it is empty
     * submitDeduction only logs a skip.
     */
    public String sessionId = "";
    public List sceneSentences = Collections.emptyList();
    public String playMode = "single";

    /**
     * Builds the playback counter in its reset state and an HTTP client for sentence audio
     * downloads, with a 30-second connect timeout and 300-second read and write timeouts so long
     * clips are not cut off.
     */
    public SentenceTestActivity() {
        CounterState state = new CounterState();
        state.sessionId = -1L;
        playbackState = state;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        TimeUnit seconds = TimeUnit.SECONDS;
        builder.connectTimeout(30L, seconds);
        builder.readTimeout(300L, seconds);
        builder.writeTimeout(300L, seconds);
        httpClient = builder.build();
    }

    /**
     * Returns a CharSequence unchanged, turns any other non-null value into a String with
     * String.valueOf, and keeps null as null.
     */
    public static CharSequence asCharSequence(Object value) {
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Prefixes the event name so that, for example, "REQUEST" is logged under the tag
     * SCENE_BENEFIT_REQUEST.
     */
    public static void logBenefit(String eventName, String message) {
        LogOverlay.INSTANCE.log("SCENE_BENEFIT_".concat(eventName), message);
    }

    /**
     * Same as logBenefit but with the SCENE_BLE_CMD_ prefix, used for listener binding in the
     * lifecycle methods.
     */
    public static void logBleCommand(String eventName, String message) {
        LogOverlay.INSTANCE.log("SCENE_BLE_CMD_".concat(eventName), message);
    }

    /**
     * Null and empty input both return "". Otherwise the text is lowercased with Locale.ROOT so
     * the result does not depend on the device language, no straight apostrophe is left in it, and
     * the result is returned only if NORMALIZED_TEXT_PATTERN finds a match in it; otherwise "" is
     * returned.
     */
    public static String normalizeText(String text) {
        if (text == null) {
            text = "";
        }
        if (text.isEmpty()) {
            return "";
        }
        String normalized = text.toLowerCase(Locale.ROOT).replace("", "'").replace("'", "");
        return NORMALIZED_TEXT_PATTERN.matcher(normalized).find() ? normalized : "";
    }

    /**
     * Reads a key from either a JSONObject or a Map; a JSONObject.NULL value and any other source
     * type both come back as Java null.
     */
    public static Object readField(Object source, String key) {
        if (source instanceof JSONObject) {
            Object value = ((JSONObject) source).opt(key);
            // opt returns JSONObject.NULL for an explicit JSON null, so it is mapped to null here
            // to let callers test for plain null only.
            return value != JSONObject.NULL ? value : null;
        }
        if (source instanceof Map) {
            return ((Map) source).get(key);
        }
        return null;
    }

    /**
     * Null becomes "", and anything else is trimmed of leading and trailing whitespace.
     */
    public static String trimToEmpty(CharSequence sequence) {
        return sequence == null ? "" : sequence.toString().trim();
    }

    /**
     * Tries "is_vip", then "isVip", then "vip", and returns the first decisive value. Booleans are
     * used as they are, numbers are true when their int value is non-zero, and the strings "1",
     * "true", "yes" and "vip" mean true while "0" and "false" mean false, compared after trimming
     * and lowercasing. Any other value moves on to the next key, and null comes back if none
     * decides. Example: {"is_vip": "maybe", "vip": 1} skips "maybe", finds no isVip and returns
     * true from vip.
     */
    public static Boolean parseVipFlag(Object source) {
        String[] keys = {"is_vip", "isVip", "vip"};
        for (String key : keys) {
            Boolean flag = null;
            Object value = readField(source, key);
            if (value != null && value != JSONObject.NULL) {
                if (value instanceof Boolean) {
                    flag = (Boolean) value;
                } else if (value instanceof Number) {
                    // intValue truncates, so 0.5 becomes 0 and reads as false.
                    flag = ((Number) value).intValue() != 0;
                } else {
                    String text = String.valueOf(value).trim().toLowerCase(Locale.US);
                    if (!text.isEmpty()) {
                        if ("1".equals(text) || "true".equals(text) || "yes".equals(text) || "vip".equals(text)) {
                            flag = Boolean.TRUE;
                        } else if ("0".equals(text) || "false".equals(text) || "".equals(text)) {
                            flag = Boolean.FALSE;
                        }
                    }
                }
            }
            if (flag != null) {
                return flag;
            }
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The scene id is clamped to at least 0, and a missing extra also yields 0, which selects
        // free mode below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentence_test);
        VoxiUtils.setLightStatusBars(getWindow(), true);
        this.sceneId = Math.max(0, getIntent().getIntExtra("sentence_test.scene_id", 0));
        this.sceneResources = new TextDiffer(this);
        this.speechCache = new AudioRouteInfo(this);
        this.preferences = new TranslationHistoryStore(this);
        TextDiffer resources = this.sceneResources;
        RecognitionSession session;
        if (resources != null) {
            String sceneTitle = TextDiffer.normalizeTitle(getIntent().getStringExtra("sentence_test.scene_title"));
            // A blank title extra falls back to the default title string.
            String title = sceneTitle.isEmpty() ? resources.context.getString(R.string.sentence_test_default_title) : sceneTitle;
            SentenceItem[] items = new SentenceItem[4];
            // Each of the four default sentences gets its translation from TextDiffer.localized,
            // which is given three variants of the text to choose from.
            String greeting = resources.localized("\u4f60\u597d\uff01\u4eca\u5929\u53d1\u751f\u4ec0\u4e48\u4e8b\u5462\uff1f",
                    "\u4f60\u597d\uff01\u4eca\u5929\u767c\u751f\u4ec0\u9ebc\u4e8b\u5462\uff1f",
                    "Hello! What's happening today?");
            items[0] = new SentenceItem("Hello! What happens today?", greeting, "", 0);
            String subway = resources.localized("\u6700\u8fd1\u7684\u5730\u94c1\u7ad9\u5728\u54ea\u91cc\uff1f",
                    "\u6700\u8fd1\u7684\u5730\u9435\u7ad9\u5728\u54ea\u88e1\uff1f",
                    "Where's the nearest subway station?");
            items[1] = new SentenceItem("Where is the nearest subway station?", subway, "", 0);
            String dish = resources.localized("\u4f60\u53ef\u4ee5\u63a8\u8350\u4e00\u9053\u5f53\u5730\u70ed\u95e8\u83dc\u5417\uff1f",
                    "\u4f60\u53ef\u4ee5\u63a8\u85a6\u4e00\u9053\u7576\u5730\u71b1\u9580\u83dc\u55ce\uff1f",
                    "Could you recommend a popular local dish?");
            items[2] = new SentenceItem("Could you recommend a popular local dish?", dish, "", 0);
            String checkIn = resources.localized("\u6211\u60f3\u529e\u7406\u503c\u673a\u5e76\u6258\u8fd0\u884c\u674e\u3002",
                    "\u6211\u60f3\u8fa6\u7406\u5831\u5230\u4e26\u6258\u904b\u884c\u674e\u3002",
                    "I want to check in and drop off my luggage.");
            items[3] = new SentenceItem("I want to check in and drop off my luggage.", checkIn, "", 0);
            // Copied into a new ArrayList because Arrays.asList has a fixed size and the session's
            // item list may be replaced or changed later.
            List defaults = Arrays.asList(items);
            session = new RecognitionSession();
            session.title = title;
            session.subtitle = "";
            session.description = "";
            session.items = new ArrayList<>(defaults);
            session.currentIndex = 0;
            session.score = 0;
            session.listening = false;
            session.active = true;
            session.autoPlay = true;
        } else {
            session = null;
        }
        this.sessionRecorderState = session;
        if (session != null) {
            TranslationHistoryStore store = this.preferences;
            if (store != null) {
                // The stored preference overrides the default autoPlay of true;
                // disableAutoPlayIfNoBle writes false to the same file and key.
                session.autoPlay = store.appContext.getSharedPreferences("sentence_test_preferences", 0).getBoolean("auto_play_enabled", true);
            }
        }
        // A scene id of 0 means free mode, which is the only mode isSceneReady accepts.
        this.isFreeMode = this.sceneId <= 0;
        this.resetSessionCounters();
        this.sessionRecorder = new WavRecorder(this, "sentence_test");
        // Views have to be looked up before bindListeners and renderSentence, because both read
        // the view fields and skip any that are null.
        this.findViews();
        this.bindListeners();
        this.ensureRecognizer();
        this.disableAutoPlayIfNoBle();
        this.renderSentence();
        // Last step, so the default session is already shown while any scene request is in flight;
        // it does nothing in free mode.
        this.requestSceneData();
    }

    @Override
    public final void onStart() {
        // Binds this activity's BLE listener to the application-wide connection and starts
        // following audio device changes on the main thread, so the output route and the autoplay
        // state follow devices as they connect and disconnect.
        super.onStart();
        this.isStarted = true;
        logBleCommand("LIFECYCLE", "onStart active=true listener_before_bind=" + this.describeListener());
        this.bleService().listener = this.bleListener;
        logBleCommand("LIFECYCLE", "listener_bound=" + this.describeListener());
        AudioManager audioManager = this.getSystemService(AudioManager.class);
        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, this.mainHandler);
        }
        this.audioPlayer.listener = new SentenceTestCallbacks(this, 12);
        this.updateAudioRoute();
        this.disableAutoPlayIfNoBle();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.isResumed = true;
        this.disableAutoPlayIfNoBle();
        this.tryResumeFlow();
    }

    @Override
    public final void onPause() {
        this.isResumed = false;
        super.onPause();
    }

    @Override
    public final boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public final void onStop() {
        logBleCommand("LIFECYCLE", "onStop active=false listener_before_unbind=" + this.describeListener());
        this.isStarted = false;
        this.stopSession(true, true);
        this.newSessionToken();
        AudioManager audioManager = this.getSystemService(AudioManager.class);
        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(this.audioDeviceCallback);
        }
        this.audioPlayer.stop();
        this.audioPlayer.listener = null;
        this.audioPlayer.routeToDeviceAsync(null, false, 1);
        BleConnection bleManager = this.bleService();
        // The listener is cleared only if it is still this activity's, because another activity
        // can bind its own listener in its onStart before this onStop runs.
        if (bleManager.listener == this.bleListener) {
            bleManager.listener = null;
            logBleCommand("LIFECYCLE", "listener_unbound");
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        AlertDialog dialog = this.permissionDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.permissionDialog = null;
        }
        VoxiUtils.removePermissionOverlay(this);
        this.isPlaybackMode = false;
        this.speechStreamer.sessionListener = null;
        this.speechStreamer.connectListener = null;
        this.speechStreamer.messageListener = null;
        this.speechStreamer.statusListener = null;
        this.speechStreamer.errorListener = null;
        this.speechStreamer.eventListener = null;
        this.speechStreamer.readyListener = null;
        this.speechStreamer.readyListener = null;
        this.speechStreamer.logListener = null;
        // All queued downloads are cancelled before the map is cleared, so no download callback
        // arrives for a cache path that is no longer tracked.
        ConcurrentHashMap<String, Call> downloadMap = this.pendingDownloads;
        for (Call call : downloadMap.values()) {
            call.cancel();
        }
        downloadMap.clear();
        this.newSessionToken();
        this.audioPlayer.stop();
        this.audioPlayer.listener = null;
        this.audioPlayer.routeToDeviceAsync(null, false, 1);
        PcmRecorder recognizer = this.speechRecognizer;
        if (recognizer != null) {
            recognizer.release();
            this.speechRecognizer = null;
        }
        OpusDecoder opusDecoder = this.pendingRequest;
        this.pendingRequest = null;
        if (opusDecoder != null) {
            opusDecoder.releaseCodec();
        }
        WavRecorder wavRecorder = this.sessionRecorder;
        if (wavRecorder != null) {
            wavRecorder.disabled = true;
            wavRecorder.reset();
            wavRecorder.executor.shutdown();
            this.sessionRecorder = null;
        }
        this.sendExecutor.shutdownNow();
        this.playbackExecutor.shutdownNow();
        super.onDestroy();
    }

    private void findViews() {
        // Looks up every view once; later code tolerates nulls for the views it guards.
        this.rootView = this.findViewById(R.id.ss_root_layout);
        this.titleView = (TextView) this.findViewById(R.id.ss_title_text);
        this.stateView = (SentenceTestSessionStateView) this.findViewById(R.id.ss_session_state_view);
        this.modeButton = (ImageButton) this.findViewById(R.id.ss_mode_button);
        this.autoPlayButton = (ImageButton) this.findViewById(R.id.ss_autoplay_button);
        this.progressLabel = (TextView) this.findViewById(R.id.ss_progress_text);
        this.scoreView = (TextView) this.findViewById(R.id.ss_score_text);
        this.progressBar = (ProgressBar) this.findViewById(R.id.ss_progress_bar);
        this.sentenceView = (TextView) this.findViewById(R.id.ss_sentence_text);
        this.translationView = (TextView) this.findViewById(R.id.ss_translation_text);
        this.hintView = (TextView) this.findViewById(R.id.ss_hint_text);
        this.englishView = (TextView) this.findViewById(R.id.ss_english_text);
        this.phoneticView = (TextView) this.findViewById(R.id.ss_phonetic_text);
        this.wordContainer = (LinearLayout) this.findViewById(R.id.ss_word_container);
        this.replayView = (TextView) this.findViewById(R.id.ss_replay_text);
        this.previousButton = this.findViewById(R.id.ss_previous_button);
        this.recordButton = this.findViewById(R.id.ss_record_button);
        this.micIcon = (ImageView) this.findViewById(R.id.ss_mic_icon);
        this.nextButton = this.findViewById(R.id.ss_next_button);
        this.promptView = (TextView) this.findViewById(R.id.ss_prompt_text);
        this.statusView = (TextView) this.findViewById(R.id.ss_status_text);
        this.footerView = (TextView) this.findViewById(R.id.ss_footer_text);
        ((ImageButton) this.findViewById(R.id.header_confirm_button)).setOnClickListener(new SentenceTestClickListener(this, 2));
    }

    private void bindListeners() {
        // Applies padding along two of the four edges given to applyPaddingFlags; each button then
        // gets its click handler only if its view was found.
        VoxiUtils.applyPaddingFlags(this.rootView, false, true, false, true);
        View mode = this.modeButton;
        if (mode != null) {
            mode.setOnClickListener(new SentenceTestClickListener(this, 0));
        }
        View autoPlay = this.autoPlayButton;
        if (autoPlay != null) {
            autoPlay.setOnClickListener(new SentenceTestClickListener(this, 1));
        }
        View previous = this.previousButton;
        if (previous != null) {
            previous.setOnClickListener(new SentenceTestClickListener(this, 3));
        }
        View record = this.recordButton;
        if (record != null) {
            record.setOnClickListener(new SentenceTestClickListener(this, 4));
        }
        View next = this.nextButton;
        if (next != null) {
            next.setOnClickListener(new SentenceTestClickListener(this, 5));
        }
    }

    public final void requestSceneData() {
        // The request is sent at most once per activity: the flag is set before sending and is not
        // cleared in this class.
        if (this.sceneDataRequested) {
            return;
        }
        int id = this.sceneId;
        // Free mode (scene id 0) has no scene data to load.
        if (id <= 0) {
            return;
        }
        this.sceneDataRequested = true;
        ApiClient apiClient = ApiClient.INSTANCE;
        SentenceTestCallbacks sentenceTestCallbacks = new SentenceTestCallbacks(this, 0);
        BackgroundTaskHandler failureHandler = new BackgroundTaskHandler(7);
        int sanitizedId = Math.max(0, id);
        if (sanitizedId <= 0) {
            apiClient.postError(failureHandler, new StatusException(-1005, "scene_id is required"));
        } else {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("scene_id", sanitizedId);
            // The body carries only scene_id; callback tag 0 receives the result, and the same
            // failure handler is passed both to the task and to sendRequest.
            apiClient.sendRequest(new ApiTask(apiClient, body, sentenceTestCallbacks, failureHandler, 19), failureHandler);
        }
    }

    /**
     * Redraws the whole sentence card from the session. Progress is clamped into [1, total]: with
     * four items and currentIndex 1 the label reads 2 of 4 and the bar is set to 2 / 4 × 1000 =
     * 500; with an empty list, total and current are both 1.
     */
    public final void renderSentence() {
        RecognitionSession session = this.sessionRecorderState;
        TextDiffer resources = this.sceneResources;
        if (session == null || resources == null) {
            return;
        }
        if (this.titleView != null) {
            this.titleView.setText(session.title);
        }
        if (this.hintView != null) {
            this.hintView.setText(R.string.sentence_test_default_main_hint);
        }
        if (this.promptView != null) {
            this.promptView.setText(R.string.sentence_test_default_prompt);
        }
        if (this.statusView != null) {
            this.statusView.setText(R.string.sentence_test_default_status);
        }
        if (this.footerView != null) {
            this.footerView.setText(R.string.sentence_test_default_footer);
        }
        int size = session.items.size();
        int total = Math.max(size, 1);
        int current = Math.min(Math.max(session.currentIndex + 1, 1), total);
        if (this.progressLabel != null) {
            this.progressLabel.setText(this.getString(R.string.sentence_test_progress_format, Integer.valueOf(current), Integer.valueOf(total)));
        }
        if (this.scoreView != null) {
            Object[] args = {Math.max(0, session.score)};
            this.scoreView.setText(resources.context.getString(R.string.sentence_test_score_format, args));
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(Math.round((float) current / total * 1000.0F));
        }
        SentenceItem item = session.currentItem();
        if (this.sentenceView != null) {
            this.sentenceView.setText(item != null ? item.text : "");
        }
        if (this.translationView != null) {
            this.translationView.setText(item != null ? item.translation : "");
        }
        // The recognized-result area is drawn only when all four of its views exist; otherwise
        // only the other views are updated.
        if (this.englishView != null && this.phoneticView != null && this.wordContainer != null && this.replayView != null) {
            int replayVisibility = 8;
            if (item != null && !item.recognizedText.trim().isEmpty()) {
                String trim = item.recognizedText.trim();
                List stableWords;
                // Stable words are used for highlighting only once the item has a result; before
                // that an empty list is used and the plain text is shown.
                if (item.hasResult) {
                    stableWords = Collections.unmodifiableList(item.stableWords);
                } else {
                    stableWords = Collections.emptyList();
                }
                this.englishView.setText(trim);
                this.englishView.setTextColor(Color.parseColor("#FF212121"));
                TextView english = this.englishView;
                if (english != null) {
                    List wordsList;
                    if (stableWords != null) {
                        wordsList = new ArrayList(stableWords);
                    } else {
                        wordsList = Collections.emptyList();
                    }
                    if (!trim.isEmpty() && !wordsList.isEmpty()) {
                        // Each render bumps renderToken; the posted runnable gets the value at
                        // posting time, so a render that comes later moves renderToken past it.
                        int token = ++this.renderToken;
                        english.post(new TaskRunnable2(this, token, trim, wordsList));
                    } else {
                        this.renderToken++;
                        english.setText(trim);
                    }
                }
                String phonetic = item.recognizedDetail.trim();
                if (phonetic.isEmpty()) {
                    this.phoneticView.setVisibility(8);
                    this.phoneticView.setText("");
                } else {
                    this.phoneticView.setVisibility(0);
                    this.phoneticView.setText(phonetic);
                }
                this.wordContainer.setVisibility(8);
                this.wordContainer.removeAllViews();
                View replay = this.replayView;
                // The replay text becomes visible (0) only when the expected and recognized
                // sentences give the same non-empty word diff; otherwise it stays GONE (8).
                if (item.hasResult) {
                    String expectedText = item.text;
                    List expectedDiff = TextDiffer.diffWords(expectedText, TextDiffer.splitWords(expectedText));
                    String recognizedText = item.recognizedText;
                    List recognizedDiff = TextDiffer.diffWords(recognizedText, TextDiffer.splitWords(recognizedText));
                    if (!expectedDiff.isEmpty() && expectedDiff.equals(recognizedDiff)) {
                        replayVisibility = 0;
                    }
                }
                replay.setVisibility(replayVisibility);
            } else {
                this.renderToken++;
                this.englishView.setText(R.string.sentence_test_default_english);
                this.englishView.setTextColor(Color.parseColor("#FF757575"));
                this.phoneticView.setVisibility(8);
                this.phoneticView.setText("");
                this.wordContainer.setVisibility(8);
                this.wordContainer.removeAllViews();
                this.replayView.setVisibility(8);
            }
        }
        View previous = this.previousButton;
        // Previous is disabled on the first sentence and next on the last, for example at index 3
        // of four items; disabled buttons are dimmed to 45% opacity.
        boolean canGoPrevious = session.currentIndex > 0;
        if (previous != null) {
            previous.setEnabled(canGoPrevious);
            previous.setAlpha(canGoPrevious ? 1.0F : 0.45F);
        }
        View next = this.nextButton;
        boolean canGoNext = session.currentIndex + 1 < session.items.size();
        if (next != null) {
            next.setEnabled(canGoNext);
            next.setAlpha(canGoNext ? 1.0F : 0.45F);
        }
        this.refreshControls();
    }

    /**
     * Brings the status indicator, mode and autoplay icons and the record button in line with the
     * session flags. It is called after every state change, so it has to cope with a null session
     * or null views.
     */
    public final void refreshControls() {
        RecognitionSession session = this.sessionRecorderState;
        if (session == null) {
            return;
        }
        SentenceTestSessionStateView view = this.stateView;
        if (view != null) {
            boolean listening = session.listening;
            int activeCoreColor = Color.parseColor("#FF1E6FD9");
            int activeRingColor = Color.parseColor("#FF12A58C");
            int idleCoreColor = Color.parseColor("#FF9E9E9E");
            int idleRingColor = Color.parseColor("#FFE0E0E0");
            view.innerDotBackground.setColor(!listening ? idleCoreColor : activeCoreColor);
            int ringColor = listening ? activeRingColor : idleRingColor;
            view.containerBackground.setColor(ringColor);
            view.outerDotBackground.setColor(ringColor);
            if (listening) {
                // Animators are created only while none exist, so repeated refreshes during
                // listening do not restart the pulse.
                if (view.outerAnimator == null && view.innerAnimator == null) {
                    View pulse = view.outerDot;
                    Property<View, Float> scaleX = View.SCALE_X;
                    ValueAnimator pulseScaleX = ObjectAnimator.ofFloat(pulse, scaleX, 1.0F, 2.4F);
                    Property<View, Float> scaleY = View.SCALE_Y;
                    ValueAnimator pulseScaleY = ObjectAnimator.ofFloat(pulse, scaleY, 1.0F, 2.4F);
                    Property<View, Float> alpha = View.ALPHA;
                    ValueAnimator pulseAlpha = ObjectAnimator.ofFloat(pulse, alpha, 0.9F, 0.0F);
                    view.outerAnimator = new AnimatorSet();
                    view.outerAnimator.playTogether(pulseScaleX, pulseScaleY, pulseAlpha);
                    view.outerAnimator.setDuration(900L);
                    view.outerAnimator.setStartDelay(0L);
                    // A repeat count of -1 loops forever; repeat mode 1 restarts the outer ring at
                    // scale 1.0 and alpha 0.9 on each 900 ms cycle.
                    pulseScaleX.setRepeatCount(-1);
                    pulseScaleX.setRepeatMode(1);
                    pulseScaleY.setRepeatCount(-1);
                    pulseScaleY.setRepeatMode(1);
                    pulseAlpha.setRepeatCount(-1);
                    pulseAlpha.setRepeatMode(1);
                    view.outerAnimator.start();
                    View core = view.innerDot;
                    ValueAnimator coreScaleX = ObjectAnimator.ofFloat(core, scaleX, 0.55F, 1.18F);
                    ValueAnimator coreScaleY = ObjectAnimator.ofFloat(core, scaleY, 0.55F, 1.18F);
                    ValueAnimator coreAlpha = ObjectAnimator.ofFloat(core, alpha, 0.45F, 1.0F);
                    coreScaleX.setRepeatCount(-1);
                    // Repeat mode 2 reverses the core animation on each cycle, so the inner dot
                    // grows and shrinks smoothly every 620 ms instead of jumping back.
                    coreScaleX.setRepeatMode(2);
                    coreScaleY.setRepeatCount(-1);
                    coreScaleY.setRepeatMode(2);
                    coreAlpha.setRepeatCount(-1);
                    coreAlpha.setRepeatMode(2);
                    view.innerAnimator = new AnimatorSet();
                    view.innerAnimator.playTogether(coreScaleX, coreScaleY, coreAlpha);
                    view.innerAnimator.setDuration(620L);
                    view.innerAnimator.start();
                }
            } else {
                // When listening stops, the view's resetViews is called in place of the pulse.
                view.resetViews();
            }
        }
        boolean isRunning = this.running;
        if (this.modeButton != null) {
            this.modeButton.setBackground(null);
            // The mode icon shows the play variant while a session is running and the mic variant
            // otherwise.
            this.modeButton.setImageResource(isRunning ? R.drawable.sentence_train_play_mode : R.drawable.sentence_train_mic_mode);
            ImageViewCompat.setImageTintList(this.modeButton, null);
        }
        boolean autoPlay = session.autoPlay;
        if (this.autoPlayButton != null) {
            this.autoPlayButton.setBackground(null);
            this.autoPlayButton.setImageResource(autoPlay ? R.drawable.sentence_train_auto_on : R.drawable.sentence_train_auto_off);
            ImageViewCompat.setImageTintList(this.autoPlayButton, null);
        }
        // The record button only accepts input while a session is running and listening; otherwise
        // it gets the disabled background.
        boolean sessionReady = this.isSessionReady();
        if (this.recordButton != null) {
            this.recordButton.setEnabled(sessionReady);
            this.recordButton.setClickable(sessionReady);
            this.recordButton.setFocusable(sessionReady);
            this.recordButton.setBackgroundResource(sessionReady ? R.drawable.bg_sentence_train_record_button : R.drawable.bg_sentence_train_record_button_disabled);
            this.recordButton.setAlpha(1.0F);
        }
        if (this.micIcon != null) {
            // -1 is 0xFFFFFFFF, opaque white, used for both the mic tint and the status text
            // colour.
            ImageViewCompat.setImageTintList(this.micIcon, ColorStateList.valueOf(-1));
            this.micIcon.setAlpha(sessionReady ? 1.0F : 0.92F);
        }
        if (this.statusView != null) {
            this.statusView.setTextColor(-1);
            this.statusView.setAlpha(sessionReady ? 1.0F : 0.92F);
        }
    }

    /**
     * True only while a session is running and the session reports listening.
     */
    public final boolean isSessionReady() {
        RecognitionSession session = this.sessionRecorderState;
        return this.running && session != null && session.listening;
    }

    /** A practice session runs, whatever its input (modes 2, 3 and 4 all open the socket). */
    public final boolean isBleSessionRunning() {
        return this.running;
    }

    /**
     * True only while a running session uses mode 4.
     */
    public final boolean isBlePlaybackActive() {
        return this.running && this.recordMode == 4;
    }

    /**
     * In mode 4 a running session always counts as capturing; the other modes also need the
     * PcmRecorder to report that it is recording.
     */
    public final boolean isCapturing() {
        if (this.running) {
            if (this.recordMode != 4) {
                PcmRecorder recognizer = this.speechRecognizer;
                if (recognizer == null || !recognizer.recording) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when isFreeMode is set and the session has a current sentence.
     */
    public final boolean isSceneReady() {
        if (this.isFreeMode) {
            RecognitionSession session = this.sessionRecorderState;
            if (session != null && session.currentItem() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for a new practice. When the scene is not ready, the start is deferred to
     * tryResumeFlow and scene data is requested. Otherwise, after the quota check, an armed BLE
     * device goes straight to mode 4 and an SCO input goes to mode 3. Failing both, the benefit
     * quota is queried with the connected device's MAC address, or an empty id when none is
     * connected, and callbacks 10 and 11 decide what follows.
     */
    public final void beginPractice() {
        if (this.isFinishing() || this.isDestroyed() || this.running) {
            return;
        }
        if (!this.isSceneReady()) {
            this.pendingStartOnResume = true;
            this.requestSceneData();
            return;
        }
        if (!this.ensureRecordPermission()) {
            return;
        }
        if (this.bleService().isArmedStateReady()) {
            this.startRecognition(true);
            return;
        }
        if (this.hasBluetoothMicrophone()) {
            this.startWiredRecording();
            return;
        }
        ApiClient apiClient = ApiClient.INSTANCE;
        BleConnection connection = this.bleService();
        boolean connected = connection.isConnected();
        String deviceId = "";
        if (connected) {
            String rawId = connection.macAddress;
            if (rawId != null) {
                deviceId = rawId.trim();
            }
        }
        apiClient.queryBenefitQuota(deviceId, new SentenceTestCallbacks(this, 10), new SentenceTestCallbacks(this, 11));
    }

    /**
     * Starts mode 4. Missing BLE permissions are requested first, with nextAction and
     * pendingRestart stored so that callback 14 can resume. A non-blank status message from the
     * device is shown and stops the start. The restart flag becomes startSession's
     * sendStartCommand.
     */
    public final void startRecognition(boolean restart) {
        if (this.running) {
            return;
        }
        if (!this.ensureRecordPermission()) {
            return;
        }
        this.restartSession = restart;
        ArrayList<String> missingPermissions = this.bleService().getMissingPermissions();
        if (!missingPermissions.isEmpty()) {
            this.nextAction = 4;
            this.pendingRestart = restart;
            VoxiUtils.showPermissionPurposeOverlay(this, R.drawable.ic_voice_rec, R.string.voice_message_alert, R.string.deduction_tips);
            this.audioPermissionLauncher.launch(missingPermissions.toArray(new String[0]));
            return;
        }
        int state = this.bleService().getStatusCode();
        String stateMessage = this.bleService().getErrorMessage(state);
        if (stateMessage != null && !stateMessage.trim().isEmpty()) {
            if (state == 4) {
                VoxiUtils.showToastAtOffset(this, stateMessage, this.getBottomOffset());
            } else {
                VoxiUtils.showToastAtOffset(this, stateMessage, this.getBottomOffset());
            }
            return;
        }
        this.nextAction = 4;
        this.startSession(4, restart);
    }

    /**
     * Starts mode 2. Unless the caller has already checked, a supported audio output must be
     * present, because practice audio is played back to the user.
     */
    public final void startBluetoothPractice(boolean skipOutputCheck) {
        if (this.running) {
            return;
        }
        if (!skipOutputCheck && !this.hasAudioOutputDevice()) {
            this.showToast(R.string.ble_user_no_device);
            return;
        }
        if (!this.ensureRecordPermission()) {
            return;
        }
        this.nextAction = 2;
        this.requestAudioPermission(2);
    }

    /**
     * Starts mode 3, which needs a Bluetooth SCO input device (type 7) to be present.
     */
    public final void startWiredRecording() {
        if (this.running) {
            return;
        }
        if (!this.hasBluetoothMicrophone()) {
            this.showToast(R.string.sentence_test_wire_mic_required);
            return;
        }
        if (!this.ensureRecordPermission()) {
            return;
        }
        this.nextAction = 3;
        this.requestAudioPermission(3);
    }

    /**
     * When RECORD_AUDIO is not granted (a result other than 0, PERMISSION_GRANTED), shows a custom
     * two-button explanation dialog, at most one at a time, and leaves the mode in
     * pendingPermissionMode for the dialog's click handlers. When it is granted, modes 2 and 3
     * pass the quota check again and the session starts without a start command.
     */
    public final void requestAudioPermission(int mode) {
        this.pendingPermissionMode = mode;
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
            if (!this.isFinishing() && !this.isDestroyed()) {
                Dialog dialog = this.permissionDialog;
                if (dialog == null || !dialog.isShowing()) {
                    View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_common_two_buttons, null, false);
                    TextView titleText = (TextView) contentView.findViewById(R.id.dialog_common_two_button_title);
                    TextView messageText = (TextView) contentView.findViewById(R.id.dialog_common_two_button_content);
                    TextView cancelText = (TextView) contentView.findViewById(R.id.dialog_common_two_button_cancel);
                    TextView confirmText = (TextView) contentView.findViewById(R.id.dialog_common_two_button_confirm);
                    titleText.setText(R.string.voice_permission_title);
                    messageText.setText(R.string.voice_permission_message);
                    cancelText.setText(R.string.voice_permission_cancel);
                    confirmText.setText(R.string.voice_permission_confirm);
                    DialogBuilder dialogBuilder = new DialogBuilder(this);
                    AlertDialog.Builder params = (AlertDialog.Builder) dialogBuilder.data;
                    params.setView(contentView);
                    params.setCancelable(false);
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setOnDismissListener(new DialogDismissListener(this, alertDialog, 1));
                    cancelText.setOnClickListener(new DialogClickListener(this, alertDialog, 0));
                    confirmText.setOnClickListener(new DialogClickListener(this, alertDialog, 1));
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        // Width is the screen width minus 40 dp, capped at 320 dp; at density 3 on
                        // a 1080 px screen that gives min(1080 − 120, 960) = 960 px. -2 is
                        // WRAP_CONTENT for the height.
                        window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - this.dpToPx(40), this.dpToPx(320)), -2);
                    }
                    this.permissionDialog = alertDialog;
                }
            }
            return;
        }
        if ((mode == 2 || mode == 3) && !this.ensureRecordPermission()) {
            this.pendingPermissionMode = 0;
            return;
        }
        this.pendingPermissionMode = 0;
        this.startSession(mode, false);
    }

    /**
     * Starts a session in the given mode. Non-mode-4 sessions need a working PcmRecorder, whose
     * audioMode is set to 2 for mode 3 and 1 for mode 2. The state flags, the WAV recording and
     * the streamer listeners are all set up before the recorder starts and the socket connects, so
     * no early event finds them missing. A recorder or start-command failure rolls everything back
     * to idle.
     */
    public final void startSession(int mode, boolean sendStartCommand) {
        if (this.running) {
            return;
        }
        if ((mode == 2 || mode == 3 || mode == 4) && !this.ensureRecordPermission()) {
            return;
        }
        if (mode != 4) {
            this.ensureRecognizer();
            PcmRecorder recognizer = this.speechRecognizer;
            if (recognizer == null) {
                this.nextAction = 1;
                this.restartSession = true;
                RecognitionSession session = this.sessionRecorderState;
                if (session != null) {
                    session.active = false;
                    session.listening = false;
                }
                this.refreshControls();
                this.showToast(R.string.sentence_test_ble_recognizer_missing);
                return;
            }
            // Mode 3 uses recorder audio mode 2 and mode 2 uses audio mode 1.
            recognizer.audioMode = mode == 3 ? 2 : 1;
        }
        this.isRecording = false;
        this.hasAudioBuffered = false;
        this.clearCachedSentence();
        this.running = true;
        this.recordMode = mode;
        this.isPlaybackMode = mode == 4;
        this.hasPendingDeduct = mode == 2 || mode == 3 || mode == 4;
        // Only a mode-4 start that asks for a start command waits on flushPendingAudio to send the
        // device command.
        this.pendingVoiceCheck = mode == 4 && sendStartCommand;
        this.skipNextStop = false;
        OpusDecoder opusDecoder = this.pendingRequest;
        this.pendingRequest = null;
        if (opusDecoder != null) {
            opusDecoder.releaseCodec();
        }
        WavRecorder wavRecorder = this.sessionRecorder;
        if (wavRecorder != null) {
            // The WAV recording is labelled by audio source: "blemanager" for mode 4 and
            // "pcmrecorder" otherwise.
            wavRecorder.start(mode == 4 ? "blemanager" : "pcmrecorder");
        }
        RecognitionSession session = this.sessionRecorderState;
        if (session != null) {
            session.active = true;
            session.listening = false;
        }
        this.speechStreamer.sessionListener = new SentenceTestCallbacks(this, 3);
        this.speechStreamer.connectListener = new BackgroundTaskHandler(8);
        this.speechStreamer.messageListener = new SentenceTestCallbacks(this, 4);
        this.speechStreamer.statusListener = new SentenceTestCallbacks(this, 5);
        this.speechStreamer.errorListener = new SentenceTestCallbacks(this, 6);
        this.speechStreamer.eventListener = new SentenceTestCallbacks(this, 7);
        this.speechStreamer.readyListener = new SentenceTestCallbacks(this, 8);
        this.speechStreamer.readyListener = new SentenceTestCallbacks(this, 9);
        this.speechStreamer.logListener = new BackgroundTaskHandler(9);
        // If the recorder does not start, the state is rolled back before the streamer connects,
        // so only the flags, the WAV recording and the controls need undoing.
        if (mode != 4 && !this.speechRecognizer.start()) {
            WavRecorder failedRecorder = this.sessionRecorder;
            if (failedRecorder != null) {
                failedRecorder.reset();
            }
            this.running = false;
            this.recordMode = 1;
            this.hasPendingDeduct = false;
            this.pendingVoiceCheck = false;
            this.nextAction = 1;
            this.restartSession = true;
            RecognitionSession failedSession = this.sessionRecorderState;
            if (failedSession != null) {
                failedSession.active = false;
                failedSession.listening = false;
            }
            this.refreshControls();
            this.showToast(R.string.sentence_test_ble_recognizer_missing);
            return;
        }
        this.startElapsedMillis = SystemClock.elapsedRealtime();
        // A new deduction generation starts with an empty sessionId and scene id, so no time is
        // reported until both are assigned for this session.
        this.resetSessionCounters();
        this.mainHandler.removeCallbacks(this.deductTask);
        this.scheduleDeductTick();
        this.speechStreamer.autoReconnect = true;
        this.speechStreamer.connectWithDefaultUrl();
        // A failed start command undoes everything set above, including the deduction timer and
        // the socket that was just opened, and counts the attempt as a stopped session without
        // submitting any time.
        if (mode == 4 && sendStartCommand && !this.flushPendingAudio()) {
            WavRecorder failedRecorder = this.sessionRecorder;
            if (failedRecorder != null) {
                failedRecorder.reset();
            }
            this.running = false;
            this.recordMode = 1;
            this.hasPendingDeduct = false;
            this.pendingVoiceCheck = false;
            this.nextAction = 1;
            this.restartSession = true;
            this.isRecording = false;
            this.hasAudioBuffered = false;
            this.sessionCount++;
            this.mainHandler.removeCallbacks(this.deductTask);
            this.startElapsedMillis = 0L;
            this.hasPendingDeduct = false;
            this.resetSessionCounters();
            this.speechStreamer.endTurn();
            this.speechStreamer.disconnect();
            RecognitionSession failedSession = this.sessionRecorderState;
            if (failedSession != null) {
                failedSession.active = false;
                failedSession.listening = false;
            }
            this.refreshControls();
            return;
        }
        this.mainHandler.removeCallbacks(this.idleCheckTask);
        // The idle check is posted only when the session is still running after the start-command
        // step.
        if (this.running) {
            this.mainHandler.postDelayed(this.idleCheckTask, 60000L);
        }
        this.refreshControls();
    }

    /**
     * Stops the current session. keepState keeps session.active and the resume flow; submit sends
     * a final deduction. Elapsed time, the stop-command decision and the closeStream decision are
     * all captured before the flags they depend on are cleared.
     */
    public final void stopSession(boolean keepState, boolean submit) {
        long elapsed = this.elapsedSeconds();
        this.mainHandler.removeCallbacks(this.idleCheckTask);
        int mode = this.recordMode;
        boolean sendStopCommand = mode == 4 && this.running && !this.pendingVoiceCheck;
        boolean closeStream = this.running || this.speechStreamer.open;
        if (mode == 4) {
            // Waits up to 400 ms for the marker task, which runs only after every earlier queued
            // send because the executor has one thread; a timeout or failure does not stop the
            // shutdown.
            try {
                this.sendExecutor.submit(new WarmUpTask(2)).get(400L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag that get() cleared, so callers up the stack still
                // see the interruption.
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException exception) {
                // Keep stopping even if the queued send did not finish in time.
            }
        }
        // The last partial packet is sent as well: with flushTail set, 1,000 buffered bytes go out
        // as 800 and 200.
        if (mode == 4 && this.isRecording && this.hasAudioBuffered && this.speechStreamer.open) {
            ArrayList<byte[]> chunks = new ArrayList<byte[]>();
            synchronized (this.bufferLock) {
                this.drainAudioChunks(chunks, true);
            }
            for (byte[] audio : chunks) {
                this.speechStreamer.sendBinary(audio);
            }
        }
        this.running = false;
        this.recordMode = 1;
        this.isRecording = false;
        this.hasAudioBuffered = false;
        this.sessionCount++;
        this.pendingVoiceCheck = false;
        synchronized (this.bufferLock) {
            this.audioBuffer.reset();
        }
        PcmRecorder recognizer = this.speechRecognizer;
        if (recognizer != null && recognizer.recording) {
            this.speechRecognizer.stopCapture();
        }
        // Submitted before resetSessionCounters, which would otherwise clear the sessionId, the
        // scene id and the counters that submitDeduction reads, and before hasPendingDeduct is
        // cleared.
        if (submit) {
            this.submitDeduction(elapsed, true);
        }
        this.mainHandler.removeCallbacks(this.deductTask);
        this.startElapsedMillis = 0L;
        this.hasPendingDeduct = false;
        this.resetSessionCounters();
        if (closeStream) {
            this.speechStreamer.endTurn();
            this.speechStreamer.disconnect();
        }
        WavRecorder wavRecorder = this.sessionRecorder;
        if (wavRecorder != null) {
            wavRecorder.stopAndSave();
        }
        OpusDecoder opusDecoder = this.pendingRequest;
        this.pendingRequest = null;
        if (opusDecoder != null) {
            opusDecoder.releaseCodec();
        }
        // Stop command bytes 'A', 3 are sent only for a mode-4 session that was running and had no
        // start command still pending, only if the device is connected, and never when
        // skipNextStop suppresses a single stop.
        if (sendStopCommand) {
            if (this.skipNextStop) {
                this.skipNextStop = false;
            } else if (this.bleService().isConnected()) {
                this.bleService().sendCommand(new byte[]{(byte) 'A', 3}, 5);
            }
        } else {
            this.skipNextStop = false;
        }
        this.clearCachedSentence();
        RecognitionSession session = this.sessionRecorderState;
        if (session != null) {
            session.listening = false;
            if (!keepState) {
                session.active = false;
            }
        }
        // A full stop returns the flow to idle; a kept mode-4 session still gets its restart flag
        // set, so that resuming sends a new start command.
        if (!keepState) {
            this.nextAction = 1;
            this.restartSession = true;
        } else if (mode == 4) {
            this.restartSession = true;
        }
        this.refreshControls();
    }

    /**
     * Creates the PcmRecorder only once and reuses it; callbacks 1 and 2 are its capture and error
     * sinks.
     */
    public final void ensureRecognizer() {
        if (this.speechRecognizer != null) {
            return;
        }
        this.speechRecognizer = new PcmRecorder(this, 16000.0, 1);
        this.speechRecognizer.captureHandle = new SentenceTestCallbacks(this, 1);
        this.speechRecognizer.errorSink = new SentenceTestCallbacks(this, 2);
    }

    /**
     * Plays the current sentence's audio. A cached copy is played from disk; otherwise the URL is
     * streamed and, at the same time, downloaded once into the cache. A new session token before
     * each play stops the audio already playing and invalidates older tasks.
     */
    public final void playCurrentAudio() {
        if (!this.hasAudioOutputDevice()) {
            this.disableAutoPlayIfNoBle();
            VoxiUtils.showResourceToast(this, R.string.ble_user_no_device, VoxiUtils.getToastOffsetPx(this), 0);
            return;
        }
        RecognitionSession session = this.sessionRecorderState;
        SentenceItem sentenceItem;
        if (session != null) {
            sentenceItem = session.currentItem();
        } else {
            sentenceItem = null;
        }
        if (sentenceItem == null) {
            VoxiUtils.showResourceToast(this, R.string.sentence_test_yuyin_empty, this.getBottomOffset(), 0);
            return;
        }
        String audioUrl = sentenceItem.audioUrl.trim();
        if (audioUrl.isEmpty()) {
            VoxiUtils.showResourceToast(this, R.string.sentence_test_yuyin_empty, this.getBottomOffset(), 0);
            return;
        }
        File baseDir = new File(this.getCacheDir(), "sentence_test_audio");
        // The query and the fragment are stripped before looking for an extension, so
        // "…/b.MP3?t=1#x" gives the candidate ".mp3".
        int queryIndex = audioUrl.indexOf('?');
        String rawPath;
        if (queryIndex >= 0) {
            rawPath = audioUrl.substring(0, queryIndex);
        } else {
            rawPath = audioUrl;
        }
        int fragmentIndex = rawPath.indexOf('#');
        if (fragmentIndex >= 0) {
            rawPath = rawPath.substring(0, fragmentIndex);
        }
        int slashIndex = rawPath.lastIndexOf('/');
        int dotIndex = rawPath.lastIndexOf('.');
        String extension = "";
        // A dot counts only when it comes after the last slash, so a dot in a directory name never
        // becomes the extension.
        if (dotIndex > slashIndex) {
            String candidate = rawPath.substring(dotIndex).toLowerCase(Locale.ROOT);
            if (candidate.matches("")) {
                extension = candidate;
            }
        }
        // The URL path is used as the digest key so that only a different query string still maps
        // to the same cache file; the whole trimmed URL is used when there is no path.
        String resolved = Uri.parse(audioUrl).getPath();
        String digestKey;
        if (resolved != null) {
            digestKey = resolved.trim();
        } else {
            digestKey = "";
        }
        if (digestKey.isEmpty()) {
            digestKey = audioUrl.trim();
        }
        // Cache files are named after the SHA-256 hex of the URL path.
        try {
            byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(digestKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexBuilder = new StringBuilder(digestBytes.length * 2);
            for (byte digestByte : digestBytes) {
                // Masking with 0xf undoes sign extension: byte 0xA3 (-93) shifted right by 4 gives
                // -6, and -6 & 0xf = 10, which is written as 'a'.
                hexBuilder.append(Character.forDigit(digestByte >> 4 & 0xf, 16));
                hexBuilder.append(Character.forDigit(digestByte & 0xf, 16));
            }
            digestKey = hexBuilder.toString();
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            // Fallback key made from the hash code, used only if the SHA-256 algorithm is not
            // available.
            digestKey = Integer.toHexString(digestKey.hashCode());
        }
        int itemId = sentenceItem.id;
        // Items with a positive id are prefixed, for example "12_<64 hex chars>.mp3"; other items
        // use the digest and extension only.
        String fileName = itemId > 0 ? "" + itemId + "_" + digestKey + extension : StringUtils.concat(digestKey, extension);
        File audioFile = new File(baseDir, fileName);
        boolean existFlag = audioFile.exists();
        ThreadPoolExecutor executor = this.playbackExecutor;
        if (existFlag) {
            Uri uri = Uri.fromFile(audioFile);
            if (uri != null) {
                this.newSessionToken();
                long token = this.sessionToken;
                executor.execute(new SentenceTaskRunnable(this, uri, token, 0));
            }
            return;
        }
        Uri uri = Uri.parse(audioUrl);
        if (uri != null) {
            this.newSessionToken();
            long token = this.sessionToken;
            executor.execute(new SentenceTaskRunnable(this, uri, token, 0));
        }
        // A URL that OkHttp rejects skips the download, but the streaming playback already queued
        // above still runs.
        if (!audioFile.exists()) {
            String absolutePath = audioFile.getAbsolutePath();
            Request request;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(audioUrl);
                request = requestBuilder.build();
            } catch (IllegalArgumentException illegalArgumentException) {
                return;
            }
            OkHttpClient client = this.httpClient;
            Call call = client.newCall(request);
            // putIfAbsent registers the call only when no download for this path is pending, so a
            // second tap while downloading does not enqueue a duplicate.
            if (this.pendingDownloads.putIfAbsent(absolutePath, call) == null) {
                call.enqueue(new TaggedHolder(this, absolutePath, audioFile, 9));
            }
        }
    }

    /**
     * Acts only when no supported output device is present. It stops playback through a new token
     * and turns autoplay off, saving that to the same preference key onCreate reads, so the choice
     * is kept across launches.
     */
    public final void disableAutoPlayIfNoBle() {
        RecognitionSession session = this.sessionRecorderState;
        TranslationHistoryStore store = this.preferences;
        if (session == null || store == null) {
            return;
        }
        if (this.hasAudioOutputDevice()) {
            return;
        }
        this.newSessionToken();
        if (!session.autoPlay) {
            this.refreshControls();
            return;
        }
        session.autoPlay = false;
        store.appContext.getSharedPreferences("sentence_test_preferences", 0).edit().putBoolean("auto_play_enabled", false).apply();
        this.refreshControls();
    }

    public final boolean hasBluetoothMicrophone() {
        AudioManager manager = this.getSystemService(AudioManager.class);
        if (manager == null) {
            return false;
        }
        // 1 is GET_DEVICES_INPUTS and type 7 is TYPE_BLUETOOTH_SCO, so this looks for a Bluetooth
        // headset microphone.
        AudioDeviceInfo[] deviceInfo = manager.getDevices(1);
        for (AudioDeviceInfo info : deviceInfo) {
            if (info.getType() == 7) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasAudioOutputDevice() {
        AudioManager manager = this.getSystemService(AudioManager.class);
        if (manager == null) {
            return false;
        }
        // 2 is GET_DEVICES_OUTPUTS; any output type that VoxiUtils accepts counts.
        AudioDeviceInfo[] deviceInfo = manager.getDevices(2);
        for (AudioDeviceInfo info : deviceInfo) {
            if (VoxiUtils.isSupportedOutputType(info.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true unless the quota is exhausted; in that case the flow is reset to idle, the
     * session is deactivated and a quota toast is shown.
     */
    public final boolean ensureRecordPermission() {
        if (!VoxiUtils.isQuotaExhausted()) {
            return true;
        }
        this.nextAction = 1;
        this.restartSession = true;
        RecognitionSession session = this.sessionRecorderState;
        if (session != null) {
            session.active = false;
            session.listening = false;
        }
        this.refreshControls();
        VoxiUtils.showResourceToast(this, R.string.quota_exhausted, this.getBottomOffset(), 0);
        return false;
    }

    public final void showToast(int messageRes) {
        VoxiUtils.showResourceToast(this, messageRes, this.getBottomOffset(), 0);
    }

    /**
     * Compares only when the current item already has a result. The first non-null turn id becomes
     * sessionKey. With no key at all the answer is true; a different or missing turn id gives
     * false, as does an item with no result.
     */
    public final boolean isSameSession(LinkedHashMap payload) {
        TextDiffer resources = this.sceneResources;
        RecognitionSession session = this.sessionRecorderState;
        SentenceItem sentenceItem = session != null ? session.currentItem() : null;
        boolean same = false;
        if (resources != null && sentenceItem != null && sentenceItem.hasResult) {
            Long turnId = TextDiffer.extractTurnId(payload);
            if (this.sessionKey == null && turnId != null) {
                this.sessionKey = turnId;
            }
            Long key = this.sessionKey;
            if (key == null) {
                return true;
            }
            if (turnId != null && key.equals(turnId)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Buffers incoming audio and sends only whole packets: with 500 bytes buffered, appending 700
     * gives 1,200, which sends one 800-byte packet and keeps 400. The sends happen outside the
     * lock so a slow socket does not block later writers.
     */
    public final void appendAudio(byte[] audio) {
        ArrayList<byte[]> byteArrayChunks = new ArrayList<byte[]>();
        synchronized (this.bufferLock) {
            this.audioBuffer.write(audio, 0, audio.length);
            this.drainAudioChunks(byteArrayChunks, false);
        }
        for (byte[] chunk : byteArrayChunks) {
            this.speechStreamer.sendBinary(chunk);
        }
    }

    // Cuts the buffered audio into fixed-size packets; the remainder stays buffered unless flushTail is set.
    public final void drainAudioChunks(ArrayList<byte[]> chunks, boolean flushTail) {
        ByteArrayOutputStream stream = this.audioBuffer;
        byte[] bytes = stream.toByteArray();
        int offset;
        int end;
        for (offset = 0; bytes.length - offset >= OPUS_PACKET_BYTES; offset = end) {
            end = offset + OPUS_PACKET_BYTES;
            chunks.add(Arrays.copyOfRange(bytes, offset, end));
        }
        if (flushTail && bytes.length - offset > 0) {
            chunks.add(Arrays.copyOfRange(bytes, offset, bytes.length));
            offset = bytes.length;
        }
        // The buffer is rebuilt so that it holds only the unsent tail, ready for the next write to
        // append after it.
        stream.reset();
        if (bytes.length - offset > 0) {
            stream.write(bytes, offset, bytes.length - offset);
        }
    }

    /**
     * Returns true when there is nothing to do: no running mode-4 session with a pending check, or
     * no buffered audio. Otherwise a device error message is shown and false returned; if there is
     * none, start command bytes 'A', 2 are sent. The pending flag is cleared on both of these
     * paths, so the command is attempted at most once per start.
     */
    public final boolean flushPendingAudio() {
        if (!this.isBlePlaybackActive() || !this.pendingVoiceCheck) {
            return true;
        }
        if (!this.hasAudioBuffered) {
            return true;
        }
        BleConnection connection = this.bleService();
        String deviceMessage = connection.getErrorMessage(connection.getStatusCode());
        if (deviceMessage != null && !deviceMessage.trim().isEmpty()) {
            this.pendingVoiceCheck = false;
            VoxiUtils.showToastAtOffset(this, deviceMessage, this.getBottomOffset());
            return false;
        }
        boolean success = this.bleService().sendCommand(new byte[]{(byte) 'A', 2}, 4);
        this.pendingVoiceCheck = false;
        return success;
    }

    /**
     * Lines ticks up with whole seconds of practice: 2,350 ms after the start, 2,350 % 1,000 =
     * 350, so the next tick is posted in 650 ms; exactly on a second boundary the delay is 1,000
     * ms. Nothing is posted before a start time exists.
     */
    public final void scheduleDeductTick() {
        long startMillis = this.startElapsedMillis;
        if (startMillis <= 0L) {
            return;
        }
        // Align the next tick with the next full second of practice time.
        long untilNextSecond = 1000L - Math.max(0L, SystemClock.elapsedRealtime() - startMillis) % 1000L;
        long delay = untilNextSecond > 0L && untilNextSecond <= 1000L ? untilNextSecond : 1000L;
        this.mainHandler.postDelayed(this.deductTask, delay);
    }

    /**
     * Reports practice time not yet accepted or in flight. Example with 20 s submitted and none in
     * flight at 37 s elapsed: an interim call sends 30 − 20 = 10 s, while the final call sends 37
     * − 20 = 17 s. With a further 10 s in flight, an interim call at 37 s computes 0 and sends
     * nothing.
     */
    public final void submitDeduction(long totalElapsed, boolean finalSubmission) {
        if (!this.hasPendingDeduct) {
            return;
        }
        long positiveElapsed = Math.max(0L, totalElapsed);
        if (positiveElapsed <= 0L) {
            return;
        }
        String sid = this.sessionId;
        int deductSceneId = this.sceneIdInt;
        if (!sid.isEmpty() && deductSceneId > 0) {
            // Interim submissions only cover whole 10-second blocks, at most one block at a time.
            long duration = (finalSubmission ? positiveElapsed : positiveElapsed / 10L * 10L) - this.submittedDuration - this.inFlightDuration;
            if (duration <= 0L) {
                return;
            }
            if (!finalSubmission) {
                duration = Math.min(10L, duration);
            }
            if (duration <= 0L) {
                return;
            }
            long generation = this.sequenceNumber;
            // Counted as in flight before the request is sent, so a tick arriving before the reply
            // does not report the same seconds again.
            this.inFlightDuration += duration;
            logBenefit("REQUEST",
                    "duration=" + duration + ", sceneId=" + deductSceneId + ", sessionId=" + sid + ", totalDuration=" + positiveElapsed
                    + ", submitted=" + this.submittedDuration + ", inFlight=" + this.inFlightDuration + ", finalSubmission=" + finalSubmission);
            // The same generation, duration, ids and final flag go to both result callbacks, so
            // either reply can be matched to this request.
            ApiClient.INSTANCE.reportSceneDuration((int) duration, deductSceneId, sid,
                    new SubmitCallback(this, generation, duration, deductSceneId, sid, finalSubmission),
                    new SubmitCallback(this, generation, duration, deductSceneId, sid, finalSubmission));
            return;
        }
        logBenefit("SKIP",
                "Skip deduct: sessionId=" + sid + ", sceneId=" + deductSceneId + ", totalDuration=" + positiveElapsed + ", finalSubmission=" + finalSubmission);
    }

    /**
     * Ends practice after a failed deduction. A running session is stopped without submitting,
     * which avoids another deduction attempt; otherwise an open socket is simply closed.
     */
    public final void onDeductFailed(long duration, String message, Exception error) {
        logBenefit("STOP", "Stop practice after deduct failure: duration=" + duration + ", message=" + trimToEmpty(message) + ", error=" + error);
        if (!trimToEmpty(message).isEmpty()) {
            VoxiUtils.showToastAtOffset(this, message, VoxiUtils.getToastOffsetPx(this));
        }
        if (this.running) {
            this.stopSession(false, false);
            return;
        }
        if (this.speechStreamer.open) {
            this.speechStreamer.endTurn();
            this.speechStreamer.disconnect();
        }
    }

    /**
     * Routes playback to the supported output with the highest priority from
     * VoxiUtils.outputPriority; on a tie the first device listed wins, and null is passed when no
     * supported output exists.
     */
    public final void updateAudioRoute() {
        AudioManager audioManager = this.getSystemService(AudioManager.class);
        AudioDeviceInfo bestDevice = null;
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(2);
            int bestPriority = Integer.MIN_VALUE;
            for (AudioDeviceInfo device : devices) {
                if (VoxiUtils.isSupportedOutputType(device.getType())) {
                    int priority = VoxiUtils.outputPriority(device.getType());
                    if (bestDevice == null || priority > bestPriority) {
                        bestDevice = device;
                        bestPriority = priority;
                    }
                }
            }
        }
        this.audioPlayer.routeToDeviceAsync(bestDevice, true, 1);
    }

    /**
     * Gives a log label such as "ClassName@1a2b3c", using the identity hash so that different
     * listener instances can be told apart in the lifecycle logs.
     */
    public final String describeListener() {
        BleListener listener = this.bleService().listener;
        if (listener == null) {
            return "null";
        }
        return listener.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(listener));
    }

    /**
     * Resumes practice only while the screen is resumed, a session exists, nothing is running and
     * the scene is ready. A deferred beginPractice takes priority; otherwise an active session
     * restarts the flow nextAction maps to: step 1 Bluetooth practice, 2 wired recording, 3
     * recognition; any other step does nothing.
     */
    public final void tryResumeFlow() {
        RecognitionSession session = this.sessionRecorderState;
        if (!this.isResumed || session == null || this.running) {
            return;
        }
        if (!this.isSceneReady()) {
            return;
        }
        if (this.pendingStartOnResume) {
            this.pendingStartOnResume = false;
            this.beginPractice();
            return;
        }
        if (!session.active) {
            return;
        }
        int step = PageMode.stepOf(this.nextAction);
        if (step != 1) {
            if (step != 2) {
                if (step != 3) {
                    return;
                }
                this.startRecognition(this.restartSession);
            } else {
                this.startWiredRecording();
            }
        } else {
            this.startBluetoothPractice(false);
        }
    }

    /**
     * A token is current only if no newer token has been issued and the activity is neither
     * finishing nor destroyed.
     */
    public final boolean isCurrentSession(long token) {
        if (token != this.sessionToken) {
            return false;
        }
        return !this.isFinishing() && !this.isDestroyed();
    }

    /**
     * Invalidates all work issued under the previous token, resets the shared playback counters
     * under their lock and stops the player.
     */
    public final void newSessionToken() {
        this.sessionToken += 1L;
        CounterState state = this.playbackState;
        synchronized (state) {
            state.sessionId = -1L;
            state.pendingCount = 0;
            state.closing = false;
        }
        this.audioPlayer.stop();
    }

    /**
     * Starts a new deduction generation with empty counters and ids; stopSession calls it only
     * after its final submitDeduction.
     */
    public final void resetSessionCounters() {
        this.sequenceNumber += 1L;
        this.submittedDuration = 0L;
        this.inFlightDuration = 0L;
        this.sessionId = "";
        this.sceneIdInt = 0;
    }

    public final void clearCachedSentence() {
        this.sessionKey = null;
        this.transcriptBuilder = null;
    }

    /**
     * Places toasts above the anchor view: an anchor 200 px tall at density 2.0 gives 48 + 200 =
     * 248 px. Before layout, when the height is 0, 120 dp (240 px at that density) is used.
     */
    public final int getBottomOffset() {
        View anchorView = this.findViewById(R.id.sentence_test_anchor);
        if (anchorView != null && anchorView.getHeight() > 0) {
            int height = anchorView.getHeight();
            return this.dpToPx(24) + height;
        }
        return this.dpToPx(120);
    }

    /**
     * Rounds to the nearest pixel, for example 40 dp at density 2.75 gives 110 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Whole seconds since the session started, truncated so 2,999 ms counts as 2; it returns 0
     * before a start and never a negative value.
     */
    public final long elapsedSeconds() {
        if (this.startElapsedMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, SystemClock.elapsedRealtime() - this.startElapsedMillis) / 1000L;
    }

    /**
     * The BleConnection is held by the application and shared across screens, which is why onStop
     * only clears the listener if it is still this one.
     */
    public final BleConnection bleService() {
        return ((VoxiGoApplication) this.getApplication()).getBleManager();
    }
}
