/*
 * Runs an Android foreground service that streams voice audio from a Bluetooth LE device to a
 * translation WebSocket while a recording session is active. Static helpers build start and stop
 * intents. onStartCommand either starts a session through startRecording or registers the service
 * as an extra BLE listener. BLE payloads go through a single-thread executor, and PCM input is
 * buffered under pcmLock and cut into 800-byte frames. sendAudioFrame sends each frame or queues
 * it under stateLock until the socket flags say audio may flow. While timing runs, a one-second
 * main-thread tick reports elapsed seconds for billing in 10-second steps, and stopSession ends
 * with a final exact flush.
 */
package com.dalvetro.VoxiGo.ble.voice;

import app.apicompat.ApiCompat;

import app.translation.NamedThreadFactory;
import app.translation.TranslationRecordController;

import tasks.PlayerCallback;

import app.bluetooth.AudioDeviceDispatcher;
import app.bluetooth.AudioSink;
import app.bluetooth.DeductFailureCallback;
import app.bluetooth.DeductSuccessCallback;
import app.bluetooth.PlaybackController;

import app.home.listeners.BackgroundTaskHandler;

import ble.BleConnection;
import ble.BleListener;
import ble.ConnectionState;

import app.cache.ResourceUtils;

import app.logview.LogOverlay;

import app.network.ApiClient;
import app.network.ErrorListener;
import app.network.LanguageManager;
import app.network.OpusDecoder;
import app.network.ResultTask;
import app.network.TaskRunnable;
import app.network.TranslationSocketClient;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;

import app.platform.PlatformApis;

import app.audio.AudioRouteInfo;

import history.TranslationHistoryStore;
import history.TranslationRecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dalvetro.VoxiGo.MainActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves as the BLE listener for status, notify, data, state and log callbacks, and as the
 * PlaybackController for its AudioSink. It is never bound, so every request reaches it as a start
 * intent.
 */
public final class BleVoiceForegroundService extends Service implements BleListener, PlaybackController {

    /**
     * onStartCommand checks only the two stop actions by name. Any other action, including the
     * null action of a sticky restart, takes the start path.
     */
    private static final String ACTION_START_BLE_VOICE = "com.dalvetro.VoxiGo.action.START_BLE_VOICE_BACKGROUND";
    private static final String ACTION_STOP_BLE_VOICE_RECORDING = "com.dalvetro.VoxiGo.action.STOP_BLE_VOICE_RECORDING";
    private static final String ACTION_STOP_BLE_VOICE_IF_IDLE = "com.dalvetro.VoxiGo.action.STOP_BLE_VOICE_IF_IDLE";
    /**
     * These extras let a new session continue another recorder's timing. startVoiceService clamps
     * the three long values to zero or more, and resetTiming reads 0 as "not inherited, use now".
     */
    private static final String EXTRA_TAKE_OVER_RECORDING = "take_over_recording";
    private static final String EXTRA_REUSE_ACTIVE_STREAMING_SESSION = "reuse_active_streaming_session";
    private static final String EXTRA_NOTIFY_BLE_DEVICE = "notify_ble_device";
    private static final String EXTRA_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS = "recording_started_at_elapsed_realtime_ms";
    private static final String EXTRA_BLANK_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS = "blank_recording_started_at_elapsed_realtime_ms";
    private static final String EXTRA_ACCOUNTED_BENEFIT_DURATION_SECONDS =
            "accounted_benefit_duration_seconds";

    private static final String DEFAULT_PRIMARY_LANGUAGE = "zh-CN";
    private static final String DEFAULT_SECONDARY_LANGUAGE = "en-US";
    /**
     * Caps the audio queued while the socket is not ready. Full 800-byte frames fit 81 at a time
     * (81 * 800 = 64800 bytes), and enqueuePending drops the oldest frames to stay under the cap.
     */
    private static final int MAX_PENDING_BYTES = 64 * 1024;

    /**
     * Volatile statics let other components and threads read session state without an instance.
     * serviceRunning spans onCreate to onDestroy. voiceSessionActive follows recordingActive, and
     * both stop helpers gate on these two flags.
     */
    public static volatile boolean serviceRunning;
    public static volatile boolean voiceSessionActive;
    public static volatile long sessionStartedAt;
    /**
     * Set to 0.16 when a session starts, replaced by the RMS level of each PCM input, and reset to
     * 0 on stop. lastAudioAt holds the elapsedRealtime of the latest non-empty PCM input.
     */
    public static volatile float audioLevel;
    public static volatile long lastAudioAt;

    /**
     * Every tag gets the "BG_VOICE_" prefix, so all of this service's entries share one prefix in
     * the overlay log.
     */
    public static void logEvent(String tag, String message) {
        LogOverlay.INSTANCE.log(
                "BG_VOICE_" + tag,
                message
        );
    }

    /**
     * Each getter is guarded on its own, so a SecurityException on the name still lets the address
     * print, and the reverse. A null or blank name becomes "unnamed", and other names are trimmed,
     * so a name of "  Buds " gives "Buds(" + address + ")".
     */
    public static String describeDevice(BluetoothDevice device) {
        if (device == null) {
            return "null";
        }
        String name;
        try {
            name = device.getName();
        } catch (SecurityException ignored) {
            name = "permission-denied";
        }
        String address;
        try {
            address = device.getAddress();
        } catch (SecurityException ignored) {
            address = "permission-denied";
        }
        String normalizedName = name == null || name.trim().isEmpty()
                ? "unnamed"
                : name.trim();
        return normalizedName + "(" + address + ")";
    }


    /**
     * All of these are set in onCreate. ttsPreferencesContext is used only for its appContext when
     * reading the TTS flag. translationRepository supplies the stored history in onCreate.
     * previousSession is released and cleared at both session start and stop.
     */
    public BleConnection bleManager;
    public AudioManager audioManager;
    public AudioRouteInfo languageSettings;
    public TranslationHistoryStore ttsPreferencesContext;
    public AudioSink audioRouter;
    public ErrorListener savedProvider;
    public OpusDecoder previousSession;
    public TranslationHistoryStore translationRepository;
    public PowerManager.WakeLock wakeLock;

    /**
     * Acts as the main session gate. onDataReceived drops payloads while it is false,
     * startRecording refuses to run while it is true, and stopSession does full teardown only when
     * it is true.
     */
    public boolean recordingActive;

    /**
     * Start times are elapsedRealtime milliseconds and are 0 when no session is timed.
     * timingGeneration rises on each resetTiming and is handed to the deduct callbacks.
     * accountedBenefitSec is seconds billed before this service took over, and billedSec is
     * seconds reported by this session.
     */
    public long recordingStartedAt;
    public long blankStartedAt;
    public long timingGeneration;
    public long accountedBenefitSec;
    public long billedSec;
    public final TranslationSocketClient wsClient = TranslationSocketClient.INSTANCE;
    public final ArrayList<TranslationRecord> turns = new ArrayList<>();
    public final LinkedHashMap<String, String> turnMap = new LinkedHashMap<>();
    public String primaryLanguage = DEFAULT_PRIMARY_LANGUAGE;
    public String secondaryLanguage = DEFAULT_SECONDARY_LANGUAGE;
    public long nextTurnId = 1L;

    /**
     * Re-posts itself every second while recordingStartedAt is positive. stopSession removes it
     * before the final billing flush, so no tick can report after the session ends.
     */
    public final Runnable blankTickTask = new Runnable() {
        @Override
        public void run() {
            if (recordingStartedAt <= 0L) {
                return;
            }
            sendBilledBenefit(elapsedSec(), false);
            scheduleBlankTick();
        }
    };

    /**
     * Only logs screen off, screen on and user-present broadcasts together with a state snapshot.
     */
    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            logEvent("SCREEN", "action=" + action + " " + describeState());
        }
    };
    /**
     * Prevents registering the receiver twice and lets onDestroy skip unregistering when
     * registration failed.
     */
    public boolean screenReceiverRegistered;

    /**
     * Registered on mainHandler in onCreate and unregistered in onDestroy.
     */
    public final AudioDeviceDispatcher audioDeviceCallback = new AudioDeviceDispatcher(2, this);

    /**
     * For a single worker that keeps audio frames in arrival order: when its queue is full, the
     * submitting thread waits for room instead of running the task itself ahead of the queue.
     */
    public static final RejectedExecutionHandler WAIT_FOR_ROOM = (r, executor) -> {
        // After shutdown the task is discarded rather than left to block forever on a queue that
        // no worker drains.
        if (executor.isShutdown()) return;
        try {
            // Blocks the submitting thread until the worker frees a slot. If the wait is
            // interrupted, the task is lost and the interrupt flag is restored.
            executor.getQueue().put(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    /**
     * A single worker keeps PCM frames in arrival order. When 32 tasks are already queued,
     * the submitting thread waits for room in the queue instead of dropping the task.
     */
    public final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new java.util.concurrent.ArrayBlockingQueue<Runnable>(32),
            new NamedThreadFactory(6),
            WAIT_FOR_ROOM
    );

    /**
     * pcmLock guards pcmBuffer. stateLock guards pendingFrames, pendingBytes, sessionEpoch and the
     * two socket flags. The locks are taken one after the other, never one inside the other.
     */
    public final Object pcmLock = new Object();
    public final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();

    public final Object stateLock = new Object();
    public final ArrayDeque<byte[]> pendingFrames = new ArrayDeque<>();
    public int pendingBytes;
    /**
     * Incremented on every resetBuffers call.
     */
    public int sessionEpoch;
    public boolean wsInitSent;
    public boolean wsReadyForAudio;
    /**
     * The billing tick and the audio device callback run on the main looper through this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns only whether the start call itself threw. The session may still be skipped later by
     * the checks in startRecording.
     */
    public static boolean startVoiceService(
            ContextWrapper context,
            boolean takeOverCurrentRecording,
            boolean reuseActiveStreamingSession,
            long recordingStartedAtElapsedRealtimeMs,
            long blankRecordingStartedAtElapsedRealtimeMs,
            long accountedBenefitDurationSeconds
    ) {
        Intent intent = new Intent(
                context.getApplicationContext(),
                BleVoiceForegroundService.class
        );
        intent.setAction(ACTION_START_BLE_VOICE);
        intent.putExtra(EXTRA_TAKE_OVER_RECORDING, takeOverCurrentRecording);
        intent.putExtra(
                EXTRA_REUSE_ACTIVE_STREAMING_SESSION,
                reuseActiveStreamingSession
        );
        intent.putExtra(
                EXTRA_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS,
                Math.max(0L, recordingStartedAtElapsedRealtimeMs)
        );
        intent.putExtra(
                EXTRA_BLANK_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS,
                Math.max(0L, blankRecordingStartedAtElapsedRealtimeMs)
        );
        intent.putExtra(
                EXTRA_ACCOUNTED_BENEFIT_DURATION_SECONDS,
                Math.max(0L, accountedBenefitDurationSeconds)
        );
        return startServiceSafely(context, intent);
    }

    /**
     * On API 26 and up, startForegroundService obliges the service to call startForeground soon,
     * which onCreate does through updateForeground(false). Any RuntimeException from the start
     * call is reported as false instead of being thrown.
     */
    public static boolean startServiceSafely(
            Context context,
            Intent intent
    ) {
        Context appContext = context.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Sends nothing unless the service is running with no active session. The service checks
     * recordingActive again before it stops itself.
     */
    public static void stopVoiceIfIdle(Context context) {
        if (!serviceRunning || voiceSessionActive) {
            return;
        }
        Intent intent = new Intent(
                context.getApplicationContext(),
                BleVoiceForegroundService.class
        );
        intent.setAction(ACTION_STOP_BLE_VOICE_IF_IDLE);
        startServiceSafely(context, intent);
    }

    /**
     * Returns false without sending when neither flag is set. Otherwise it always asks the service
     * to notify the BLE device on stop.
     */
    public static boolean stopVoiceRecording(Context context) {
        if (!serviceRunning && !voiceSessionActive) {
            return false;
        }
        Intent intent = new Intent(
                context.getApplicationContext(),
                BleVoiceForegroundService.class
        );
        intent.setAction(ACTION_STOP_BLE_VOICE_RECORDING);
        intent.putExtra(EXTRA_NOTIFY_BLE_DEVICE, true);
        return startServiceSafely(context, intent);
    }

    /**
     * The service is start-only, so binding always yields null.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * serviceRunning is set first so the static helpers see the service right away. The foreground
     * notification is posted before onCreate returns, which the startForegroundService path needs.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        serviceRunning = true;

        bleManager = ((VoxiGoApplication) getApplication()).getBleManager();
        audioManager = getSystemService(AudioManager.class);

        languageSettings = new AudioRouteInfo(this);
        ttsPreferencesContext = new TranslationHistoryStore(this);
        translationRepository = new TranslationHistoryStore(this, 0);
        turns.clear();
        turns.addAll(translationRepository.loadRecords());
        // Continues turn ids after the stored history. Records with ids 3 and 7 give 8, and empty
        // history keeps 1.
        nextTurnId = 1L;
        for (TranslationRecord t : turns) {
            nextTurnId = Math.max(nextTurnId, t.recordId + 1L);
        }

        // Remember the current TtsAudioPlayer listener so it can be restored on destroy.
        savedProvider = TtsAudioPlayer.INSTANCE.listener;

        // The AudioSink starts with the current TTS preference. updateAudioRoute later keeps the
        // two in step.
        audioRouter = new AudioSink(this, this, isTtsEnabled());
        audioRouter.player.listener = new PlayerCallback(4, audioRouter);

        AudioManager am = audioManager;
        if (am != null) {
            am.registerAudioDeviceCallback(audioDeviceCallback, mainHandler);
        }

        // wsClient is a shared singleton, so these assignments replace any listeners installed
        // before. onDestroy sets every slot to null instead of restoring earlier listeners.
        wsClient.logListener = new BackgroundTaskHandler(10);
        wsClient.connectListener = new VoiceWebSocketListener(this);
        wsClient.audioListener = new VoiceWebSocketListener(this);
        wsClient.messageListener = new VoiceWebSocketListener(this);
        wsClient.errorListener = new VoiceWebSocketListener(this);
        wsClient.readyListener = new VoiceWebSocketListener(this);
        wsClient.eventListener = new BackgroundTaskHandler(11);
        wsClient.transcriptListener = new VoiceWebSocketListener(this);
        wsClient.statusListener = new VoiceWebSocketListener(this);
        wsClient.binaryListener = new VoiceWebSocketListener(this);
        wsClient.sessionListener = new VoiceWebSocketListener(this);

        // Posts the foreground notification in its not-recording form, then picks the output
        // device.
        updateForeground(false);
        updateAudioRoute();

        if (!screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            try {
                // API 33 and up requires an export flag for runtime receivers. If registration
                // throws, the flag stays false, so onDestroy skips unregistering.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(screenReceiver, filter);
                }
                screenReceiverRegistered = true;
                logEvent("SCREEN_REGISTER", describeState());
            } catch (RuntimeException error) {
                logEvent("SCREEN_REGISTER_FAIL", "error=" + error.getMessage());
            }
        }

        logEvent("SERVICE_CREATE", describeState());
    }

    /**
     * stopSession runs first, while the BLE and socket listeners are still attached, so the final
     * billing flush, socket disconnect and wake lock release happen before they are removed.
     */
    @Override
    public final void onDestroy() {
        logEvent("SERVICE_DESTROY", describeState());
        stopSession("service_destroy", false);

        BleConnection ble = bleManager;
        if (ble != null) {
            // Removes the service from the extra-listener list and, if it holds it, from the
            // primary listener slot.
            ble.removeListener(this);
            if (ble.listener == this) {
                ble.listener = null;
            }
            logEvent("BLE_LISTENER", "mode=unbound " + describeState());
        }

        wsClient.logListener = null;
        wsClient.connectListener = null;
        wsClient.audioListener = null;
        wsClient.messageListener = null;
        wsClient.errorListener = null;
        wsClient.readyListener = null;
        wsClient.eventListener = null;
        wsClient.transcriptListener = null;
        wsClient.statusListener = null;
        wsClient.binaryListener = null;
        wsClient.sessionListener = null;

        if (screenReceiverRegistered) {
            screenReceiverRegistered = false;
            try {
                unregisterReceiver(screenReceiver);
                logEvent("SCREEN_UNREGISTER", describeState());
            } catch (RuntimeException error) {
                logEvent("SCREEN_UNREGISTER_FAIL", "error=" + error.getMessage());
            }
        }

        AudioManager am = audioManager;
        if (am != null) {
            am.unregisterAudioDeviceCallback(audioDeviceCallback);
        }
        AudioSink router = audioRouter;
        audioRouter = null;
        // audioRouter is cleared before release, so code that reads the field afterwards sees
        // null.
        if (router != null) router.release();

        // Restore the TtsAudioPlayer listener saved in onCreate.
        TtsAudioPlayer.INSTANCE.listener = savedProvider;
        savedProvider = null;

        // Queued payload tasks are dropped. From here on, WAIT_FOR_ROOM discards any new
        // submission.
        sendExecutor.shutdownNow();

        PowerManager.WakeLock lock = wakeLock;
        wakeLock = null;
        if (lock != null && lock.isHeld()) {
            lock.release();
            logEvent("WAKELOCK_RELEASED", describeState());
        }

        // The static flags are cleared last, so they read true while teardown is still running.
        serviceRunning = false;
        voiceSessionActive = false;
        super.onDestroy();
    }

    /**
     * A null intent, as on a sticky restart, leaves every extra at its default. The action is then
     * null, so the service only re-adds itself as an extra BLE listener. Both stop actions return
     * START_NOT_STICKY so the system does not restart the service after stopSelf.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        boolean takeOverCurrentRecording = intent != null
                && intent.getBooleanExtra(EXTRA_TAKE_OVER_RECORDING, false);
        boolean reuseActiveStreamingSession = intent != null
                && intent.getBooleanExtra(EXTRA_REUSE_ACTIVE_STREAMING_SESSION, false);
        long inheritedRecordingStartedAt = intent != null
                ? intent.getLongExtra(EXTRA_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS, 0L)
                : 0L;
        long inheritedBlankRecordingStartedAt = intent != null
                ? intent.getLongExtra(EXTRA_BLANK_RECORDING_STARTED_AT_ELAPSED_REALTIME_MS, 0L)
                : 0L;
        long inheritedAccountedBenefitSec = intent != null
                ? intent.getLongExtra(EXTRA_ACCOUNTED_BENEFIT_DURATION_SECONDS, 0L)
                : 0L;
        logEvent(
                "START_COMMAND",
                "action=" + action
                        + " flags=" + flags
                        + " startId=" + startId
                        + " takeOverRecording=" + takeOverCurrentRecording
                        + " reuseActiveStreamingSession=" + reuseActiveStreamingSession
                        + " inheritedStartedAt=" + inheritedRecordingStartedAt
                        + " inheritedBlankStartedAt=" + inheritedBlankRecordingStartedAt
                        + " inheritedAccountedBenefitSec=" + inheritedAccountedBenefitSec
                        + " " + describeState()
        );
        if (ACTION_STOP_BLE_VOICE_IF_IDLE.equals(action)) {
            // Stops only when no session is recording. Otherwise the request is logged and
            // ignored.
            if (!recordingActive) {
                logEvent("STOP_SELF", "reason=stop_if_idle_no_recording " + describeState());
                stopSelf();
            } else {
                logEvent(
                        "STOP_IF_IDLE_IGNORED",
                        "reason=recording_active " + describeState()
                );
            }
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_BLE_VOICE_RECORDING.equals(action)) {
            stopSession(
                    "foreground_stop_request",
                    intent != null && intent.getBooleanExtra(EXTRA_NOTIFY_BLE_DEVICE, false)
            );
            logEvent("STOP_SELF", "reason=foreground_stop_request " + describeState());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every start intent re-posts the notification before any takeover. startRecording posts
        // it again with true once a session begins.
        updateForeground(recordingActive);
        if (takeOverCurrentRecording) {
            startRecording(
                    reuseActiveStreamingSession,
                    inheritedRecordingStartedAt,
                    inheritedBlankRecordingStartedAt,
                    inheritedAccountedBenefitSec
            );
        } else {
            // Without a takeover, the service joins as an extra listener, unless it is already the
            // primary listener.
            BleConnection ble = bleManager;
            if (ble != null && ble.listener != this) {
                ble.addListener(this);
                logEvent("BLE_LISTENER", "mode=supplemental " + describeState());
            }
        }
        return START_STICKY;
    }

    /**
     * The guards run in order: already recording, no BLE manager, exhausted quota (checked only
     * when not reusing an open stream), then any error message BLE reports for its status code.
     * Each failure logs a reason and returns before any state changes.
     */
    public final void startRecording(
            boolean reuseActiveStreamingSession,
            long inheritedRecordingStartedAt,
            long inheritedBlankRecordingStartedAt,
            long inheritedAccountedBenefitSec
    ) {
        if (recordingActive) {
            logEvent("START_SKIP", "reason=already_recording " + describeState());
            return;
        }
        BleConnection ble = bleManager;
        if (ble == null) {
            logEvent("START_SKIP", "reason=ble_manager_null " + describeState());
            return;
        }
        if (!reuseActiveStreamingSession && VoxiUtils.isQuotaExhausted()) {
            logEvent("START_SKIP", "reason=no_remaining_recording_duration " + describeState());
            return;
        }
        String bleError = ble.getErrorMessage(ble.getStatusCode());
        if (bleError != null && !bleError.trim().isEmpty()) {
            logEvent(
                    "START_SKIP",
                    "reason=recording_channel_unavailable message=" + bleError
                            + " " + describeState()
            );
            return;
        }

        logEvent(
                "START_SESSION",
                "notifyDevice=false reuseActiveStreamingSession=" + reuseActiveStreamingSession
                        + " inheritedStartedAt=" + inheritedRecordingStartedAt
                        + " inheritedBlankStartedAt=" + inheritedBlankRecordingStartedAt
                        + " inheritedAccountedBenefitSec=" + inheritedAccountedBenefitSec
                        + " " + describeState()
        );

        BleConnection bm = bleManager;
        if (bm != null) {
            // Leaves the extra-listener list before taking the primary slot, so each BLE callback
            // reaches this service once.
            bm.removeListener(this);
            if (bm.listener != this) {
                bm.listener = this;
            }
            logEvent("BLE_LISTENER", "mode=primary " + describeState());
        }

        // Clears PCM and queued frames left from earlier and resets both socket flags to false, so
        // new audio queues until the socket is ready.
        resetBuffers();
        OpusDecoder prev = previousSession;
        previousSession = null;
        if (prev != null) prev.releaseCodec();
        updateAudioRoute();

        // recordingActive must be true before resetTiming, which stores start times only while
        // recording. Without this, recordingStartedAt would stay 0 and the billing tick would
        // never start.
        recordingActive = true;
        voiceSessionActive = true;
        audioLevel = 0.16f;
        lastAudioAt = 0L;

        // Passing 100000 ms, 0 and 20 sets recordingStartedAt and blankStartedAt to 100000 and
        // accountedBenefitSec to 20. All zeros would start both clocks at now.
        resetTiming(
                inheritedRecordingStartedAt,
                inheritedBlankRecordingStartedAt,
                inheritedAccountedBenefitSec
        );
        sessionStartedAt = recordingStartedAt;

        // The lock is not reference counted, so one release frees it however often acquire ran. A
        // lock that is already held is kept.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null) {
                PowerManager.WakeLock lock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "VoxiGo:BleVoiceSession"
                );
                lock.setReferenceCounted(false);
                lock.acquire();
                wakeLock = lock;
                logEvent("WAKELOCK_ACQUIRED", describeState());
            }
        }

        updateForeground(true);
        TranslationSocketClient ws = wsClient;
        // Reuse adopts the open socket. A snapshot of its session data goes to the AudioSink. If
        // the socket already reports ready, both flags are set directly. Otherwise, if the socket
        // is connected, a ResultTask carrying the languages, "double" or "single" mode and the TTS
        // flag is run on the socket's scheduler. Until both flags are true, sendAudioFrame queues
        // frames.
        if (reuseActiveStreamingSession && ws.open) {
            LinkedHashMap<String, Object> currentSessionData = new LinkedHashMap<>(ws.sessionData);
            if (!currentSessionData.isEmpty()) {
                AudioSink router = audioRouter;
                if (router != null) {
                    router.onSessionEvent(currentSessionData);
                }
            }
            if (ws.isReady()) {
                wsInitSent = true;
                wsReadyForAudio = true;
                logEvent("ADOPT_WS_READY", describeState());
            } else {
                if (ws.open && ws.socketReady) {
                    List<String> langs = resolveLanguages();
                    AudioRouteInfo rr = languageSettings;
                    String mode = rr != null && rr.currentSelection().first ? "double" : "single";
                    boolean ttsEnabled = isTtsEnabled();
                    ws.scheduler.execute(new ResultTask(ws, langs, mode, ttsEnabled));
                }
                logEvent("ADOPT_WS_WAIT_READY", describeState());
            }
        } else {
            logEvent(
                    "ADOPT_WS_SKIP",
                    "requested=" + reuseActiveStreamingSession
                            + " wsConnected=" + ws.open
                            + " " + describeState()
            );
            // Called here to refresh primaryLanguage and secondaryLanguage. A fresh connection
            // with auto-reconnect is then opened.
            resolveLanguages();
            ws.autoReconnect = true;
            ws.connectWithDefaultUrl();
        }
        scheduleBlankTick();
        logEvent("SESSION_STARTED", describeState());
    }

    /**
     * When not recording, this only clears the shared state and buffers, so queued audio is
     * discarded. Otherwise the order matters: drain the executor, flush the PCM remainder, clear
     * flags, flush billing before resetTiming zeroes the clocks, close the socket, stop playback,
     * then release the wake lock.
     */
    public final void stopSession(String reason, boolean notifyBleDevice) {
        logEvent(
                "STOP_SESSION_REQUEST",
                "reason=" + reason + " notifyDevice=" + notifyBleDevice + " " + describeState()
        );
        if (!recordingActive) {
            voiceSessionActive = false;
            sessionStartedAt = 0L;
            audioLevel = 0f;
            lastAudioAt = 0L;
            resetBuffers();
            logEvent(
                    "STOP_SESSION_SKIP",
                    "reason=" + reason + " wasRecording=false " + describeState()
            );
            return;
        }
        // Wait briefly for queued audio input to be processed before flushing the rest.
        try {
            // The empty task acts as a marker. With one worker, it finishes only after every
            // payload queued before it. A full queue makes this submit wait through WAIT_FOR_ROOM,
            // and a timeout or failure just moves on.
            sendExecutor.submit(() -> {
            }).get(400L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
        }
        ArrayList<byte[]> pcmChunks = new ArrayList<>();
        synchronized (pcmLock) {
            // Passing true also takes the final partial chunk. A 1000-byte buffer yields chunks of
            // 800 and 200.
            drainPcmChunks(pcmChunks, true);
        }
        // Frames the socket cannot take yet are queued, and resetBuffers below then discards them.
        for (byte[] chunk : pcmChunks) {
            sendAudioFrame(chunk);
        }
        recordingActive = false;
        voiceSessionActive = false;
        sessionStartedAt = 0L;
        audioLevel = 0f;
        lastAudioAt = 0L;
        mainHandler.removeCallbacks(blankTickTask);
        // The final flush bills exact seconds rather than a multiple of 10.
        sendBilledBenefit(elapsedSec(), true);
        resetTiming(0L, 0L, 0L);
        resetBuffers();

        TranslationSocketClient ws = wsClient;
        // Ends the turn before disconnecting, so the end-of-turn goes out while the socket is
        // still open.
        ws.endTurn();
        ws.disconnect();

        AudioSink router = audioRouter;
        if (router != null) router.stopPlayback(true);

        OpusDecoder prev = previousSession;
        previousSession = null;
        if (prev != null) prev.releaseCodec();

        PowerManager.WakeLock lock = wakeLock;
        wakeLock = null;
        if (lock != null && lock.isHeld()) {
            lock.release();
            logEvent("WAKELOCK_RELEASED", describeState());
        }

        BleConnection ble = bleManager;
        // The stop command goes to the device only when the caller asked for it and the link is
        // up.
        if (notifyBleDevice && ble != null && ble.isConnected()) {
            ble.sendCommand(new byte[]{(byte) 'A', 3}, 5);
        }

        updateForeground(false);
        logEvent("SESSION_STOPPED", "reason=" + reason + " " + describeState());
    }

    public final void stop() {
    }

    @Override
    public final void onTtsPlaybackChanged(boolean muted) {
        updateForeground(recordingActive);
    }

    @Override
    public final boolean isHostAvailable() {
        return false;
    }

    @Override
    public final TranslationRecordController getContentController() {
        return null;
    }

    /**
     * Logs failed BLE commands by name, and codes outside 1 to 12 log as "null". Command 9 returns
     * before any logging.
     */
    @Override
    public final void onStatus(int command, String message) {
        // Battery level requests are not logged.
        if (command == 9) {
            return;
        }
        String commandName;
        switch (command) {
            case 1:
                commandName = "NONE";
                break;
            case 2:
                commandName = "REQUEST_CLIENT_ID";
                break;
            case 3:
                commandName = "REQUEST_MAC_ADDRESS";
                break;
            case 4:
                commandName = "START_RECORDING";
                break;
            case 5:
                commandName = "STOP_RECORDING";
                break;
            case 6:
                commandName = "ACK_DEVICE_START_RECORDING";
                break;
            case 7:
                commandName = "ACK_DEVICE_STOP_RECORDING";
                break;
            case 8:
                commandName = "REQUEST_FIRMWARE_VERSION";
                break;
            case 9:
                commandName = "REQUEST_BATTERY_LEVEL";
                break;
            case 10:
                commandName = "DEVICE_START_RECORDING_NOTIFY";
                break;
            case 11:
                commandName = "DEVICE_STOP_RECORDING_NOTIFY";
                break;
            case 12:
                commandName = "OPUS_AUDIO";
                break;
            default:
                commandName = "null";
                break;
        }
        logEvent(
                "BLE_COMMAND_FAILED",
                "command=" + commandName
                        + " reason=" + message
                        + " " + describeState()
        );
        // A failed START_RECORDING command ends the running session.
        if (command == 4 && recordingActive) {
            stopSession("ble_start_command_failed reason=" + message, false);
        }
    }

    @Override
    public final void onNotifyChanged(boolean recording) {
        if (recording) {
            startRecording(false, 0L, 0L, 0L);
            return;
        }
        stopSession("device_stop_recording_command", false);
    }

    @Override
    public final void onDataReceived(byte[] payload) {
        // Data arriving while not recording is dropped. Otherwise the earbuds' Opus is decoded off
        // the BLE callback thread.
        if (!recordingActive) return;
        sendExecutor.execute(new TaskRunnable(this, 12, payload));
    }

    @Override
    public final void onStateChanged(ConnectionState state, BluetoothDevice device) {
        logEvent(
                "BLE_STATE",
                "state=" + state + " device=" + describeDevice(device) + " " + describeState()
        );
        if (state == ConnectionState.DISCONNECTED) {
            stopSession("ble_disconnected state=" + state + " device=" + describeDevice(device), false);
            logEvent("STOP_SELF", "reason=ble_disconnected " + describeState());
            stopSelf();
        }
    }

    @Override
    public final void onLog(String message) {
        logEvent("BLE_ERROR", "message=" + message + " " + describeState());
        if (recordingActive) {
            stopSession("ble_error message=" + message, false);
        }
    }

    /**
     * An empty input returns before the level or timestamp change. The copy keeps later changes to
     * the caller's array out of the buffer. Frames are sent outside pcmLock, so socket sends never
     * hold it. With 300 bytes buffered and 1000 arriving, one 800-byte frame is sent and 500 bytes
     * stay buffered.
     */
    public final void onPcmInput(byte[] pcm) {
        if (pcm.length == 0) return;
        audioLevel = ResourceUtils.rmsLevel(pcm);
        lastAudioAt = SystemClock.elapsedRealtime();

        byte[] pcmCopy = Arrays.copyOf(pcm, pcm.length);
        ArrayList<byte[]> pcmChunks = new ArrayList<>();
        synchronized (pcmLock) {
            pcmBuffer.write(pcmCopy, 0, pcmCopy.length);
            drainPcmChunks(pcmChunks, false);
        }
        for (byte[] chunk : pcmChunks) {
            sendAudioFrame(chunk);
        }
    }

    // ── Timing ──────────────────────────────────────────────────────────────

    public final void resetTiming(
            long recordingStartedAtElapsedRealtimeMs,
            long blankRecordingStartedAtElapsedRealtimeMs,
            long accountedBenefitDurationSeconds
    ) {
        // With recordingActive false, as in stopSession, both start times become 0, so the tick
        // stops and elapsedSec returns 0. billedSec restarts at zero for each generation.
        long now = SystemClock.elapsedRealtime();
        long sessionStart = recordingStartedAtElapsedRealtimeMs > 0L
                ? recordingStartedAtElapsedRealtimeMs
                : now;
        long blankStart = blankRecordingStartedAtElapsedRealtimeMs > 0L
                ? blankRecordingStartedAtElapsedRealtimeMs
                : sessionStart;
        recordingStartedAt = recordingActive ? sessionStart : 0L;
        blankStartedAt = recordingActive ? blankStart : 0L;
        timingGeneration++;
        accountedBenefitSec = Math.max(0L, accountedBenefitDurationSeconds);
        billedSec = 0L;
    }

    /**
     * Rounds down to whole seconds and clamps a start time in the future to zero. 12999 ms gives
     * 12.
     */
    public final long elapsedSec() {
        if (recordingStartedAt <= 0L) return 0L;
        return Math.max(0L, SystemClock.elapsedRealtime() - recordingStartedAt) / 1000L;
    }

    /**
     * Shown only in describeState.
     */
    public final long blankDurationSec() {
        if (blankStartedAt <= 0L) return 0L;
        return Math.max(0L, SystemClock.elapsedRealtime() - blankStartedAt) / 1000L;
    }

    /**
     * Does nothing once timing is cleared, which ends the self-rescheduling tick.
     */
    public final void scheduleBlankTick() {
        if (recordingStartedAt <= 0L) return;
        mainHandler.postDelayed(blankTickTask, 1000L);
    }

    /**
     * Worked case with accountedBenefitSec 20. At 37 s the target is 30, so 10 seconds are
     * reported. At 38 s the target is still 30, so nothing is reported. At 45 s the target is 40,
     * so another 10. A final flush at 47 s reports 47 - 20 - 20 = 7. A blank session id returns
     * before billedSec changes, so those seconds are billed by a later call. billedSec is raised
     * before the network result arrives.
     */
    public final void sendBilledBenefit(long sessionElapsedSec, boolean isFinalFlush) {
        long totalSec = Math.max(0L, sessionElapsedSec);
        if (totalSec <= 0L) {
            return;
        }
        String sessionId = wsClient.getSessionId();
        if (sessionId.isEmpty()) {
            return;
        }
        long targetBillableSec = isFinalFlush ? totalSec : (totalSec / 10L * 10L);
        long deltaSec = targetBillableSec - accountedBenefitSec - billedSec;
        if (deltaSec <= 0L) {
            return;
        }
        long toReport = isFinalFlush
                ? deltaSec
                : Math.min(10L, deltaSec);
        if (toReport <= 0L) {
            return;
        }
        long epoch = timingGeneration;
        billedSec += toReport;
        int reportSeconds = (int) toReport;
        ApiClient.INSTANCE.reportSceneDuration(reportSeconds,
                2,
                null,
                new DeductSuccessCallback(
                        this,
                        epoch,
                        toReport,
                        isFinalFlush,
                        1
                ),
                new DeductFailureCallback(
                        this,
                        epoch,
                        toReport,
                        1
                ));
    }

    // ── Buffer management ────────────────────────────────────────────────────

    public final void resetBuffers() {
        // Clears the socket queue and flags, then the PCM buffer, under separate locks. Bumping
        // sessionEpoch marks each reset.
        synchronized (stateLock) {
            pendingFrames.clear();
            pendingBytes = 0;
            wsInitSent = false;
            wsReadyForAudio = false;
            sessionEpoch++;
        }
        synchronized (pcmLock) {
            pcmBuffer.reset();
        }
    }

    /**
     * The caller must hold stateLock, as sendAudioFrame does. The oldest frames are dropped until
     * the new one fits. With 81 frames (64800 bytes) queued, one more 800-byte frame drops one old
     * frame. A single frame over 65536 bytes empties the queue and is not stored.
     */
    public final void enqueuePending(byte[] data) {
        while (!pendingFrames.isEmpty() && pendingBytes + data.length > MAX_PENDING_BYTES) {
            byte[] dropped = pendingFrames.removeFirst();
            pendingBytes = Math.max(0, pendingBytes - dropped.length);
        }
        if (data.length > MAX_PENDING_BYTES) {
            pendingFrames.clear();
            pendingBytes = 0;
            return;
        }
        pendingFrames.addLast(data);
        pendingBytes += data.length;
    }

    // ── Language settings ────────────────────────────────────────────────────

    public static String normalizeLanguageTag(String languageTag) {
        // Underscores become hyphens, and "zh-cn" and "en-us" map case-insensitively to the
        // canonical defaults. "en_us" gives "en-US", "fr_FR" gives "fr-FR", and a blank tag gives
        // the primary default.
        String normalized = languageTag.trim().replace('_', '-');
        if (normalized.isEmpty()) {
            return DEFAULT_PRIMARY_LANGUAGE;
        }
        if ("zh-cn".equalsIgnoreCase(normalized)) {
            return DEFAULT_PRIMARY_LANGUAGE;
        }
        return "en-us".equalsIgnoreCase(normalized) ? DEFAULT_SECONDARY_LANGUAGE : normalized;
    }

    /**
     * The value may be of any type and is converted to a string, so an Integer 5 gives "5". A
     * missing key, a null map or a blank value gives null.
     */
    public static String extractTurnId(Map<?, ?> message) {
        if (message == null) {
            return null;
        }
        Object idObj = message.get("turn_id");
        if (idObj == null) {
            return null;
        }
        String turnIdStr = String.valueOf(idObj).trim();
        return !turnIdStr.isEmpty() ? turnIdStr : null;
    }

    /**
     * Names the language in the app's primary locale, and falls back to the normalized tag when
     * the locale yields no name.
     */
    public final String languageDisplayName(String languageTag) {
        String normalized = normalizeLanguageTag(languageTag);
        String displayName = Locale.forLanguageTag(normalized)
                .getDisplayName(VoxiUtils.getPrimaryLocale(getResources().getConfiguration()));
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }
        return normalized;
    }

    /**
     * Sets both language fields as well as returning them. Without settings it uses the defaults,
     * and a blank target falls back to the source, so both entries can be the same language.
     */
    public final List<String> resolveLanguages() {
        if (languageSettings == null) {
            primaryLanguage = DEFAULT_PRIMARY_LANGUAGE;
            secondaryLanguage = DEFAULT_SECONDARY_LANGUAGE;
            return Arrays.asList(DEFAULT_PRIMARY_LANGUAGE, DEFAULT_SECONDARY_LANGUAGE);
        }
        LanguageManager lr = (LanguageManager) languageSettings.languageManager;
        primaryLanguage = lr.resolveLanguageCode(lr.loadLanguageSettings().sourceLanguage, DEFAULT_PRIMARY_LANGUAGE);
        secondaryLanguage = lr.resolveLanguageCode(lr.loadLanguageSettings().targetLanguage, DEFAULT_SECONDARY_LANGUAGE);
        if (secondaryLanguage.trim().isEmpty()) {
            secondaryLanguage = primaryLanguage;
        }
        return Arrays.asList(primaryLanguage, secondaryLanguage);
    }

    /**
     * Defaults to true when the store is missing or the preference was never saved.
     */
    public final boolean isTtsEnabled() {
        TranslationHistoryStore store = ttsPreferencesContext;
        if (store == null) return true;
        return store.appContext
                .getSharedPreferences("home_tts_preferences", Context.MODE_PRIVATE)
                .getBoolean("tts_enabled", true);
    }

    /**
     * Turning TTS off also stops current playback. The output with the highest priority among
     * supported types wins. Because the comparison is strict, ties keep the first device found,
     * and with no match null is passed to the AudioSink.
     */
    public final void updateAudioRoute() {
        AudioSink router = audioRouter;
        if (router == null) return;
        boolean ttsEnabled = isTtsEnabled();
        if (router.ttsEnabled != ttsEnabled) {
            router.ttsEnabled = ttsEnabled;
            if (!ttsEnabled) router.stopPlayback(false);
        }
        AudioDeviceInfo target = null;
        AudioManager am = audioManager;
        if (am != null) {
            int best = Integer.MIN_VALUE;
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (!VoxiUtils.isSupportedOutputType(type)) continue;
                int priority = VoxiUtils.outputPriority(type);
                if (target == null || priority > best) {
                    target = device;
                    best = priority;
                }
            }
        }
        router.setOutputDevice(target);
    }

    public final void sendAudioFrame(byte[] data) {
        synchronized (stateLock) {
            // Audio goes out only when init was sent, the socket is ready for audio and the socket
            // is open. The flags are read under stateLock, but sendBinary runs outside it.
            if (!wsReadyForAudio || !wsInitSent || !wsClient.open) {
                enqueuePending(data);
                return;
            }
        }
        wsClient.sendBinary(data);
    }

    // ── PCM / codec ──────────────────────────────────────────────────────────

    public final void drainPcmChunks(
            java.util.ArrayList<byte[]> output,
            boolean flushRemainder
    ) {
        byte[] pcm = pcmBuffer.toByteArray();
        int offset = 0;
        final int chunkLen = 800;
        while (pcm.length - offset >= chunkLen) {
            output.add(Arrays.copyOfRange(pcm, offset, offset + chunkLen));
            offset += chunkLen;
        }
        if (flushRemainder && pcm.length - offset > 0) {
            output.add(Arrays.copyOfRange(pcm, offset, pcm.length));
            offset = pcm.length;
        }
        pcmBuffer.reset();
        if (pcm.length - offset > 0) {
            pcmBuffer.write(pcm, offset, pcm.length - offset);
        }
    }

    // ── Foreground service ───────────────────────────────────────────────────

    public final void updateForeground(boolean connecting) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && ApiCompat.getNotificationChannel(nm) == null) {
                NotificationChannel channel = ApiCompat.createChannel(getString(R.string.ble_voice_notification_title));
                ApiCompat.configureChannel(channel);
                nm.createNotificationChannel(channel);
            }
        }
        Intent contentIntent = new Intent(this, com.dalvetro.VoxiGo.MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = android.app.PendingIntent.getActivity(this, 0, contentIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        String text = connecting
                ? getString(R.string.ble_voice_notification_connecting)
                : getString(R.string.ble_voice_notification_connected);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.newBuilder(this)
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.ble_voice_notification_title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? (connecting
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    : 0;
            PlatformApis.startForegroundService(this, notification, serviceType);
        } else {
            // Before API 29, the fixed id means each call replaces the same notification.
            startForeground(45537, notification);
        }
        logEvent("FOREGROUND", "recording=" + connecting + " " + describeState());
    }

    /**
     * The queue and flag values are read together under stateLock so they agree with each other.
     * The other fields are read without a lock, and the screen counts as interactive when no
     * PowerManager is available.
     */
    public final String describeState() {
        BleConnection ble = bleManager;
        int pendingFrameCount;
        int pendingByteCount;
        boolean readyForAudio;
        boolean initSent;
        synchronized (stateLock) {
            pendingFrameCount = pendingFrames.size();
            pendingByteCount = pendingBytes;
            readyForAudio = wsReadyForAudio;
            initSent = wsInitSent;
        }
        PowerManager.WakeLock wl = wakeLock;
        boolean wlHeld = wl != null && wl.isHeld();
        PowerManager pm = getSystemService(PowerManager.class);
        return "recordingActive=" + recordingActive
                + " voiceSessionActive=" + voiceSessionActive
                + " pendingBleStart=false"
                + " bleConnected=" + (ble != null && ble.isConnected())
                + " bleFullyConnected=" + (ble != null && ble.isArmedStateReady())
                + " bleState=" + (ble != null ? ble.state : "null")
                + " wsConnected=" + wsClient.open
                + " wsReadySession=" + (wsClient.open && wsClient.socketReady)
                + " wsInitialized=" + wsClient.isReady()
                + " wsInitSent=" + initSent
                + " wsReadyForAudio=" + readyForAudio
                + " pendingWsFrames=" + pendingFrameCount
                + " pendingWsBytes=" + pendingByteCount
                + " elapsedSec=" + elapsedSec()
                + " blankSec=" + blankDurationSec()
                + " wakeHeld=" + wlHeld
                + " interactive=" + (pm == null || pm.isInteractive());
    }
}
