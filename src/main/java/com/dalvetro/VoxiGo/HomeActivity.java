/*
 * Runs the home screen: it captures speech from the phone microphone, a Bluetooth headset, an Opus
 * recorder or a connected BLE device, streams the audio over the shared translation socket, and
 * shows the translation history. Recording state is shared between audio worker threads and the
 * main thread. It lives in volatile flags (homeRecordingActive, activeSource, wsReadyForAudio,
 * wsInitSent) and in buffers guarded by audioQueueLock and bleBufferLock. startRecorder builds
 * that state, and either stopHomeRecording or the hand-off in onStop tears it down. Audio passes
 * through onAudioData, is cut into 800-byte chunks when it comes from BLE, and then goes to
 * sendOrQueueAudio, which holds up to 64 KiB until the socket is ready. Touches and actions are
 * gated by account login, which passes through privacy consent, device-id consent, region
 * resolution and a device login request, in that order.
 */
package com.dalvetro.VoxiGo;

import androidx.appcompat.app.AlertDialog;

import app.util.UserProfile;
import app.config.ViewConfigHolder;
import ble.BleConnection;
import ble.BleListener;
import app.bluetooth.AudioSink;
import app.bluetooth.AutoBleConnector;
import app.bluetooth.BenefitTimer;
import app.bluetooth.HomeShortcutController;
import app.bluetooth.PlaybackController;
import app.bluetooth.PositionPrefsListener;
import app.bluetooth.ScanControl;
import app.cache.ResourceUtils;
import androidx.core.content.ContextCompat;
import app.ui.viewholders.DispatchClickListener;
import app.compat.ObjectAdapter;
import compat.StageNames;
import app.payment.UiTaskRunnable;
import ui.dialog.DialogBuilder;
import errors.AccountBootstrapException;
import app.holder.ActivityHolder;
import history.TranslationHistoryStore;
import history.TranslationRecord;
import app.home.listeners.BackInvokedCallback;
import app.home.listeners.BackgroundTaskHandler;
import app.home.listeners.BleCallbackHolder;
import app.home.listeners.DialogButtonListener;
import app.home.listeners.DialogDismissListener;
import app.home.listeners.HomeActionRunnable;
import app.home.listeners.HomeCallbacks;
import app.home.listeners.LinkClickableSpan;
import app.home.listeners.HomeSuccessCallback;
import listeners.TtsToggleTask;
import app.home.listeners.VolumeUpdateTask;
import app.home.listeners.WarmUpTask;
import app.network.AccountManager;
import app.network.ApiClient;
import app.network.AudioSaveTask;
import app.network.SheetStateListener;
import app.network.AuthFailureCallback;
import app.network.AuthSuccessCallback;
import app.home.listeners.CaptureContext;
import app.network.LanguageManager;
import app.network.OpusCaptureSession;
import app.translation.TranslationRecordController;
import app.network.OpusDecoder;
import app.network.OpusEncoder;
import app.network.OpusRawSaveTask;
import app.network.OpusRecorder;
import net.OpusRecorderCallback;
import app.network.PcmRecorder;
import app.network.NamedThreadFactory;
import app.network.ResultTask;
import app.network.StatusException;
import app.network.TranslationSocketClient;
import app.network.UserSessionManager;
import app.network.VoxiUtils;
import app.network.WavRecorder;
import panel.ActionClickListener;
import app.audio.AudioRouteInfo;
import support.SharedState;
import app.records.ClickHandler;
import tasks.PlayerCallback;
import text.StringUtils;
import topbar.BatteryDisplayState;
import app.ui.listeners.HomeTopBarLongClickListener;
import app.logview.EdgeSlidePanel;
import app.logview.Edge;
import app.logview.LogOverlay;
import app.logview.LogOverlayAttachTask;
import app.wrapper.TaggedHolder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;
import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;
import com.dalvetro.VoxiGo.home.start.view.HomeStartPanelView;
import com.dalvetro.VoxiGo.home.start.view.HomeVolumeBarsView;
import com.dalvetro.VoxiGo.home.view.BatteryLevelView;
import com.dalvetro.VoxiGo.home.view.HomeTopBarView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HomeActivity extends BaseLocalizedAppCompatActivity implements ScanControl, PlaybackController {

    /**
     * Assigned 0 in the static initializer below and not read anywhere else in this class.
     */
    public static final int DEFAULT_SOURCE_CODE;
    public OpusDecoder activeEncoder;
    public androidx.appcompat.app.AlertDialog locationPermissionDialog;
    public WavRecorder homeRecorder;
    public androidx.appcompat.app.AlertDialog privacyDialog;
    public OpusCaptureSession opusBuffer;
    public androidx.appcompat.app.AlertDialog auxiliaryDialog;
    public CaptureContext rawBuffer;
    public androidx.appcompat.app.AlertDialog deviceIdConsentDialog;
    public SharedState startPanelPresenter;
    /**
     * Copy of the permission list passed to the most recent showBlePermissionDialog call. It is
     * stored even when the dialog is already showing, so the newest list is the one that counts.
     */
    public String[] pendingPermissions;
    public TranslationRecordController homeContentController;
    /**
     * When true, showBlePermissionDialog shows nothing and only clears the auto-connector's
     * queryPending flag.
     */
    public boolean permissionFlowDone;
    public AutoBleConnector autoConnector;
    /**
     * Set true by startRecorder only when the started source is 5 (BLE), and cleared in onDestroy.
     */
    public volatile boolean bleRecordingStarted;
    public BenefitTimer timerController;
    /**
     * Holds the notifyDevice argument of a BLE start that stopped to request missing permissions.
     * It stays null until such a start happens.
     */
    public Boolean pendingBlePermissionStart;
    public HomeShortcutController shortcutController;
    /**
     * Holds the notifyDevice argument of a BLE start refused because the device channel reported
     * code 5 or 6 while connected. A non-BLE start, a successful channel check and every stop path
     * set it back to null.
     */
    public Boolean pendingBleChannelStart;
    public AudioSink audioRouter;
    /**
     * True between a successful recorder start and the matching stop or hand-off. startRecorder
     * and startBleRecording refuse to start a second session while it is set.
     */
    public volatile boolean homeRecordingActive;
    public boolean activityStarted;
    /**
     * Set from onTtsPlaybackChanged while speech plays back. While it is set and the phone
     * microphone (source 2) is active, onAudioData drops captured audio so the microphone does not
     * pick up the playback.
     */
    public volatile boolean inputPaused;
    public int sequenceNumber;
    /**
     * True after a BLE start with notifyDevice whose start command still has to reach the device.
     * requestBleStartIfReady sends that command once wsInitSent is set and then clears this flag.
     */
    public boolean pendingBleStart;
    public long lastEventTs;
    /**
     * When set, the next stopHomeRecording skips the BLE stop command once and clears the flag.
     * stopHomeRecording also clears it on every path where no stop command is due.
     */
    public boolean suppressFinalFrame;
    public boolean locationPromptHandled;
    public boolean useLocationForRegion;
    public boolean regionResolved;
    public AudioRouteInfo audioRouteInfo;
    public boolean regionResolveStarted;
    public TranslationHistoryStore ttsPrefs;
    public boolean blePermissionsReady;
    public boolean blePermissionPromptSuppressed;
    // The permission request that the device prompt waits on is under way.
    public boolean bleDeviceListPromptBlocked;
    /**
     * Prevents servicePollRunnable from being posted a second time while a poll is already
     * scheduled. It is cleared together with removeCallbacks in onStop, onDestroy and
     * stopAfterNavigation.
     */
    public boolean servicePollScheduled;
    /**
     * framesSeen and lastPcmLogAt are guarded by pcmLogLock and throttle the PCM summaries written
     * by sendPcmFrame.
     */
    public int framesSeen;
    public boolean sceneNavigationActive;
    public long lastPcmLogAt;
    public UiTaskRunnable backCallbackCleanup;
    /**
     * Running total of bytes in pendingAudioFrames. It is updated only while audioQueueLock is
     * held and never drops below zero.
     */
    public int queuedByteCount;
    /**
     * Direct sending in sendOrQueueAudio needs three conditions: this flag, wsInitSent and an open
     * socket. resetRecordingBuffers clears both flags at the start and end of every session.
     */
    public volatile boolean wsReadyForAudio;
    public int pendingRecordSource;
    public volatile boolean wsInitSent;
    /**
     * Incremented under audioQueueLock by every resetRecordingBuffers call, so each recording
     * session gets a new generation number.
     */
    public volatile int sessionGeneration;
    public UserSessionManager authClient;
    public boolean requireAccountLogin;
    public int titleTapCount;
    public long lastTitleTapMillis;
    /**
     * True while a device login request is outstanding. In that state ensureAccountLogin returns
     * early and a touch does not trigger another retry. reportAuthFailure and onAuthSucceeded
     * clear it.
     */
    public boolean authInProgress;
    /**
     * Prevents AccountVerificationActivity from being launched twice. It is reset after a
     * successful login or when the launch throws ActivityNotFoundException.
     */
    public boolean accountVerificationLaunched;
    /**
     * Limits the automatic login retry in onStart to once for each activity instance.
     */
    public boolean autoRetryDone;
    /**
     * startPending is set by onStart and homeUiInitialized is cleared by onStart. resumeHomeScreen
     * runs its body only while both are in that state, and then flips them, so the screen is
     * resumed once after each onStart.
     */
    public boolean startPending;
    public boolean homeUiInitialized;
    /**
     * Records whether autoConnector.start() has been called, so checkBlePermissionsAndConnect
     * starts it once and onStop stops it once.
     */
    public boolean autoConnectStarted;
    /**
     * Action saved by runWhenLoggedIn or ensureAccountLogin. onAuthSucceeded runs it after login,
     * and reportAuthFailure discards it.
     */
    public Runnable pendingAuthAction;
    public androidx.appcompat.app.AlertDialog recordPermissionDialog;
    public PcmRecorder pcmRecorder;
    public androidx.appcompat.app.AlertDialog blePermissionDialog;
    public OpusRecorder opusRecorder;
    public androidx.appcompat.app.AlertDialog bleRequirementDialog;
    /**
     * Process-wide socket instance. Because it outlives this activity, onDestroy clears every
     * listener that bindWsCallbacks installed.
     */
    public final TranslationSocketClient socketClient = TranslationSocketClient.INSTANCE;
    public final Object audioQueueLock = new Object();
    public final Object bleBufferLock = new Object();
    public final Object pcmLogLock = new Object();
    /**
     * FIFO queue of byte[] frames held until the socket is ready, oldest first. It is guarded by
     * audioQueueLock.
     */
    public final ArrayDeque pendingAudioFrames = new ArrayDeque<>();
    /**
     * Holds the BLE bytes left over after drainBleBuffer has cut out full 800-byte chunks. It is
     * guarded by bleBufferLock.
     */
    public final ByteArrayOutputStream bleAudioBuffer = new ByteArrayOutputStream();
    public String sourceLanguage = "";
    public String targetLanguage = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Three HomeActionRunnable instances that differ only in their mode number. Each is a single
     * reusable instance, so removeCallbacks can cancel exactly the one that was posted.
     */
    public final HomeActionRunnable serviceSyncRunnable = new HomeActionRunnable(this, 1);
    public final HomeActionRunnable servicePollRunnable = new HomeActionRunnable(this, 2);
    public final HomeActionRunnable navStopRunnable = new HomeActionRunnable(this, 3);
    /**
     * Single-threaded executor with a 32-slot queue. Tasks run one at a time in submission order,
     * which lets awaitExecutor act as a barrier. Rejected submissions go to
     * BleVoiceForegroundService.WAIT_FOR_ROOM.
     */
    public final ThreadPoolExecutor audioExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(32), new NamedThreadFactory(1), BleVoiceForegroundService.WAIT_FOR_ROOM);
    public final BleCallbackHolder bleListener = new BleCallbackHolder(this);
    /**
     * Activity result launchers must be registered before the activity reaches STARTED, so all
     * five are created as field initializers. Each routes its result to HomeCallbacks with its own
     * mode number.
     */
    public final ActivityResultLauncher singlePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new HomeCallbacks(this, 1));
    public final ActivityResultLauncher recordPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new HomeCallbacks(this, 2));
    public final ActivityResultLauncher blePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new HomeCallbacks(this, 3));
    public final ActivityResultLauncher activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new HomeCallbacks(this, 4));
    public final ActivityResultLauncher accountVerificationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new HomeCallbacks(this, 5));
    /**
     * Current capture source: 1 none, 2 phone microphone, 3 Opus recorder, 4 Bluetooth HFP, 5 BLE
     * device. It is volatile because audio callbacks read it off the main thread.
     */
    public volatile int activeSource = 1;
    public boolean ttsEnabled = true;
    public int pendingRequestCode = -1;
    /**
     * Country code used for the login request when no stored account exists. If it is blank, the
     * profile's resolved country code is used instead.
     */
    public String resolvedNation = "";

    static {
        DEFAULT_SOURCE_CODE = 0;
    }

    public static String bytesToHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            sb.append(String.format(Locale.US, "", b));
        }
        return sb.toString();
    }

    /**
     * Tries the keys is_vip, isVip and vip in that order and returns the first one that gives a
     * definite answer. A Boolean is returned as is, and a Number counts as true when its int value
     * is non-zero. The strings 1, true, yes and vip (trimmed, case-insensitive) give true, and 0
     * and false give false. Any other value is undecided and the next key is tried. For example,
     * {"is_vip":"maybe","vip":1} skips is_vip, finds no isVip and returns true from vip.
     */
    public static Boolean parseVipFlag(Object source) {
        String[] keys = {"is_vip", "isVip", "vip"};
        int index = 0;
        while (true) {
            Boolean result = null;
            // All three keys were undecided, or the source was neither a JSONObject nor a Map, so
            // the result is null rather than false.
            if (index >= 3) {
                return null;
            }
            String key = keys[index];
            Object value;
            if (source instanceof JSONObject) {
                JSONObject object = (JSONObject) source;
                if (object.has(key)) {
                    value = object.opt(key);
                } else {
                    value = null;
                }
            } else if (source instanceof Map) {
                value = ((Map) source).get(key);
            } else {
                value = null;
            }
            // JSONObject.NULL is treated the same as a missing key.
            if (value != null && value != JSONObject.NULL) {
                if (value instanceof Boolean) {
                    result = (Boolean) value;
                } else if (value instanceof Number) {
                    result = ((Number) value).intValue() != 0;
                } else {
                    String text = String.valueOf(value).trim().toLowerCase(Locale.US);
                    if (!text.isEmpty()) {
                        if (!"1".equals(text) && !"true".equals(text) && !"yes".equals(text) && !"vip".equals(text)) {
                            if ("0".equals(text) || "false".equals(text) || "".equals(text)) {
                                result = Boolean.FALSE;
                            }
                        } else {
                            result = Boolean.TRUE;
                        }
                    }
                }
            }
            if (result != null) {
                return result;
            }
            index++;
        }
    }

    /**
     * Returns the child only when it is itself a JSONObject or a Map, so callers can walk nested
     * structures without casting. Scalars, missing keys and parents of any other type give null;
     * for example, {"a":"x"} with key "a" gives null.
     */
    public static Object childObject(Object parent, String key) {
        boolean isJson = parent instanceof JSONObject;
        Object result = null;
        if (isJson) {
            Object child = ((JSONObject) parent).opt(key);
            return child instanceof JSONObject || child instanceof Map ? child : result;
        }
        if (parent instanceof Map) {
            Object child = ((Map) parent).get(key);
            if (child instanceof JSONObject || child instanceof Map) {
                result = child;
            }
        }
        return result;
    }

    public static void logBleCommand(String category, String message) {
        LogOverlay.INSTANCE.log("HOME_BLE_CMD_".concat(category), message);
    }

    /**
     * Returns the trimmed string form of turn_id, so a number 42 becomes "42". A null map, a
     * missing key and a blank value all give null.
     */
    public static String extractTurnId(Map map) {
        String none = null;
        if (map == null) {
            return null;
        }
        Object value = map.get("turn_id");
        if (value == null) {
            return null;
        }
        String turnId = String.valueOf(value).trim();
        return !turnId.isEmpty() ? turnId : none;
    }

    /**
     * which 0 opens word study and which 1 opens scene practice. Any other value follows whichever
     * swipe is currently armed, with the left one checked first. If no controller exists, nothing
     * happens.
     */
    public static void openShortcut(HomeActivity activity, int which) {
        HomeShortcutController shortcuts = activity.shortcutController;
        if (shortcuts != null) {
            if (which == 0) {
                shortcuts.openWordStudy();
            } else if (which == 1) {
                shortcuts.openScenePractice();
            } else if (shortcuts.leftSwipeArmed) {
                shortcuts.openWordStudy();
            } else if (shortcuts.rightSwipeArmed) {
                shortcuts.openScenePractice();
            }
        }
    }

    /**
     * Never returns null. The result is the trimmed text cut to 120 characters, with "..."
     * appended only when something was cut, so it is at most 123 characters long. A 130-character
     * input becomes its first 120 characters plus "...".
     */
    public static String truncateForLog(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.length() <= 120) {
            return trimmed;
        }
        return trimmed.substring(0, 120) + "...";
    }

    /**
     * Bytes are added only while the capture session is capturing. The check is made under the
     * session lock, so a concurrent flushRawBuffer cannot lose a frame halfway through the write.
     * frameCount counts calls, not bytes.
     */
    public final void appendRawAudio(byte[] bs) {
        CaptureContext capture = rawBuffer;
        if (capture == null) {
            return;
        }
        if (!capture.cancelled && bs != null && bs.length != 0) {
            Object lock = capture.lock;
            synchronized (lock) {
                if (capture.capturing) {
                    capture.data.write(bs, 0, bs.length);
                    capture.frameCount++;
                }
            }
        }
    }

    /**
     * The requested source is kept in pendingRecordSource so the permission dialog's button
     * listeners can start it later. If RECORD_AUDIO is already granted (0 is PERMISSION_GRANTED),
     * the value is cleared and recording starts immediately.
     */
    public final void requestRecordPermissionAndStart(int source) {
        this.pendingRecordSource = source;
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
            if (!isFinishing() && !isDestroyed()) {
                Dialog existing = this.recordPermissionDialog;
                // Only one microphone prompt exists at a time. A second request while the dialog
                // is showing just updates pendingRecordSource.
                if (existing == null || !existing.isShowing()) {
                    View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
                    TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                    TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
                    TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
                    TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
                    titleView.setText(R.string.permission_microphone_title);
                    messageView.setText(R.string.permission_microphone_message);
                    primaryButton.setText(R.string.permission_dialog_cancel);
                    secondaryButton.setText(R.string.permission_dialog_request);
                    DialogBuilder builder = new DialogBuilder(this);
                    AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
                    params.setView(view);
                    params.setCancelable(false);
                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 5));
                    primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 9));
                    secondaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 10));
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        // The width is the screen width minus 40dp, capped at 320dp; -2 is
                        // WRAP_CONTENT for the height. For a 1080 px screen at density 2.5, 1080 -
                        // 100 = 980 is capped to 800 px.
                        window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40.0F), dp(320.0F)),
                                -2);
                    }
                    this.recordPermissionDialog = dialog;
                }
            }
            return;
        }
        this.pendingRecordSource = 0;
        startRecorder(source, false);
    }

    /**
     * Applies the same transparent background and width rule used by the inline dialog setups.
     */
    public final void applyDialogWindowStyle(androidx.appcompat.app.AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40.0F), dp(320.0F)), -2);
    }

    /**
     * Does nothing when neither home recording nor the background voice service is running.
     * Otherwise it marks the navigation and posts navStopRunnable 2 s ahead, removing any earlier
     * post so only one is pending. Then it stops capture at once; onStop later reads
     * sceneNavigationActive to pick its navigation path.
     */
    public final void stopForNavigation(String destination) {
        if (!homeRecordingActive && !BleVoiceForegroundService.serviceRunning) {
            return;
        }
        sceneNavigationActive = true;
        mainHandler.removeCallbacks(navStopRunnable);
        mainHandler.postDelayed(navStopRunnable, 2000L);
        logBleCommand("NAV_STOP_REQUEST", "destination=" + destination + " " + buildDebugState());
        stopAfterNavigation(destination);
    }

    // Waits up to 400 ms for the work already queued on the audio executor.
    public final void awaitExecutor() {
        try {
            // The executor has a single thread, so this no-op task runs only after every audio
            // task submitted before it. Waiting on its result therefore waits for that earlier
            // work.
            audioExecutor.submit(new WarmUpTask(0)).get(400L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException unused) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException unused) {
            // Ignore
        }
    }

    /**
     * Both flags are read before anything is stopped, so the log records the state on entry.
     * Stopping the service also cancels the service poll and refreshes the start panel.
     */
    public final void stopAfterNavigation(String reason) {
        boolean wasRecording = homeRecordingActive;
        boolean serviceActive = BleVoiceForegroundService.serviceRunning;
        if (wasRecording) {
            stopHomeRecording(true);
        }
        boolean stopRequested = false;
        if (serviceActive) {
            stopRequested = BleVoiceForegroundService.stopVoiceRecording(this);
            servicePollScheduled = false;
            mainHandler.removeCallbacks(servicePollRunnable);
            syncSessionState();
        }
        logBleCommand("NAV_STOP", "reason=" + reason + " stoppedHomeRecording=" + wasRecording + " requestedBackgroundStop="
                + stopRequested + " " + buildDebugState());
    }

    // Keeps at most 64 KiB of audio queued until the socket is ready; older frames are dropped first.
    public final void enqueuePendingAudio(byte[] bs) {
        ArrayDeque deque;
        while (true) {
            deque = pendingAudioFrames;
            // Drops frames from the front until the new frame fits in 65536 bytes. For example,
            // with 40000 and 20000 bytes queued, a 10000-byte frame drops the 40000-byte frame,
            // and the total becomes 30000. The caller holds audioQueueLock.
            if (deque.isEmpty() || queuedByteCount + bs.length <= 65536) {
                break;
            }
            byte[] dropped = (byte[]) deque.removeFirst();
            queuedByteCount = Math.max(0, queuedByteCount - dropped.length);
        }
        // A single frame larger than 64 KiB can never fit. It is discarded and the whole queue is
        // cleared with it.
        if (bs.length > 65536) {
            deque.clear();
            queuedByteCount = 0;
            return;
        }
        deque.addLast(bs);
        queuedByteCount += bs.length;
    }

    /**
     * Tears down the current session in a fixed order. sendStopCommand is computed first, because
     * homeRecordingActive and activeSource are cleared further down. For BLE, the executor is
     * awaited and the partial 800-byte tail is flushed before the buffers are reset and the socket
     * is closed. BLE capture files are saved, while capture sessions from other sources are only
     * reset.
     */
    public final void stopHomeRecording(boolean notify) {
        int source = activeSource;
        boolean sendStopCommand = source == 5 && homeRecordingActive && !pendingBleStart;
        if (source == 5) {
            awaitExecutor();
            flushPendingPcm();
        }
        PcmRecorder pcm = this.pcmRecorder;
        if (pcm != null && pcm.recording) {
            this.pcmRecorder.stopCapture();
        }
        OpusRecorder opus = this.opusRecorder;
        if (opus != null && opus.recording) {
            this.opusRecorder.stop();
        }
        homeRecordingActive = false;
        activeSource = 1;
        setInputPaused(false);
        selectPreferredOutputDevice();
        pendingBleStart = false;
        pendingBleChannelStart = null;
        BenefitTimer timer = timerController;
        if (timer != null) {
            timer.stopSession(notify);
        }
        resetRecordingBuffers();
        releaseContentView();
        TranslationSocketClient client = socketClient;
        client.endTurn();
        client.disconnect();
        AudioSink sink = audioRouter;
        if (sink != null) {
            sink.stopPlayback(true);
        }
        WavRecorder wav = homeRecorder;
        if (wav != null) {
            wav.stopAndSave();
        }
        if (source == 5) {
            flushOpusBuffer();
            flushRawBuffer();
        } else {
            OpusCaptureSession capture = opusBuffer;
            if (capture != null) {
                capture.reset();
            }
            CaptureContext raw = rawBuffer;
            if (raw != null) {
                raw.reset();
            }
        }
        OpusDecoder encoder = activeEncoder;
        activeEncoder = null;
        if (encoder != null) {
            encoder.releaseCodec();
        }
        // The BLE stop command goes to the device only for a BLE session whose start command was
        // already sent (pendingBleStart false), unless suppressFinalFrame asks to skip it once.
        if (sendStopCommand) {
            if (suppressFinalFrame) {
                suppressFinalFrame = false;
            } else if (getBleConnection().isConnected()) {
                getBleConnection().sendCommand(new byte[]{(byte) 'A', 3}, 5);
            }
        } else {
            suppressFinalFrame = false;
        }
        SharedState presenter = startPanelPresenter;
        if (presenter != null) {
            // Puts the volume bars back to the 0.16 idle level that startRecorder also uses.
            HomeVolumeBarsView bars = ((HomeStartPanelView) presenter.pool).volumeBars;
            Arrays.fill(bars.barLevels, 0.16F);
            bars.idleLevel = 0.16F;
            bars.invalidate();
        }
        syncSessionState();
    }

    /**
     * Shows one of three battery states: disconnected, connected without a level, or the level
     * itself. It then sizes the icon. The base size is computed once: the layout width if it is
     * positive, otherwise 38dp (for example 38 × 2.75 = 104.5, rounded to 105). When a level is
     * shown the icon is enlarged by 1.1, so 105 becomes 116. Layout params are rewritten only when
     * the size changes, to avoid extra layout passes.
     */
    public final void updateBatteryView() {
        HomeTopBarView topBar = (HomeTopBarView) findViewById(R.id.homeTopBar);
        BatteryLevelView batteryLevelView = (BatteryLevelView) findViewById(R.id.home_battery_level);
        if (topBar != null && batteryLevelView != null) {
            BleConnection ble = getBleConnection();
            boolean connected = ble.isArmedStateReady();
            int level;
            if (connected) {
                level = ble.batteryLevel;
            } else {
                level = -1;
            }
            String description = getString(connected ? R.string.home_battery_connected_description : R.string.home_battery_disconnected_description);
            BatteryDisplayState levelState = BatteryDisplayState.BATTERY_LEVEL;
            boolean showsLevel = false;
            BatteryLevelView battery = topBar.batteryView;
            if (!connected) {
                battery.applyState(BatteryDisplayState.DISCONNECTED, 0);
            } else if (level >= 0) {
                battery.applyState(levelState, level);
            } else {
                battery.applyState(BatteryDisplayState.CONNECTED_WITHOUT_BATTERY_LEVEL, 0);
            }
            if (description != null) {
                battery.setContentDescription(description);
            }
            if (battery.getDisplayState() == levelState) {
                showsLevel = true;
            }
            int size = topBar.batterySize;
            if (size <= 0) {
                ViewGroup.LayoutParams layoutParams = battery.getLayoutParams();
                int width;
                if (layoutParams != null && (width = layoutParams.width) > 0) {
                    topBar.batterySize = width;
                } else {
                    topBar.batterySize = Math.round(topBar.getResources().getDisplayMetrics().density * 38.0F);
                }
                size = topBar.batterySize;
            }
            if (showsLevel) {
                size = Math.round(size * 1.1F);
            }
            ViewGroup.LayoutParams layoutParams = battery.getLayoutParams();
            if (layoutParams != null && (layoutParams.width != size || layoutParams.height != size)) {
                layoutParams.width = size;
                layoutParams.height = size;
                battery.setLayoutParams(layoutParams);
            }
            refreshContentIfIdle();
            return;
        }
        refreshContentIfIdle();
    }

    /**
     * False once the activity is finishing or destroyed. Dialog and UI code checks it before
     * touching windows.
     */
    public final boolean isUsable() {
        return !isFinishing() && !isDestroyed();
    }

    public final void updateTtsButton() {
        AppCompatImageButton button = (AppCompatImageButton) findViewById(R.id.home_tts_button);
        if (button == null) {
            return;
        }
        button.setImageResource(ttsEnabled ? R.drawable.ic_home_tts_on : R.drawable.ic_home_tts_off);
        button.setContentDescription(getString(R.string.home_tts_description));
    }

    /**
     * Off the main thread it posts a HomeActionRunnable to the UI thread and returns without
     * touching the controller. On the main thread it drops the in-progress record and re-renders
     * the list.
     */
    public final void releaseContentView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new HomeActionRunnable(this, 6));
            return;
        }
        TranslationRecordController controller = homeContentController;
        if (controller != null && controller.pendingRecord != null) {
            controller.pendingRecord = null;
            controller.needsRefresh = false;
            controller.renderRecords();
        }
    }

    // Routes playback to the supported output device with the highest priority.
    public final void selectPreferredOutputDevice() {
        AudioSink sink = audioRouter;
        if (sink == null) {
            return;
        }
        AudioManager audioManager = getSystemService(AudioManager.class);
        AudioDeviceInfo preferred = null;
        if (audioManager != null) {
            // 2 is AudioManager.GET_DEVICES_OUTPUTS. When two devices have equal priority, the
            // first one found is kept. The preferred == null check lets the first supported device
            // win even at the lowest priority. If no supported output exists, null is passed to
            // the sink.
            AudioDeviceInfo[] devices = audioManager.getDevices(2);
            int bestPriority = Integer.MIN_VALUE;
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (VoxiUtils.isSupportedOutputType(type)) {
                    int priority = VoxiUtils.outputPriority(type);
                    if (preferred == null || priority > bestPriority) {
                        preferred = device;
                        bestPriority = priority;
                    }
                }
            }
        }
        sink.setOutputDevice(preferred);
    }

    /**
     * Builds a single-line snapshot of recording, BLE, service and socket flags for the BLE
     * command log. interactive is reported as true when PowerManager is unavailable.
     */
    public final String buildDebugState() {
        BleConnection ble = getBleConnection();
        StringBuilder builder = new StringBuilder("homeRecordingActive=").append(homeRecordingActive)
                .append(" bleRecordingActive=").append(isBleRecording()).append(" activeSource=");
        int source = activeSource;
        StringBuilder withSource = builder.append(source != 1
                ? source != 2 ? source != 3 ? source != 4 ? source != 5 ? "null" : "" : "BLUETOOTH_HFP" : "OPUS_RECORDER"
                : "PHONE_MIC" : "NONE").append(" pendingBleStart=").append(pendingBleStart).append(" bleConnected=")
                .append(ble.isConnected()).append(" bleFullyConnected=").append(ble.isArmedStateReady())
                .append(" bleState=").append(ble.state).append(" backgroundVoiceActive=")
                .append(BleVoiceForegroundService.serviceRunning).append(" wsConnected=").append(socketClient.open)
                .append(" wsReadySession=");
        TranslationSocketClient client = socketClient;
        StringBuilder withSocket = withSource.append(client.open && client.socketReady).append(" wsInitialized=")
                .append(socketClient.isReady()).append(" wsInitSent=").append(wsInitSent)
                .append(" wsReadyForAudio=").append(wsReadyForAudio).append(" interactive=");
        PowerManager powerManager = getSystemService(PowerManager.class);
        return withSocket.append(powerManager == null || powerManager.isInteractive()).toString();
    }

    public final String describeBleListener() {
        BleListener listener = getBleConnection().listener;
        if (listener == null) {
            return "null";
        }
        // The identity hash, in hex, tells apart two listener instances of the same class in the
        // lifecycle logs.
        return listener.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(listener));
    }

    public final void updateVolumeLevel(byte[] bs) {
        // At least two bytes are needed to form one 16-bit sample. The RMS level is computed on
        // the calling audio thread, and only the UI update is posted to the main handler.
        if (bs != null && bs.length >= 2) {
            float level = ResourceUtils.rmsLevel(bs);
            mainHandler.post(new VolumeUpdateTask(this, level, 0));
        }
    }

    public final void sendOrQueueAudio(byte[] bs) {
        // The readiness check and the enqueue happen together under audioQueueLock, so
        // resetRecordingBuffers cannot run between them. The actual send happens outside the lock.
        synchronized (audioQueueLock) {
            if (!wsReadyForAudio || !wsInitSent || !socketClient.open) {
                enqueuePendingAudio(bs);
                return;
            }
        }
        sendPcmFrame(bs);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, 40dp at density
     * 2.5 gives 100 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Splits the buffered BLE audio into 800-byte chunks; the remainder stays buffered unless flushTail is set.
    public final void drainBleBuffer(ArrayList chunks, boolean flushTail) {
        ByteArrayOutputStream stream = bleAudioBuffer;
        // For example, with 1900 bytes buffered, two 800-byte chunks are cut and 300 bytes remain.
        // With flushTail set, those 300 bytes become a third, shorter chunk. The caller must hold
        // bleBufferLock.
        byte[] bytes = stream.toByteArray();
        int offset;
        int next;
        for (offset = 0; bytes.length - offset >= 800; offset = next) {
            next = offset + 800;
            chunks.add(Arrays.copyOfRange(bytes, offset, next));
        }
        if (flushTail && bytes.length - offset > 0) {
            chunks.add(Arrays.copyOfRange(bytes, offset, bytes.length));
            offset = bytes.length;
        }
        // The stream is reset and refilled with only the unsent remainder, so the next call starts
        // from those bytes.
        stream.reset();
        if (bytes.length - offset > 0) {
            stream.write(bytes, offset, bytes.length - offset);
        }
    }

    public final void flushOpusBuffer() {
        OpusCaptureSession capture = opusBuffer;
        if (capture == null) {
            return;
        }
        // Ends the session under its lock by clearing recording, and copies the packets and
        // metadata out. The file is written on the session's executor outside the lock. Empty
        // sessions are logged and skipped. If the executor has already shut down, execute throws
        // RejectedExecutionException and those frames are not saved.
        if (!capture.cancelled) {
            Object lock = capture.lock;
            ArrayList frames;
            long startedAt;
            int sampleRate;
            int channels;
            String source;
            synchronized (lock) {
                if (!capture.recording) {
                    return;
                }
                capture.recording = false;
                if (capture.packets.isEmpty()) {
                    LogOverlay.INSTANCE.log("OPUS_FILE", "skipped_empty source=" + capture.codec);
                    return;
                }
                frames = new ArrayList<>(capture.packets);
                capture.packets.clear();
                startedAt = capture.sessionStart;
                sampleRate = capture.sampleRate;
                channels = capture.channels;
                source = capture.codec;
            }
            try {
                capture.executor.execute(new AudioSaveTask(capture, frames, startedAt, sampleRate, channels, source));
            } catch (RejectedExecutionException e) {
            }
        }
    }

    public final void flushRawBuffer() {
        CaptureContext capture = rawBuffer;
        if (capture == null) {
            return;
        }
        // Same pattern as flushOpusBuffer for raw bytes. An empty session also resets data and
        // frameCount, so the next session starts clean.
        if (!capture.cancelled) {
            Object lock = capture.lock;
            byte[] bytes;
            long startedAt;
            int frameCount;
            String source;
            synchronized (lock) {
                if (!capture.capturing) {
                    return;
                }
                capture.capturing = false;
                if (capture.data.size() == 0) {
                    LogOverlay.INSTANCE.log("OPUS_RAW", "skipped_empty source=" + capture.source);
                    capture.data.reset();
                    capture.frameCount = 0;
                    return;
                }
                bytes = capture.data.toByteArray();
                capture.data.reset();
                startedAt = capture.startedAt;
                frameCount = capture.frameCount;
                capture.frameCount = 0;
                source = capture.source;
            }
            try {
                capture.executor.execute(new OpusRawSaveTask(capture, bytes, startedAt, frameCount, source));
            } catch (RejectedExecutionException e) {
            }
        }
    }

    /**
     * The buffer is drained under bleBufferLock, but the chunks are sent after the lock is
     * released, so socket work never holds it. Only full 800-byte chunks feed the volume meter,
     * which keeps the shorter tail from skewing the level.
     */
    public final void flushPendingPcm() {
        ArrayList chunks = new ArrayList<>();
        synchronized (bleBufferLock) {
            drainBleBuffer(chunks, true);
        }
        for (byte[] chunk : (ArrayList<byte[]>) chunks) {
            if (chunk.length >= 800) {
                updateVolumeLevel(chunk);
            }
            sendOrQueueAudio(chunk);
        }
    }

    /**
     * The BLE connection belongs to the application object, so this activity and the foreground
     * service share one connection.
     */
    public final BleConnection getBleConnection() {
        return ((VoxiGoApplication) getApplication()).getBleManager();
    }

    /**
     * Clears the auth flags first, so a later ensureAccountLogin call can retry. It then records
     * the failure in the crash reporter, both as key-value crash data and as a wrapped exception
     * whose message carries a field report. Finally it shows a toast, unless the activity is
     * already finishing.
     */
    public final void reportAuthFailure(String triggerSource, SheetStateListener attempt, UserProfile storedProfile, Exception error) {
        authInProgress = false;
        pendingAuthAction = null;
        Context context = getApplicationContext();
        UserProfile profile;
        // The profile attached to the failed attempt takes priority over the stored one. The stage
        // comes from the attempt, or without an attempt from whether a stored user id exists:
        // "login" if it does, "register" if not.
        if (attempt == null || (profile = (UserProfile) attempt.target) == null) {
            profile = storedProfile;
        }
        boolean hadStoredAccount;
        if (attempt != null) {
            hadStoredAccount = attempt.attached;
        } else {
            hadStoredAccount = UserSessionManager.hasUserId(profile);
        }
        String stage;
        if (attempt != null) {
            stage = StageNames.of(attempt.lastSlide).toLowerCase(Locale.US);
        } else if (hadStoredAccount) {
            stage = "login";
        } else {
            stage = "register";
        }
        String nation = (attempt != null ? (String) attempt.callback : UserSessionManager.resolveCountryCode(profile)).trim();
        LinkedHashMap headers = ApiClient.INSTANCE.buildDeviceHeaders();
        String deviceId;
        if (headers != null) {
            deviceId = VoxiUtils.safeTrim((String) headers.get("X-Device-ID"));
        } else {
            deviceId = "";
        }
        String clientLanguage = headers != null ? VoxiUtils.safeTrim((String) headers.get("X-Client-Lang")) : "";
        String clientBrand;
        if (headers != null) {
            clientBrand = VoxiUtils.safeTrim((String) headers.get("X-Device-Brand"));
        } else {
            clientBrand = "";
        }
        PackageInfo packageInfo = VoxiUtils.getPackageInfo(context);
        String versionName;
        if (packageInfo == null || (versionName = packageInfo.versionName) == null) {
            versionName = "1.0.7";
        }
        PackageInfo codeInfo = VoxiUtils.getPackageInfo(context);
        String versionCode;
        if (codeInfo == null) {
            versionCode = "";
        } else if (Build.VERSION.SDK_INT >= 28) {
            versionCode = String.valueOf(codeInfo.getLongVersionCode());
        } else {
            versionCode = String.valueOf(codeInfo.versionCode);
        }
        String model = Build.MODEL;
        String safeModel = VoxiUtils.safeTrim(model);
        String manufacturer = Build.MANUFACTURER;
        String safeManufacturer = VoxiUtils.safeTrim(manufacturer);
        String userId = VoxiUtils.safeTrim(profile != null ? (String) profile.userId : null);
        // When the profile has no user id, the device id is reported as the crash user instead.
        if (userId.isEmpty()) {
            userId = deviceId;
        }
        VoxiUtils.putCrashData(context, "auth_source", triggerSource);
        VoxiUtils.putCrashData(context, "auth_stage", stage);
        VoxiUtils.putCrashData(context, "auth_nation", nation);
        VoxiUtils.putCrashData(context, "auth_stored", String.valueOf(hadStoredAccount));
        VoxiUtils.putCrashData(context, "auth_error", error.getClass().getSimpleName());
        VoxiUtils.putCrashData(context, "auth_msg", VoxiUtils.safeTrim(error.getMessage()));
        VoxiUtils.putCrashData(context, "auth_device", deviceId);
        VoxiUtils.putCrashData(context, "auth_lang", clientLanguage);
        VoxiUtils.putCrashData(context, "auth_net", VoxiUtils.describeNetwork(context));
        VoxiUtils.putCrashData(context, "", VoxiUtils.joinNonEmpty(versionName, versionCode));
        if (!deviceId.isEmpty()) {
            CrashReport.setDeviceId(context, deviceId);
        }
        String deviceModel = VoxiUtils.joinNonEmpty(safeManufacturer, safeModel);
        if (!deviceModel.isEmpty()) {
            CrashReport.setDeviceModel(context, deviceModel);
        }
        if (!userId.isEmpty()) {
            CrashReport.setUserId(context, userId);
        }
        StringBuilder report = new StringBuilder();
        VoxiUtils.appendField("trigger_source", triggerSource, report);
        VoxiUtils.appendField("auth_stage", stage, report);
        VoxiUtils.appendField("had_stored_account", String.valueOf(hadStoredAccount), report);
        VoxiUtils.appendField("nation", nation, report);
        VoxiUtils.appendField("auth_endpoint", "https://auth.example/api/v1/login_device_id", report);
        VoxiUtils.appendField("auth_timeout_millis", String.valueOf(3000), report);
        VoxiUtils.appendField("timestamp_millis", String.valueOf(System.currentTimeMillis()), report);
        VoxiUtils.appendField("thread_name", Thread.currentThread().getName(), report);
        VoxiUtils.appendField("error_class", error.getClass().getName(), report);
        VoxiUtils.appendField("error_message", VoxiUtils.safeTrim(error.getMessage()), report);
        if (error instanceof StatusException) {
            VoxiUtils.appendField("network_manager_code", String.valueOf(((StatusException) error).statusCode), report);
        }
        Throwable cause = error.getCause();
        if (cause != null) {
            VoxiUtils.appendField("cause_class", cause.getClass().getName(), report);
            VoxiUtils.appendField("cause_message", VoxiUtils.safeTrim(cause.getMessage()), report);
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        error.printStackTrace(printWriter);
        printWriter.flush();
        VoxiUtils.appendField("stack_trace", writer.toString(), report);
        VoxiUtils.appendField("application_id", "", report);
        VoxiUtils.appendField("build_type", "release", report);
        VoxiUtils.appendField("version_name", versionName, report);
        VoxiUtils.appendField("version_code", versionCode, report);
        VoxiUtils.appendField("package_name", context.getPackageName(), report);
        String reportDeviceId;
        if (headers != null) {
            reportDeviceId = VoxiUtils.safeTrim((String) headers.get("X-Device-ID"));
        } else {
            reportDeviceId = "";
        }
        String reportClientLanguage = headers != null ? VoxiUtils.safeTrim((String) headers.get("X-Client-Lang")) : "";
        VoxiUtils.appendField("device_id", reportDeviceId, report);
        VoxiUtils.appendField("client_language", reportClientLanguage, report);
        VoxiUtils.appendField("client_brand", clientBrand, report);
        VoxiUtils.appendField("brand", VoxiUtils.safeTrim(Build.BRAND), report);
        VoxiUtils.appendField("manufacturer", VoxiUtils.safeTrim(manufacturer), report);
        VoxiUtils.appendField("model", VoxiUtils.safeTrim(model), report);
        VoxiUtils.appendField("device", VoxiUtils.safeTrim(Build.DEVICE), report);
        VoxiUtils.appendField("product", VoxiUtils.safeTrim(Build.PRODUCT), report);
        VoxiUtils.appendField("board", VoxiUtils.safeTrim(Build.BOARD), report);
        VoxiUtils.appendField("hardware", VoxiUtils.safeTrim(Build.HARDWARE), report);
        VoxiUtils.appendField("fingerprint", VoxiUtils.safeTrim(Build.FINGERPRINT), report);
        String[] abis = Build.SUPPORTED_ABIS;
        String abiList;
        if (abis != null && abis.length != 0) {
            StringBuilder abiBuilder = new StringBuilder();
            for (String abi : abis) {
                String safeAbi = VoxiUtils.safeTrim(abi);
                if (!safeAbi.isEmpty()) {
                    if (abiBuilder.length() > 0) {
                        abiBuilder.append(',');
                    }
                    abiBuilder.append(safeAbi);
                }
            }
            abiList = abiBuilder.toString();
        } else {
            abiList = "";
        }
        VoxiUtils.appendField("supported_abis", abiList, report);
        int sdkInt = Build.VERSION.SDK_INT;
        VoxiUtils.appendField("sdk_int", String.valueOf(sdkInt), report);
        VoxiUtils.appendField("android_release", VoxiUtils.safeTrim(Build.VERSION.RELEASE), report);
        VoxiUtils.appendField("android_incremental", VoxiUtils.safeTrim(Build.VERSION.INCREMENTAL), report);
        VoxiUtils.appendField("security_patch", VoxiUtils.safeTrim(Build.VERSION.SECURITY_PATCH), report);
        // SOC_MODEL and SOC_MANUFACTURER were added in API 31.
        if (sdkInt >= 31) {
            VoxiUtils.appendField("soc_model", VoxiUtils.safeTrim(Build.SOC_MODEL), report);
            VoxiUtils.appendField("soc_manufacturer", VoxiUtils.safeTrim(Build.SOC_MANUFACTURER), report);
        }
        VoxiUtils.appendField("default_locale", VoxiUtils.safeTrim(Locale.getDefault().toLanguageTag()), report);
        VoxiUtils.appendField("app_locale",
                VoxiUtils.safeTrim(VoxiUtils.getPrimaryLocale(context.getResources().getConfiguration()).toLanguageTag()),
                report);
        LanguageManager languageManager = new LanguageManager(context);
        VoxiUtils.appendField("system_language_pref", languageManager.currentLanguageTag(), report);
        VoxiUtils.appendField("native_language_pref", languageManager.loadLanguageSettings().nativeLanguageCode, report);
        VoxiUtils.appendField("timezone", TimeZone.getDefault().getID(), report);
        VoxiUtils.appendField("network_summary", VoxiUtils.describeNetwork(context), report);
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            VoxiUtils.appendField("network_connectivity_manager", "unavailable", report);
        } else {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            VoxiUtils.appendField("network_active", String.valueOf(activeNetwork != null), report);
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities == null) {
                    VoxiUtils.appendField("network_capabilities", "unavailable", report);
                } else {
                    // The capability constants are NetworkCapabilities values: 12 INTERNET, 16
                    // VALIDATED, 11 NOT_METERED.
                    VoxiUtils.appendField("network_has_internet", String.valueOf(networkCapabilities.hasCapability(12)), report);
                    VoxiUtils.appendField("network_validated", String.valueOf(networkCapabilities.hasCapability(16)), report);
                    VoxiUtils.appendField("network_not_metered", String.valueOf(networkCapabilities.hasCapability(11)), report);
                    VoxiUtils.appendField("network_transports", VoxiUtils.describeTransports(networkCapabilities), report);
                }
            }
        }
        if (profile == null) {
            VoxiUtils.appendField("stored_profile_present", "false", report);
        } else {
            VoxiUtils.appendField("stored_profile_present", "true", report);
            VoxiUtils.appendField("stored_profile_user_id", ((String) profile.userId).trim(), report);
            VoxiUtils.appendField("stored_profile_display_name", ((String) profile.displayName).trim(), report);
            VoxiUtils.appendField("stored_profile_email_present",
                    String.valueOf(!VoxiUtils.safeTrim((String) profile.email).isEmpty()), report);
            VoxiUtils.appendField("stored_profile_phone_present",
                    String.valueOf(!VoxiUtils.safeTrim((String) profile.phone).isEmpty()), report);
            VoxiUtils.appendField("stored_profile_last_login_at",
                    profile.getLastLoginAt() != null ? String.valueOf(profile.getLastLoginAt().getTime()) : "", report);
            LinkedHashMap extras = (LinkedHashMap) profile.extra;
            String extraKeys;
            if (extras != null && !extras.isEmpty()) {
                StringBuilder keysBuilder = new StringBuilder();
                for (String key : (Set<String>) extras.keySet()) {
                    String safeKey = VoxiUtils.safeTrim(key);
                    if (safeKey.isEmpty()) {
                        continue;
                    }
                    if (keysBuilder.length() > 0) {
                        keysBuilder.append(',');
                    }
                    keysBuilder.append(safeKey);
                }
                extraKeys = keysBuilder.toString();
            } else {
                extraKeys = "";
            }
            VoxiUtils.appendField("stored_profile_extra_keys", extraKeys, report);
            VoxiUtils.appendField("stored_profile_auth_operation", VoxiUtils.mapString("auth_operation", extras), report);
            VoxiUtils.appendField("stored_profile_nation", VoxiUtils.mapString("nation", extras), report);
            // For the tokens, only whether they are present is written, never their values.
            VoxiUtils.appendField("stored_profile_access_token_present",
                    String.valueOf(!VoxiUtils.safeTrim(VoxiUtils.mapString("access_token", extras)).isEmpty()), report);
            VoxiUtils.appendField("stored_profile_refresh_token_present",
                    String.valueOf(!VoxiUtils.safeTrim(VoxiUtils.mapString("refresh_token", extras)).isEmpty()), report);
        }
        String reportText = report.toString();
        // Caps the report at 12000 characters before it becomes the exception message; a
        // 15000-character report keeps its first 12000.
        String truncated = reportText.length() > 12000 ? reportText.substring(0, 12000) : reportText;
        Throwable wrapped = new AccountBootstrapException(StringUtils.concat("Account bootstrap failed\n", truncated), error);
        StackTraceElement[] stackTrace = error.getStackTrace();
        // The wrapper takes over the original stack trace, so crash groups point at the failing
        // auth code rather than at this method.
        if (stackTrace != null && stackTrace.length > 0) {
            wrapped.setStackTrace(stackTrace);
        }
        CrashReport.postCatchedException(wrapped, Thread.currentThread(), false);
        if (!isUsable()) {
            return;
        }
        String message;
        if (error.getMessage() != null) {
            message = error.getMessage().trim();
        } else {
            message = "";
        }
        if (!message.isEmpty()) {
            showErrorMessage(getString(R.string.home_sign_in_failed_reason, message));
            return;
        }
        showToast(R.string.home_sign_in_failed);
    }

    /**
     * The pending action is taken and cleared before the usability check, so it is dropped rather
     * than kept if the activity is finishing. On a usable activity, BLE setup begins, a mode-4
     * HomeActionRunnable is posted 350 ms later, and then the saved action runs.
     */
    public final void onAuthSucceeded() {
        authInProgress = false;
        accountVerificationLaunched = false;
        requireAccountLogin = false;
        Runnable action = this.pendingAuthAction;
        this.pendingAuthAction = null;
        if (!isUsable()) {
            return;
        }
        checkBlePermissionsAndConnect();
        HomeActionRunnable delayed = new HomeActionRunnable(this, 4);
        mainHandler.postDelayed(delayed, 350L);
        if (action != null) {
            action.run();
        }
    }

    public final void onAudioData(byte[] bs) {
        if (bs.length == 0) {
            return;
        }
        // The incoming array is copied once and the copy is used for everything below, so the
        // caller reusing its buffer cannot change queued audio.
        byte[] copy = Arrays.copyOf(bs, bs.length);
        WavRecorder wav = homeRecorder;
        if (wav != null) {
            // The WAV recorder receives every frame, including frames dropped below while the
            // phone microphone is paused.
            wav.append(copy);
        }
        if (activeSource == 2 && inputPaused) {
            return;
        }
        // BLE audio arrives in arbitrary sizes and is re-cut into 800-byte chunks; any remainder
        // waits in bleAudioBuffer for the next call.
        if (activeSource == 5) {
            ArrayList chunks = new ArrayList<>();
            synchronized (bleBufferLock) {
                bleAudioBuffer.write(copy, 0, copy.length);
                drainBleBuffer(chunks, false);
            }
            for (byte[] chunk : (ArrayList<byte[]>) chunks) {
                if (chunk.length >= 800) {
                    updateVolumeLevel(chunk);
                }
                sendOrQueueAudio(chunk);
            }
            return;
        }
        sendOrQueueAudio(copy);
    }

    /**
     * Action 1 toggles TTS, action 2 stops any home recording and opens the Bluetooth scan screen,
     * and action 3 stops for navigation and opens settings. Any other value shows an
     * unknown-action notice.
     */
    public final void onTopBarAction(int action) {
        if (action != 1) {
            if (action != 2) {
                if (action != 3) {
                    showNotice(R.string.home_action_unknown);
                    return;
                }
                stopForNavigation("settings");
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(0, 0);
                return;
            }
            if (homeRecordingActive) {
                stopHomeRecording(true);
            }
            startActivity(new Intent(this, BluetoothScanActivity.class));
            overridePendingTransition(0, 0);
            return;
        }
        boolean wasEnabled = ttsEnabled;
        boolean enabled = !wasEnabled;
        // This check is always true because enabled is the negation of wasEnabled. The new value
        // is saved to preferences, pushed to the audio sink (which stops playback when TTS is
        // turned off) and sent to the server on the socket's scheduler.
        if (wasEnabled != enabled) {
            ttsEnabled = enabled;
            TranslationHistoryStore prefs = ttsPrefs;
            if (prefs != null) {
                prefs.appContext.getSharedPreferences("home_tts_preferences", 0).edit().putBoolean("tts_enabled", enabled).apply();
            }
            AudioSink sink = audioRouter;
            if (sink != null && sink.ttsEnabled != enabled) {
                sink.ttsEnabled = enabled;
                if (wasEnabled) {
                    sink.stopPlayback(false);
                }
            }
            updateTtsButton();
            TranslationSocketClient client = socketClient;
            TtsToggleTask task = new TtsToggleTask(client, 1, enabled);
            client.scheduler.execute(task);
        }
    }

    public final boolean hasBluetoothScoInput() {
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (audioManager == null) {
            return false;
        }
        // 1 is GET_DEVICES_INPUTS and 7 is AudioDeviceInfo.TYPE_BLUETOOTH_SCO, so this reports
        // whether a headset microphone is attached.
        AudioDeviceInfo[] devices = audioManager.getDevices(1);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true while quota remains. When quota is exhausted it returns false, and shows a
     * toast above the start panel only if notify is true.
     */
    public final boolean checkDurationLimit(boolean notify) {
        if (!VoxiUtils.isQuotaExhausted()) {
            return true;
        }
        if (!notify) {
            return false;
        }
        VoxiUtils.showResourceToast(this, R.string.quota_exhausted, toastBottomOffset(), 0);
        return false;
    }

    public final boolean isBleRecording() {
        return homeRecordingActive && activeSource == 5;
    }

    public final boolean isOpusRecording() {
        return homeRecordingActive && activeSource == 3;
    }

    @Override
    public final boolean isBluetoothReady() {
        return isUsable();
    }

    /**
     * Runs once after each onStart, triggered either from onStart itself or from the first window
     * focus. On the first run the content controller is created, and records are loaded and
     * rendered. Later runs only refresh the empty state. After restoring the shortcut tips, the
     * output device and the session timer, it stops early when login is still required, so BLE
     * permission and connect steps wait for login.
     */
    public final void resumeHomeScreen() {
        if (startPending && !homeUiInitialized && isUsable()) {
            startPending = false;
            homeUiInitialized = true;
            if (homeContentController == null) {
                HomeContentView contentView = (HomeContentView) findViewById(R.id.home_content);
                homeContentController = new TranslationRecordController(this, contentView, this);
                if (isUsable()) {
                    TranslationRecordController controller = homeContentController;
                    if (controller != null) {
                        if (!controller.stopped) {
                            controller.loadRecords();
                            controller.renderRecords();
                        }
                        AudioSink sink = audioRouter;
                        if (sink != null) {
                            sink.onUiReady();
                        }
                    }
                }
            } else {
                refreshContentIfIdle();
            }
            HomeShortcutController shortcuts = shortcutController;
            if (shortcuts != null) {
                View leftView = shortcuts.leftTip;
                if (leftView != null) {
                    leftView.removeCallbacks(shortcuts.leftCollapseRunnable);
                }
                shortcuts.leftCollapsed = false;
                EdgeSlidePanel leftTip = shortcuts.leftTip;
                if (leftTip != null) {
                    leftTip.reset();
                }
                View rightView = shortcuts.rightTip;
                if (rightView != null) {
                    rightView.removeCallbacks(shortcuts.rightCollapseRunnable);
                }
                shortcuts.rightCollapsed = false;
                EdgeSlidePanel rightTip = shortcuts.rightTip;
                if (rightTip != null) {
                    rightTip.reset();
                }
                EdgeSlidePanel currentLeft = shortcuts.leftTip;
                AppCompatActivity host = shortcuts.activity;
                if (currentLeft != null) {
                    ViewGroup group = (ViewGroup) host.findViewById(android.R.id.content);
                    if (group instanceof FrameLayout) {
                        shortcuts.restoreLeftTipPosition((FrameLayout) group);
                    }
                }
                if (shortcuts.rightTip != null) {
                    ViewGroup group = (ViewGroup) host.findViewById(android.R.id.content);
                    if (group instanceof FrameLayout) {
                        shortcuts.restoreRightTipPosition((FrameLayout) group);
                    }
                }
            }
            selectPreferredOutputDevice();
            BenefitTimer timer = timerController;
            // While recording, the timer's tick is cancelled and rescheduled, so exactly one tick
            // loop runs after returning to the screen.
            if (timer != null && timer.activity.homeRecordingActive && timer.startTime > 0L) {
                if (timer.lastPausedAt <= 0L) {
                    timer.lastPausedAt = SystemClock.elapsedRealtime();
                }
                timer.handler.removeCallbacks(timer.tickTask);
                timer.scheduleTick();
            }
            syncSessionState();
            if (requireAccountLogin) {
                return;
            }
            HomeActionRunnable delayed = new HomeActionRunnable(this, 4);
            mainHandler.postDelayed(delayed, 350L);
            checkBlePermissionsAndConnect();
        }
    }

    /**
     * Re-renders only when the list is empty and no record is in progress, so that only the empty
     * state is refreshed and a populated list is left alone.
     */
    public final void refreshContentIfIdle() {
        TranslationRecordController controller = homeContentController;
        if (controller != null && !controller.stopped && controller.records.isEmpty() && controller.pendingRecord == null) {
            controller.renderRecords();
        }
    }

    /**
     * Must run on the main thread; other threads repost it through HomeActionRunnable and return.
     * The panel counts as active while home recording or the background voice service runs. The
     * elapsed time comes from the session timer, or from the service start time in the service
     * case.
     */
    public final void syncSessionState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new HomeActionRunnable(this, 0));
            return;
        }
        if (startPanelPresenter != null) {
            boolean recording = homeRecordingActive;
            int visible = 0;
            boolean active;
            if (!recording && !BleVoiceForegroundService.serviceRunning) {
                active = false;
            } else {
                active = true;
            }
            SharedState presenter = startPanelPresenter;
            long elapsedSeconds;
            if (active) {
                if (homeRecordingActive) {
                    BenefitTimer timer = timerController;
                    if (timer != null) {
                        elapsedSeconds = timer.elapsedSeconds();
                    } else {
                        elapsedSeconds = 0L;
                    }
                } else if (BleVoiceForegroundService.serviceRunning) {
                    long startedAt = BleVoiceForegroundService.sessionStartedAt;
                    if (BleVoiceForegroundService.serviceRunning && startedAt > 0L) {
                        // The service start time is an elapsedRealtime value, so the difference is
                        // converted from milliseconds to seconds and clamped at zero.
                        elapsedSeconds = Math.max(0L, SystemClock.elapsedRealtime() - startedAt) / 1000L;
                    } else {
                        elapsedSeconds = 0L;
                    }
                } else {
                    elapsedSeconds = 0L;
                }
            } else {
                elapsedSeconds = 0L;
            }
            Context host = (HomeActivity) presenter.items;
            String hint = host.getString(R.string.home_record_hint);
            String duration;
            if (active) {
                Object[] args = new Object[3];
                long total = Math.max(0L, elapsedSeconds);
                // The total is split into hours, minutes and seconds; for example, 3725 s gives
                // 3725/3600 = 1, 125/60 = 2 and 5.
                long hours = total / 3600L;
                long minutes = total % 3600L / 60L;
                long seconds = total % 60L;
                Locale locale = Locale.US;
                args[0] = hours;
                args[1] = minutes;
                args[2] = seconds;
                duration = String.format(locale, "", args);
            } else {
                duration = host.getString(R.string.home_record_idle_duration);
            }
            int icon = active ? R.drawable.ic_home_record_active : R.drawable.ic_home_record_idle;
            String buttonDescription = host.getString(active ? R.string.home_record_stop_description : R.string.home_record_start_description);
            AudioRouteInfo settings = (AudioRouteInfo) presenter.extras;
            String sourceName = presenter.getLanguageName(((LanguageManager) settings.languageManager).loadLanguageSettings().sourceLanguage);
            String targetName = presenter.getLanguageName(((LanguageManager) settings.languageManager).loadLanguageSettings().targetLanguage);
            ObjectAdapter clickTarget = new ObjectAdapter(8, presenter);
            HomeStartPanelView panel = (HomeStartPanelView) presenter.pool;
            TextView hintView = panel.hintText;
            hintView.setText(hint);
            // 8 is View.GONE, so the hint is hidden while recording and visible (0) otherwise.
            hintView.setVisibility(active ? 8 : visible);
            panel.statusText.setText(duration);
            AppCompatImageView recordButton = panel.micIcon;
            recordButton.setImageResource(icon);
            recordButton.setContentDescription(buttonDescription);
            panel.primaryLabel.setText(sourceName);
            panel.secondaryLabel.setText(targetName);
            // Click listeners are rebuilt on every sync, so they always point at the current
            // presenter.
            recordButton.setOnClickListener(new ActionClickListener(clickTarget, 0));
            ActionClickListener swapListener = new ActionClickListener(clickTarget, 1);
            panel.container.setOnClickListener(swapListener);
            panel.setRecordingState(active);
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // While login is required, every touch is consumed here and never reaches the views. A
        // touch-down shows a sign-in toast and starts a login retry, unless one is already in
        // progress.
        boolean loginRequired = requireAccountLogin;
        boolean handled = true;
        if (!loginRequired) {
            HomeShortcutController shortcuts = shortcutController;
            int consumed;
            if (shortcuts != null) {
                int leftResult;
                // Action codes are MotionEvent constants: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL. A
                // collapsed tip only disarms on UP or CANCEL.
                if (shortcuts.leftCollapsed) {
                    if (event.getActionMasked() == 3 || event.getActionMasked() == 1) {
                        shortcuts.leftSwipeArmed = false;
                    }
                    leftResult = 0;
                } else {
                    int actionMasked = event.getActionMasked();
                    if (actionMasked != 0) {
                        if (actionMasked != 1) {
                            if (actionMasked == 3) {
                                shortcuts.leftSwipeArmed = false;
                            }
                            leftResult = 0;
                        } else if (shortcuts.leftSwipeArmed) {
                            shortcuts.leftSwipeArmed = false;
                            float dx = event.getRawX() - shortcuts.leftDownX;
                            float dy = event.getRawY() - shortcuts.leftDownY;
                            // A left swipe fires on UP only, and only if it moved right at least
                            // 96dp and its horizontal distance exceeds 1.2 times the vertical. At
                            // density 2.5, 96dp is 240 px, so dx 300 with dy 100 fires because 300
                            // > 120.
                            if (dx >= shortcuts.dp(96.0F) && Math.abs(dx) > Math.abs(dy) * 1.2F) {
                                shortcuts.openWordStudy();
                                leftResult = 1;
                            } else {
                                leftResult = 0;
                            }
                        } else {
                            leftResult = 0;
                        }
                    } else {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        View leftTip = shortcuts.leftTip;
                        boolean armed;
                        // A touch-down arms the swipe if it lands on the visible tip, or in the
                        // edge zone without being over the start panel controls. The down position
                        // is stored as the origin for the distance check.
                        if ((leftTip != null && leftTip.isShown() ? HomeShortcutController.isTouchInside(leftTip, rawX, rawY) : false)
                                || shortcuts.isInEdgeZone(rawX, rawY, true) && !shortcuts.isOverControls(rawX, rawY)) {
                            armed = true;
                        } else {
                            armed = false;
                        }
                        shortcuts.leftSwipeArmed = armed;
                        if (armed) {
                            shortcuts.leftDownX = event.getRawX();
                            shortcuts.leftDownY = event.getRawY();
                        }
                        leftResult = 0;
                    }
                }
                int rightResult;
                if (shortcuts.rightCollapsed) {
                    if (event.getActionMasked() == 3 || event.getActionMasked() == 1) {
                        shortcuts.rightSwipeArmed = false;
                    }
                    rightResult = 0;
                } else {
                    int actionMasked = event.getActionMasked();
                    if (actionMasked != 0) {
                        if (actionMasked != 1) {
                            // Unlike the left side, the right swipe is also tested on MOVE, so
                            // scene practice can open during the gesture. Disarming before opening
                            // keeps the later UP from firing it a second time.
                            if (actionMasked != 2) {
                                if (actionMasked == 3) {
                                    shortcuts.rightSwipeArmed = false;
                                }
                                rightResult = 0;
                            } else if (!shortcuts.rightSwipeArmed) {
                                rightResult = 0;
                            } else {
                                float dx = event.getRawX() - shortcuts.rightDownX;
                                float dy = event.getRawY() - shortcuts.rightDownY;
                                if (!(-dx >= shortcuts.dp(96.0F)) || !(Math.abs(dx) > Math.abs(dy) * 1.2F)) {
                                    rightResult = 0;
                                } else {
                                    shortcuts.rightSwipeArmed = false;
                                    shortcuts.openScenePractice();
                                    rightResult = 1;
                                }
                            }
                        } else if (shortcuts.rightSwipeArmed) {
                            shortcuts.rightSwipeArmed = false;
                            float dx = event.getRawX() - shortcuts.rightDownX;
                            float dy = event.getRawY() - shortcuts.rightDownY;
                            if (-dx >= shortcuts.dp(96.0F) && Math.abs(dx) > Math.abs(dy) * 1.2F) {
                                shortcuts.openScenePractice();
                                rightResult = 1;
                            } else {
                                rightResult = 0;
                            }
                        } else {
                            rightResult = 0;
                        }
                    } else {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        View rightTip = shortcuts.rightTip;
                        boolean armed;
                        if ((rightTip != null && rightTip.isShown() ? HomeShortcutController.isTouchInside(rightTip, rawX, rawY) : false)
                                || shortcuts.isInEdgeZone(rawX, rawY, false) && !shortcuts.isOverControls(rawX, rawY)) {
                            armed = true;
                        } else {
                            armed = false;
                        }
                        shortcuts.rightSwipeArmed = armed;
                        if (armed) {
                            shortcuts.rightDownX = event.getRawX();
                            shortcuts.rightDownY = event.getRawY();
                        }
                        rightResult = 0;
                    }
                }
                if ((leftResult == 0 && rightResult == 0 ? 0 : 1) != 0) {
                    consumed = 1;
                } else {
                    consumed = 0;
                }
            } else {
                consumed = 0;
            }
            // The event is always passed to the normal view dispatch as well, so a recognised
            // swipe does not stop the views underneath from receiving it.
            boolean dispatched = super.dispatchTouchEvent(event);
            return consumed == 0 && !dispatched ? false : handled;
        }
        if (event.getActionMasked() == 0) {
            VoxiUtils.showToastAtOffset(this, getString(R.string.home_sign_in_required), toastBottomOffset());
            if (!authInProgress) {
                ensureAccountLogin(null, "home_touch_retry");
            }
        }
        return true;
    }

    @Override
    public final void ensureScanning(String[] permissions) {
        // An empty list means nothing is missing, so the connector's pending query is cleared and
        // no dialog is shown. Calls from other threads post a copy of the array to the main
        // thread.
        if (permissions.length == 0) {
            AutoBleConnector connector = autoConnector;
            if (connector != null) {
                connector.queryPending = false;
            }
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            String[] copy = permissions.clone();
            UiTaskRunnable task = new UiTaskRunnable(this, 8, copy);
            mainHandler.post(task);
            return;
        }
        showBlePermissionDialog(permissions);
    }

    /**
     * Reloads the history from the store and compares it field by field with what is shown. It
     * returns without re-rendering when both lists match in order. Otherwise it replaces the list
     * and re-renders.
     */
    public final void reloadHistoryRecords() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new HomeActionRunnable(this, 5));
            return;
        }
        TranslationRecordController controller = homeContentController;
        if (controller != null && !controller.stopped) {
            ArrayList latest = new ArrayList<>();
            for (TranslationRecord record : controller.store.loadRecords()) {
                latest.add(controller.refreshLabel(record));
            }
            compare: {
                if (controller.loaded) {
                    ArrayList current = controller.records;
                    if (current.size() == latest.size()) {
                        for (int i = 0; i < latest.size(); i++) {
                            TranslationRecord before = (TranslationRecord) current.get(i);
                            TranslationRecord after = (TranslationRecord) latest.get(i);
                            if (before.recordId != after.recordId || before.createdAt != after.createdAt
                                    || before.backgroundColorResId != after.backgroundColorResId
                                    || !Objects.equals(before.sourceLanguageCode, after.sourceLanguageCode)
                                    || !before.sourceText.equals(after.sourceText)
                                    || !before.translatedText.equals(after.translatedText)
                                    || !Objects.equals(before.translatedLanguageCode, after.translatedLanguageCode)
                                    || !Objects.equals(before.languagePair, after.languagePair)
                                    || !Objects.equals(before.imageUrl, after.imageUrl)
                                    || !Objects.equals(before.turnId, after.turnId)) {
                                break compare;
                            }
                        }
                        return;
                    }
                }
            }
            controller.records.clear();
            controller.records.addAll(latest);
            controller.nextId = controller.nextRecordId();
            // The visible count grows to at least 20 but never past the list size; 5 records with
            // a count of 0 give 5, and 50 records with a count of 30 keep 30.
            controller.visibleCount = Math.min(controller.records.size(), Math.max(20, controller.visibleCount));
            controller.loaded = true;
            controller.needsRefresh = true;
            controller.renderRecords();
        }
    }

    /**
     * Returns true when there is nothing to send, or when socket initialisation has not been sent
     * yet; in that case the start command is deferred and pendingBleStart stays set. Otherwise the
     * channel error is checked, the start command is sent, and the flag is cleared whether or not
     * sending succeeds.
     */
    public final boolean requestBleStartIfReady() {
        if (isBleRecording() && pendingBleStart) {
            if (!wsInitSent) {
                return true;
            }
            BleConnection ble = getBleConnection();
            String message = ble.getErrorMessage(ble.getStatusCode());
            if (message != null && !message.trim().isEmpty()) {
                pendingBleStart = false;
                showErrorMessage(message);
                return false;
            }
            boolean sent = getBleConnection().sendCommand(new byte[]{(byte) 'A', 2}, 4);
            pendingBleStart = false;
            return sent;
        }
        return true;
    }

    public final void onScanTimeout() {
        showToast(R.string.audio_output_unavailable);
    }

    /**
     * The two locks are taken one after the other and never nested, so this cannot deadlock
     * against sendOrQueueAudio or the BLE drain paths.
     */
    public final void resetRecordingBuffers() {
        synchronized (audioQueueLock) {
            pendingAudioFrames.clear();
            queuedByteCount = 0;
            wsReadyForAudio = false;
            wsInitSent = false;
            sessionGeneration++;
        }
        synchronized (bleBufferLock) {
            bleAudioBuffer.reset();
        }
    }

    /**
     * Places toasts 24dp above the start panel; a 300 px panel at density 2.5 gives 360. Before
     * layout, when the panel height is 0, a fixed 120dp is used.
     */
    public final int toastBottomOffset() {
        View panel = findViewById(R.id.homeStartPanel);
        if (panel != null && panel.getHeight() > 0) {
            int height = panel.getHeight();
            return dp(24.0F) + height;
        }
        return dp(120.0F);
    }

    @Override
    public final boolean isHostAvailable() {
        return isUsable();
    }

    /**
     * Replaces underscores with hyphens, then snaps values that match the configured codes
     * ignoring case. For example, "en_us" with source "en-US" returns "en-US". Missing, non-string
     * or blank values fall back to the source language.
     */
    public final String normalizeLanguage(LinkedHashMap map) {
        Object value = map.get("language");
        if (!(value instanceof String)) {
            return sourceLanguage;
        }
        String language = ((String) value).trim().replace('_', '-');
        if (language.isEmpty()) {
            return sourceLanguage;
        }
        if (language.equalsIgnoreCase(sourceLanguage)) {
            return sourceLanguage;
        }
        return language.equalsIgnoreCase(targetLanguage) ? targetLanguage : language;
    }

    @Override
    public final TranslationRecordController getContentController() {
        return homeContentController;
    }

    /**
     * Starts region resolution once per activity on a daemon thread, so the thread cannot keep the
     * process alive. The result is handed back through a main-looper handler to HomeCallbacks mode
     * 0.
     */
    public final void startRegionResolve() {
        if (isUsable() && !regionResolveStarted) {
            regionResolveStarted = true;
            boolean useLocation = useLocationForRegion;
            HomeCallbacks callback = new HomeCallbacks(this, 0);
            Context context = getApplicationContext();
            Handler handler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(new ResultTask(useLocation, context, handler, callback), "VoxiGo-RegionResolve");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Refreshes the cached language codes and returns them as [source, target]. A blank target
     * falls back to the source, and missing settings yield two empty strings.
     */
    public final List loadLanguagePrefs() {
        AudioRouteInfo settings = audioRouteInfo;
        if (settings == null) {
            sourceLanguage = "";
            targetLanguage = "";
            return Arrays.asList(new String[]{"", ""});
        }
        LanguageManager manager = (LanguageManager) settings.languageManager;
        sourceLanguage = manager.resolveLanguageCode(manager.loadLanguageSettings().sourceLanguage, "");
        if ((targetLanguage = manager.resolveLanguageCode(manager.loadLanguageSettings().targetLanguage, "")).trim().isEmpty()) {
            targetLanguage = sourceLanguage;
        }
        return Arrays.asList(new String[]{sourceLanguage, targetLanguage});
    }

    /**
     * Runs the action immediately when no login is required. Otherwise it passes the action to
     * ensureAccountLogin to be run after a successful login.
     */
    public final void runWhenLoggedIn(Runnable runnable) {
        if (!requireAccountLogin) {
            runnable.run();
            return;
        }
        ensureAccountLogin(runnable, "home_action_retry");
    }

    @Override
    public final void onTtsPlaybackChanged(boolean playing) {
        SharedState presenter = startPanelPresenter;
        if (playing && presenter != null) {
            AudioSink sink = audioRouter;
            // While speech plays, the volume bars are zeroed, except for Bluetooth HFP input
            // (source 4).
            if (sink != null && sink.isPlaying() && activeSource != 4) {
                HomeVolumeBarsView bars = ((HomeStartPanelView) presenter.pool).volumeBars;
                Arrays.fill(bars.barLevels, 0.0F);
                bars.idleLevel = 0.0F;
                bars.invalidate();
            }
        }
        setInputPaused(playing);
    }

    /**
     * Does nothing while the background voice service runs. Missing BLE permissions produce the
     * requirement dialog, and the method returns while that dialog is showing. Once permissions
     * are in place, the auto-connector is started once and asked to connect.
     */
    public final void checkBlePermissionsAndConnect() {
        if (BleVoiceForegroundService.serviceRunning) {
            return;
        }
        if (!blePermissionsReady) {
            // After the user has declined, the prompt is not shown again while permissions are
            // still missing.
            if (blePermissionPromptSuppressed && !getBleConnection().getMissingPermissions().isEmpty()) {
                return;
            }
            Dialog existing = bleRequirementDialog;
            if (existing != null && existing.isShowing()) {
                return;
            }
            ArrayList missing = getBleConnection().getMissingPermissions();
            if (missing.isEmpty()) {
                blePermissionsReady = true;
            } else {
                String[] permissions = (String[]) missing.toArray(new String[0]);
                if (isUsable() && permissions.length != 0) {
                    Dialog current = bleRequirementDialog;
                    if (current == null || !current.isShowing()) {
                        String[] requested = permissions.clone();
                        View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
                        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
                        TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
                        TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
                        titleView.setText(R.string.permission_bluetooth_title);
                        messageView.setText(R.string.permission_bluetooth_message);
                        primaryButton.setText(R.string.permission_dialog_later);
                        secondaryButton.setText(R.string.permission_dialog_allow);
                        DialogBuilder builder = new DialogBuilder(this);
                        AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
                        params.setView(view);
                        params.setCancelable(false);
                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 0));
                        primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 0));
                        secondaryButton.setOnClickListener(new ClickHandler(this, dialog, requested, 1));
                        dialog.show();
                        Window window = dialog.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(0));
                            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40.0F),
                                    dp(320.0F)), -2);
                        }
                        bleRequirementDialog = dialog;
                    }
                }
                Dialog shown = bleRequirementDialog;
                if (shown != null && shown.isShowing()) {
                    return;
                }
            }
        }
        if (!autoConnectStarted) {
            AutoBleConnector connector = autoConnector;
            if (connector != null) {
                connector.start();
                autoConnectStarted = true;
            }
        }
        AutoBleConnector connector = autoConnector;
        if (connector != null) {
            connector.connectBleIfNeeded();
        }
    }

    public final void sendPcmFrame(byte[] bytes) {
        log: {
            // Logging runs only for sources 2, 3 and 4, and only while the log overlay is visible.
            // Every frame is logged, and a summary with a frame count and a 16-byte preview is
            // added at most once per 200 ms. Breaking out of the labelled block skips only the
            // logging, never the send.
            if (activeSource == 2 || activeSource == 3 || activeSource == 4) {
                LogOverlay logOverlay = LogOverlay.INSTANCE;
                if (logOverlay.visible) {
                    logOverlay.log("", "PCM_TX", null, "bytes=" + bytes.length + " hex=" + bytesToHex(bytes));
                    String summary;
                    synchronized (pcmLogLock) {
                        framesSeen++;
                        long now = SystemClock.uptimeMillis();
                        // Summaries are throttled to one every 200 ms.
                        if (now - lastPcmLogAt < 200L) {
                            break log;
                        }
                        int frames = framesSeen;
                        framesSeen = 0;
                        lastPcmLogAt = now;
                        int n = Math.min(bytes.length, 16);
                        byte[] preview = Arrays.copyOf(bytes, n);
                        summary = "frames=" + frames + " last_bytes=" + bytes.length + " last_hex=" + bytesToHex(preview)
                                + (n < bytes.length ? "..." : "");
                    }
                    logOverlay.log("", "PCM_TX", summary, null);
                }
            }
        }
        socketClient.sendBinary(bytes);
    }

    /**
     * Setup runs in a fixed order. The login requirement and TTS preference are read before the
     * audio sink that needs ttsEnabled is built. The socket callbacks are bound before any
     * recorder can produce audio. The edge tips are added to the content FrameLayout and restored
     * to their saved positions, the top bar actions are bound, and only then is the start panel
     * presenter created and synced.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        authClient = new UserSessionManager(this);

        // When the launching intent asks for account login, touches and actions are blocked until
        // login succeeds.
        requireAccountLogin = getIntent().getBooleanExtra(
                "require_account_login_on_start",
                false);
        audioRouteInfo = new AudioRouteInfo(this);
        ttsEnabled = (ttsPrefs = new TranslationHistoryStore(this)).appContext.getSharedPreferences(
                "home_tts_preferences",
                0
        ).getBoolean("tts_enabled", true);
        loadLanguagePrefs();
        VoxiUtils.setLightStatusBars(getWindow(), true);

        VoxiUtils.applyPaddingFlags(
                findViewById(R.id.rootContainer),
                true,
                true,
                true,
                true
        );

        homeRecorder = new WavRecorder(this, "home");
        opusBuffer = new OpusCaptureSession(this);
        rawBuffer = new CaptureContext(this);
        timerController = new BenefitTimer(
                this,
                socketClient,
                this
        );
        AudioSink sink = new AudioSink(
                this,
                this,
                ttsEnabled
        );
        audioRouter = sink;
        sink.player.listener = new PlayerCallback(4, sink);
        shortcutController = new HomeShortcutController(
                this,
                this,
                new TaggedHolder(
                        this,
                        "word_study_shortcut_position"
                ),
                new TaggedHolder(
                        this,
                        "scene_practice_shortcut_position"
                )
        );
        bindWsCallbacks();
        (pcmRecorder = new PcmRecorder(
                this,
                16000.0,
                1
        )).captureHandle = new HomeCallbacks(
                this,
                17
        );
        pcmRecorder.stateListener = new HomeCallbacks(
                this,
                20
        );
        if (shortcutController != null) {
            if (shortcutController.leftTip == null) {
                Drawable tip = ContextCompat.getDrawable(
                        shortcutController.activity,
                        R.drawable.ic_book_open
                );

                if (tip != null) {
                    shortcutController.leftTip =
                            new EdgeSlidePanel(
                                    shortcutController.activity,
                                    shortcutController.activity.getString(
                                            R.string.title_word_study
                                    ),
                                    tip
                            );

                    shortcutController.leftTip.setEdge(
                            Edge.LEFT
                    );

                    shortcutController.leftTip.setVerticalSlideEnabled(
                            true
                    );

                    shortcutController.leftTip.setDelegate(
                            new PositionPrefsListener(
                                    shortcutController,
                                    1
                            )
                    );

                    shortcutController.leftTip.setPositionChangeListener(
                            new PositionPrefsListener(
                                    shortcutController,
                                    2
                            )
                    );

                    ViewGroup root =
                            (ViewGroup) shortcutController.activity.findViewById(
                                    android.R.id.content
                            );

                    if (root instanceof FrameLayout) {
                        FrameLayout.LayoutParams lp =
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );

                        lp.gravity =
                                Gravity.TOP | Gravity.START;

                        ((FrameLayout) root).addView(
                                shortcutController.leftTip,
                                lp
                        );

                        shortcutController.restoreLeftTipPosition(
                                (FrameLayout) root
                        );
                    }
                }
            }

            if (shortcutController.rightTip == null) {
                Drawable tip = ContextCompat.getDrawable(
                        shortcutController.activity,
                        R.drawable.ic_scene_practice_shortcut
                );

                if (tip != null) {
                    shortcutController.rightTip =
                            new EdgeSlidePanel(
                                    shortcutController.activity,
                                    shortcutController.activity.getString(
                                            R.string.title_scene_practice
                                    ),
                                    tip
                            );

                    shortcutController.rightTip.setEdge(
                            Edge.RIGHT
                    );

                    shortcutController.rightTip.setVerticalSlideEnabled(
                            true
                    );

                    shortcutController.rightTip.setDelegate(
                            new PositionPrefsListener(
                                    shortcutController,
                                    0
                            )
                    );

                    shortcutController.rightTip.setPositionChangeListener(
                            new PositionPrefsListener(
                                    shortcutController,
                                    3
                            )
                    );

                    ViewGroup root =
                            (ViewGroup) shortcutController.activity.findViewById(
                                    android.R.id.content
                            );

                    if (root instanceof FrameLayout) {
                        FrameLayout.LayoutParams lp =
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );

                        lp.gravity =
                                Gravity.TOP | Gravity.END;

                        ((FrameLayout) root).addView(
                                shortcutController.rightTip,
                                lp
                        );

                        shortcutController.restoreRightTipPosition(
                                (FrameLayout) root
                        );
                    }
                }
            }
        }

        HomeTopBarView topBarView =
                (HomeTopBarView) findViewById(R.id.homeTopBar);

        ObjectAdapter topBarSnapshot =
                new ObjectAdapter(
                        this,
                        topBarView,
                        this
                );

        List topBarActions =
                Arrays.asList(new ViewConfigHolder[]{
                        new ViewConfigHolder(
                                getString(R.string.home_action_tts),
                                1,
                                R.drawable.magic_xiaoyi
                        ),
                        new ViewConfigHolder(
                                getString(R.string.home_action_theme),
                                2,
                                R.drawable.ic_tinywan_color
                        ),
                        new ViewConfigHolder(
                                getString(R.string.home_action_settings),
                                3,
                                R.drawable.ic_setting_color
                        )
                });

        String title = getString(
                R.string.home_top_bar_title
        );
        ArrayList actionList = new ArrayList<>(topBarActions);
        ActivityHolder actionHandler = new ActivityHolder(topBarSnapshot);
        topBarView.titleView.setText(title);
        View titleContainer = topBarView.titleContainer;
        titleContainer.setOnTouchListener(null);
        titleContainer.setOnLongClickListener(null);
        titleContainer.setOnClickListener(new app.ui.listeners.ClickHandler(0, actionHandler));
        List actions = Collections.unmodifiableList(actionList);
        int index = 0;
        while (true) {
            // Buttons beyond the three configured actions are hidden and have their listeners
            // removed.
            View[] buttons = topBarView.actionButtons;
            if (index >= buttons.length) {
                break;
            }
            View button = buttons[index];
            if (index < actions.size()) {
                ViewConfigHolder action = (ViewConfigHolder) actions.get(index);
                button.setVisibility(0);
                if (button instanceof AppCompatImageButton) {
                    ((AppCompatImageButton) button).setImageResource(action.iconRes);
                }
                button.setContentDescription(action.label);
                // The Bluetooth action reacts to a long press only.
                if (action.mode == 2) {
                    button.setOnClickListener(null);
                    button.setOnLongClickListener(new HomeTopBarLongClickListener(actionHandler, action));
                } else {
                    button.setOnLongClickListener(null);
                    button.setOnClickListener(new DispatchClickListener(actionHandler, 3, action));
                }
            } else {
                button.setVisibility(8);
                button.setOnClickListener(null);
                button.setOnLongClickListener(null);
            }
            index++;
        }

        updateTtsButton();
        updateBatteryView();

        HomeStartPanelView startPanelView =
                (HomeStartPanelView) findViewById(R.id.homeStartPanel);

        if (startPanelView == null) {
            startPanelPresenter = null;
        } else {
            // The presenter keeps this activity as its host, the panel view as its pool, and its
            // own AudioRouteInfo for language lookups read in syncSessionState.
            SharedState presenter = new SharedState();
            presenter.items = this;
            presenter.pool = startPanelView;
            presenter.lookup = this;
            presenter.extras = new AudioRouteInfo(this);
            startPanelPresenter = presenter;
            syncSessionState();
        }
        autoConnector = new AutoBleConnector(this, getBleConnection(), this);
        BackInvokedCallback backPressCallback = new BackInvokedCallback(this);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        // On API 34 and later, an OnBackInvokedCallback is registered in addition to the
        // dispatcher callback. The UiTaskRunnable stored in backCallbackCleanup is run in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= 34) {
            BackInvokedCallback callback = new BackInvokedCallback(this);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            backCallbackCleanup = new UiTaskRunnable(this, 10, callback);
        }
    }

    /**
     * Dismisses every dialog and cancels posted runnables before stopping recording. Then it
     * detaches this activity from the singleton socket and releases recorders, executors and the
     * shortcut tips. This prevents shared objects from keeping references to a destroyed activity.
     */
    @Override
    public final void onDestroy() {
        if (recordPermissionDialog != null) { recordPermissionDialog.dismiss(); recordPermissionDialog = null; }
        if (blePermissionDialog != null) { blePermissionDialog.dismiss(); blePermissionDialog = null; }
        if (bleRequirementDialog != null) { bleRequirementDialog.dismiss(); bleRequirementDialog = null; }
        if (locationPermissionDialog != null) { locationPermissionDialog.dismiss(); locationPermissionDialog = null; }
        VoxiUtils.removePermissionOverlay(this);
        if (privacyDialog != null) { privacyDialog.dismiss(); privacyDialog = null; }
        if (auxiliaryDialog != null) { auxiliaryDialog.dismiss(); auxiliaryDialog = null; }
        mainHandler.removeCallbacks(serviceSyncRunnable);
        servicePollScheduled = false;
        mainHandler.removeCallbacks(servicePollRunnable);
        mainHandler.removeCallbacks(navStopRunnable);
        sceneNavigationActive = false;
        if (deviceIdConsentDialog != null) { deviceIdConsentDialog.dismiss(); deviceIdConsentDialog = null; }
        // Stopping records through the normal path sends any due BLE stop command and saves
        // capture files before the executors are shut down below.
        stopHomeRecording(true);
        bleRecordingStarted = false;
        socketClient.logListener = null;
        socketClient.connectListener = null;
        socketClient.sessionListener = null;
        socketClient.readyListener = null;
        socketClient.messageListener = null;
        socketClient.statusListener = null;
        socketClient.binaryListener = null;
        socketClient.errorListener = null;
        socketClient.audioListener = null;
        socketClient.eventListener = null;
        socketClient.transcriptListener = null;
        if (timerController != null) {
            timerController.hideHint(false);
            timerController.handler.removeCallbacks(timerController.tickTask);
        }
        if (audioRouter != null) audioRouter.release();
        if (pcmRecorder != null) {
            pcmRecorder.release();
            pcmRecorder = null;
        }
        if (homeContentController != null) {
            homeContentController.stopped = true;
            homeContentController.inFlight.clear();
            homeContentController.executor.shutdownNow();
            homeContentController = null;
        }
        OpusDecoder encoder = activeEncoder;
        activeEncoder = null;
        if (encoder != null) {
            encoder.releaseCodec();
        }
        OpusRecorder recorder = opusRecorder;
        if (recorder != null) {
            synchronized (recorder) {
                recorder.stop();
                recorder.encodeExecutor.shutdown();
                recorder.callbackExecutor.shutdown();
            }
            opusRecorder = null;
        }
        if (homeRecorder != null) {
            homeRecorder.disabled = true;
            homeRecorder.reset();
            homeRecorder.executor.shutdown();
            homeRecorder = null;
        }
        if (opusBuffer != null) {
            opusBuffer.cancelled = true;
            opusBuffer.reset();
            opusBuffer.executor.shutdown();
            opusBuffer = null;
        }
        if (rawBuffer != null) {
            rawBuffer.cancelled = true;
            rawBuffer.reset();
            rawBuffer.executor.shutdown();
            rawBuffer = null;
        }
        // shutdownNow interrupts the audio thread and discards queued audio tasks.
        audioExecutor.shutdownNow();
        HomeShortcutController shortcuts = shortcutController;
        if (shortcuts != null) {
            View leftView = shortcuts.leftTip;
            if (leftView != null) {
                leftView.removeCallbacks(shortcuts.leftIdleRunnable);
            }
            View leftTipView = shortcuts.leftTip;
            if (leftTipView != null) {
                leftTipView.removeCallbacks(shortcuts.leftCollapseRunnable);
            }
            View rightView = shortcuts.rightTip;
            if (rightView != null) {
                rightView.removeCallbacks(shortcuts.rightIdleRunnable);
            }
            View rightTipView = shortcuts.rightTip;
            if (rightTipView != null) {
                rightTipView.removeCallbacks(shortcuts.rightCollapseRunnable);
            }
            View leftTip = shortcuts.leftTip;
            if (leftTip != null) {
                if (leftTip != null) {
                    leftTip.removeCallbacks(shortcuts.leftCollapseRunnable);
                }
                if (shortcuts.leftTip.getParent() instanceof ViewGroup) {
                    ((ViewGroup) shortcuts.leftTip.getParent()).removeView(shortcuts.leftTip);
                }
                shortcuts.leftTip = null;
            }
            View rightTip = shortcuts.rightTip;
            if (rightTip != null) {
                if (rightTip != null) {
                    rightTip.removeCallbacks(shortcuts.rightCollapseRunnable);
                }
                View currentRight = shortcuts.rightTip;
                if (currentRight != null) {
                    currentRight.removeCallbacks(shortcuts.rightIdleRunnable);
                }
                if (shortcuts.rightTip.getParent() instanceof ViewGroup) {
                    ((ViewGroup) shortcuts.rightTip.getParent()).removeView(shortcuts.rightTip);
                }
                shortcuts.rightTip = null;
            }
        }
        UiTaskRunnable pendingTask = backCallbackCleanup;
        backCallbackCleanup = null;
        if (pendingTask != null) pendingTask.run();
        super.onDestroy();
    }

    /**
     * When the background voice service is running, this activity adds itself as a secondary BLE
     * listener and schedules a sync after 500 ms plus a service poll. In that case it does not
     * take over the socket. Otherwise it asks the service to stop if idle, rebinds the socket
     * callbacks and becomes the primary BLE listener.
     */
    @Override
    public final void onStart() {
        super.onStart();
        activityStarted = true;
        logBleCommand("LIFECYCLE", "onStart active=true listener_before_bind=" + describeBleListener() + " " + buildDebugState());
        LogOverlay logOverlay = LogOverlay.INSTANCE;
        logOverlay.mainHandler.post(new LogOverlayAttachTask(logOverlay, this, 1));
        getBleConnection().checkGattState();

        if (BleVoiceForegroundService.serviceRunning) {
            getBleConnection().addListener(bleListener);
            Handler handler = this.mainHandler;
            HomeActionRunnable syncRunnable = serviceSyncRunnable;
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, 500L);
            if (!servicePollScheduled) {
                servicePollScheduled = true;
                this.mainHandler.post(servicePollRunnable);
            }
            syncSessionState();
            reloadHistoryRecords();
            logBleCommand("LIFECYCLE", "background_voice_service_active=true listener_registered=supplemental");
        } else {
            BleVoiceForegroundService.stopVoiceIfIdle(this);
            bindWsCallbacks();
            getBleConnection().listener = bleListener;
        }
        updateBatteryView();
        if (autoConnector != null) {
            logBleCommand("LIFECYCLE", "listener_bound=" + describeBleListener());
        }
        startPending = true;
        homeUiInitialized = false;
        // If the window already has focus, no focus change will arrive to trigger
        // resumeHomeScreen, so it is called here.
        if (hasWindowFocus()) {
            resumeHomeScreen();
        }
        // The automatic login retry runs only once per activity; later retries come from touches
        // or actions.
        if (requireAccountLogin && !autoRetryDone) {
            autoRetryDone = true;
            ensureAccountLogin(null, "home_auto_retry");
        }
    }

    /**
     * There are three exit paths. A pending navigation stop is completed. An active BLE session is
     * handed to the foreground service together with its timer values. A connected but idle device
     * gets a keep-alive service. BLE listener cleanup then depends on which path was taken.
     */
    @Override
    public final void onStop() {
        boolean sceneNavigation = sceneNavigationActive;
        if (sceneNavigation) {
            sceneNavigationActive = false;
            mainHandler.removeCallbacks(navStopRunnable);
        }
        logBleCommand("LIFECYCLE", "onStop active=false listener_before_unbind=" + describeBleListener() + " sceneNavigationStop=" + sceneNavigation + " " + buildDebugState());
        if (sceneNavigation) {
            stopAfterNavigation("on_stop_scene_navigation");
        }
        boolean handOffToService = !sceneNavigation && isBleRecording();
        boolean serviceRequested;

        // 应用隐藏：先起前台服务，再停首页采集，避免麦克风输入划分出现空窗。
        if (handOffToService) {
            BenefitTimer bt = timerController;
            long startedAt = bt != null ? bt.startTime : 0L;
            long resumedAt = bt != null ? bt.lastPausedAt : 0L;
            long accumulated;
            if (bt != null) {
                accumulated = Math.max(0L, bt.accumulatedMs + bt.pendingMs);
            } else {
                accumulated = 0L;
            }
            // The timer's start, last pause and accumulated milliseconds are passed along so the
            // service can continue the elapsed time.
            serviceRequested = BleVoiceForegroundService.startVoiceService(this, true, true, startedAt, resumedAt, accumulated);
            logBleCommand("LIFECYCLE", "foreground_service_start_requested=" + serviceRequested + " " + buildDebugState());
            if (serviceRequested) {
                // The hand-off tears down local capture like stopHomeRecording, but without ending
                // or disconnecting the socket turn and without sending a BLE stop command. The
                // timer is stopped without notification.
                if (isBleRecording()) {
                    logBleCommand("TRANSFER", "handoff BLE recognition to foreground service before " + buildDebugState());
                    awaitExecutor();
                    flushPendingPcm();
                    homeRecordingActive = false;
                    activeSource = 1;
                    setInputPaused(false);
                    selectPreferredOutputDevice();
                    pendingBleStart = false;
                    pendingBleChannelStart = null;
                    suppressFinalFrame = false;
                    BenefitTimer timer = timerController;
                    if (timer != null) timer.stopSession(false);
                    resetRecordingBuffers();
                    releaseContentView();
                    AudioSink sink = audioRouter;
                    if (sink != null) sink.stopPlayback(true);
                    WavRecorder wav = homeRecorder;
                    if (wav != null) wav.stopAndSave();
                    flushOpusBuffer();
                    flushRawBuffer();
                    OpusDecoder encoder = activeEncoder;
                    activeEncoder = null;
                    if (encoder != null) encoder.releaseCodec();
                    SharedState presenter = startPanelPresenter;
                    if (presenter != null) {
                        HomeVolumeBarsView bars = ((HomeStartPanelView) presenter.pool).volumeBars;
                        Arrays.fill(bars.barLevels, 0.16F);
                        bars.idleLevel = 0.16F;
                        bars.invalidate();
                    }
                    syncSessionState();
                    logBleCommand("TRANSFER", "handoff BLE recognition to foreground service after " + buildDebugState());
                }
            } else {
                // If the service did not start, home recording is left running.
                logBleCommand("LIFECYCLE", "foreground_service_start_failed keep_home_recording_active=true");
            }
        } else {
            serviceRequested = false;
        }

        mainHandler.removeCallbacks(serviceSyncRunnable);
        servicePollScheduled = false;
        mainHandler.removeCallbacks(servicePollRunnable);
        activityStarted = false;
        LogOverlay logOverlay = LogOverlay.INSTANCE;
        logOverlay.mainHandler.post(new LogOverlayAttachTask(logOverlay, this, 0));
        AutoBleConnector connector = autoConnector;
        if (connector != null && autoConnectStarted) {
            connector.stop();
            autoConnectStarted = false;
        }
        BleConnection ble = getBleConnection();
        // A keep-alive service is requested only when nothing else is happening and the device is
        // still connected.
        if (!sceneNavigation && !handOffToService && ble.isConnected()) {
            serviceRequested = BleVoiceForegroundService.startVoiceService(this, false, false, 0L, 0L, 0L);
            logBleCommand("LIFECYCLE", "foreground_service_keepalive_requested=" + serviceRequested + " " + buildDebugState());
        }

        if (handOffToService && serviceRequested) {
            logBleCommand("LIFECYCLE", "waiting_for_background_voice_service_takeover");
        } else if (sceneNavigation) {
            ble.removeListener(bleListener);
            if (ble.listener == bleListener) {
                ble.listener = null;
                logBleCommand("LIFECYCLE", "listener_unbound_scene_navigation");
            }
        } else if (BleVoiceForegroundService.serviceRunning) {
            // 前台服务已在运行：只取消首页 BLE 回调。
            ble.removeListener(bleListener);
        } else if (ble.listener == bleListener) {
            ble.listener = null;
            logBleCommand("LIFECYCLE", "listener_unbound");
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            resumeHomeScreen();
        }
    }

    /**
     * Returns early when the state does not change. When pausing phone-microphone capture, queued
     * frames are discarded so audio captured before the pause is not sent after it.
     */
    public final void setInputPaused(boolean paused) {
        if (inputPaused == paused) {
            return;
        }
        inputPaused = paused;
        if (paused && activeSource == 2) {
            synchronized (audioQueueLock) {
                pendingAudioFrames.clear();
                queuedByteCount = 0;
            }
        }
    }

    /**
     * Points every socket callback back at this activity. It is called from onCreate, from onStart
     * when no background service is running, and before a BLE start.
     */
    public final void bindWsCallbacks() {
        socketClient.logListener = new HomeCallbacks(this, 6);
        socketClient.connectListener = new BackgroundTaskHandler(0);
        socketClient.sessionListener = new HomeCallbacks(this, 8);
        socketClient.readyListener = new HomeCallbacks(this, 9);
        socketClient.messageListener = new HomeCallbacks(this, 10);
        socketClient.statusListener = new HomeCallbacks(this, 11);
        socketClient.binaryListener = new HomeCallbacks(this, 12);
        socketClient.errorListener = new HomeCallbacks(this, 13);
        socketClient.audioListener = new HomeCallbacks(this, 14);
        socketClient.eventListener = new HomeCallbacks(this, 15);
        socketClient.transcriptListener = new HomeCallbacks(this, 7);
    }

    /**
     * If the activity is unusable, or the permission flow has already finished, it clears the
     * connector's pending query instead of prompting.
     */
    public final void showBlePermissionDialog(String[] permissions) {
        if (!isUsable()) {
            AutoBleConnector connector = autoConnector;
            if (connector != null) {
                connector.queryPending = false;
            }
            return;
        }
        if (permissionFlowDone) {
            AutoBleConnector connector = autoConnector;
            if (connector != null) {
                connector.queryPending = false;
            }
            return;
        }
        pendingPermissions = permissions.clone();
        Dialog existing = this.blePermissionDialog;
        if (existing != null && existing.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
        TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
        titleView.setText(R.string.ble_permission_request_title);
        messageView.setText(R.string.ble_permission_request_message);
        primaryButton.setText(R.string.permission_dialog_cancel);
        secondaryButton.setText(R.string.permission_dialog_request);
        DialogBuilder builder = new DialogBuilder(this);
        AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
        params.setView(view);
        params.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 3));
        primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 5));
        secondaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 6));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40.0F), dp(320.0F)), -2);
        }
        this.blePermissionDialog = dialog;
    }

    @Override
    public final void requestNudge(String name) {
        VoxiUtils.showToastAtOffset(this, getString(R.string.ble_device_connected_toast, name), toastBottomOffset());
    }

    public final void showToast(int resId) {
        VoxiUtils.showResourceToast(this, resId, toastBottomOffset(), 0);
    }

    public final void showErrorMessage(CharSequence message) {
        VoxiUtils.showToastAtOffset(this, message, toastBottomOffset());
    }

    @Override
    public final boolean isScanning() {
        return requireAccountLogin;
    }

    public final void showNotice(int resId) {
        VoxiUtils.showResourceToast(this, resId, toastBottomOffset(), 0);
    }

    @Override
    public final boolean isConnected() {
        return authInProgress;
    }

    /**
     * Privacy consent comes first. Once the device-id choice has been stored, either way, login
     * proceeds. Otherwise the consent dialog is shown, unless it is already showing.
     */
    public final void showDeviceIdConsentIfNeeded() {
        if (!isUsable()) {
            return;
        }
        if (!getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0)
                .getBoolean("privacy_accepted_v1", false)) {
            showPrivacyDialog();
            return;
        }
        if (getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0).contains("device_id_allowed_v1")) {
            ensureAccountLogin(null, "home_auto_retry");
            return;
        }
        Dialog existing = deviceIdConsentDialog;
        if (existing != null && existing.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
        TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
        titleView.setText(R.string.device_id_consent_title);
        messageView.setText(R.string.device_id_consent_message);
        primaryButton.setText(R.string.device_id_consent_decline);
        secondaryButton.setText(R.string.device_id_consent_accept);
        DialogBuilder builder = new DialogBuilder(this);
        AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
        params.setView(view);
        params.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 1));
        primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 1));
        secondaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 2));
        dialog.show();
        applyDialogWindowStyle(dialog);
        deviceIdConsentDialog = dialog;
    }

    public final void showPrivacyDialog() {
        if (!isUsable()) {
            return;
        }
        Dialog existing = privacyDialog;
        if (existing != null && existing.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
        TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
        titleView.setText(R.string.privacy_title);
        String message = getString(R.string.privacy_message);
        CharSequence text = message;
        String linkText = getString(R.string.privacy_policy_link);
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. LinkMovementMethod is what delivers taps to the
        // clickable span, and highlight colour 0 stops the tapped text from being tinted.
        int start = message.indexOf(linkText);
        // Makes the policy link inside the message clickable.
        if (start >= 0) {
            int end = linkText.length() + start;
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new LinkClickableSpan(this, 0), start, end, 33);
            text = spannable;
        }
        messageView.setText(text);
        messageView.setHighlightColor(0);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        primaryButton.setText(R.string.privacy_disagree);
        secondaryButton.setText(R.string.privacy_agree);
        DialogBuilder builder = new DialogBuilder(this);
        AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
        params.setView(view);
        params.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 6));
        primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 11));
        secondaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 12));
        dialog.show();
        applyDialogWindowStyle(dialog);
        privacyDialog = dialog;
    }

    /**
     * Does nothing unless login is required and the activity is usable. The steps run in order:
     * privacy consent, device-id consent, account verification when logged out, region resolution
     * for new accounts, a network check, and finally the device login request. Each missing step
     * shows its prompt and returns; the flow resumes on a later call.
     */
    public final void ensureAccountLogin(Runnable action, String triggerSource) {
        if (requireAccountLogin && isUsable()) {
            if (action != null) {
                this.pendingAuthAction = action;
            }
            if (!getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0)
                    .getBoolean("privacy_accepted_v1", false)) {
                showPrivacyDialog();
            } else {
                if (getApplicationContext().getSharedPreferences("voxigo_startup_consent", 0)
                        .contains("device_id_allowed_v1")) {
                    if (authInProgress) {
                        return;
                    }
                    AccountManager accounts = AccountManager.instance;
                    if (accounts.isLoggedOut()) {
                        if (requireAccountLogin && !accountVerificationLaunched && isUsable()) {
                            accountVerificationLaunched = true;
                            try {
                                ActivityResultLauncher launcher = accountVerificationLauncher;
                                Intent intent = new Intent(this, AccountVerificationActivity.class);
                                intent.putExtra("extra_require_login", true);
                                launcher.launch(intent);
                                overridePendingTransition(0, 0);
                            } catch (ActivityNotFoundException e) {
                                accountVerificationLaunched = false;
                                showToast(R.string.home_sign_in_failed);
                            }
                        }
                        return;
                    }
                    accounts.loadAccount();
                    UserProfile profile = accounts.profile;
                    boolean hasStoredAccount = UserSessionManager.hasUserId(profile);
                    String noUserId = null;
                    // Without a stored account the region has to be resolved before registering.
                    if (!hasStoredAccount && !regionResolved) {
                        if (!regionResolveStarted) {
                            // Without any location permission, a prompt is shown once. After the
                            // prompt has been handled, the region is resolved without location.
                            // When a location permission is already held, the region is resolved
                            // using location.
                            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                                if (!locationPromptHandled) {
                                    if (isUsable()) {
                                        Dialog existing = locationPermissionDialog;
                                        if (existing == null || !existing.isShowing()) {
                                            View view = LayoutInflater.from(this).inflate(R.layout.view_home_prompt_dialog, null, false);
                                            TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
                                            TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
                                            TextView primaryButton = (TextView) view.findViewById(R.id.dialog_positive);
                                            TextView secondaryButton = (TextView) view.findViewById(R.id.dialog_negative);
                                            titleView.setText(R.string.permission_location_title);
                                            messageView.setText(R.string.permission_location_message);
                                            primaryButton.setText(R.string.permission_dialog_later);
                                            secondaryButton.setText(R.string.permission_dialog_allow);
                                            DialogBuilder builder = new DialogBuilder(this);
                                            AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
                                            params.setView(view);
                                            params.setCancelable(false);
                                            androidx.appcompat.app.AlertDialog dialog = builder.create();
                                            dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 2));
                                            primaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 3));
                                            secondaryButton.setOnClickListener(new DialogButtonListener(this, dialog, 4));
                                            dialog.show();
                                            Window window = dialog.getWindow();
                                            if (window != null) {
                                                window.setBackgroundDrawable(new ColorDrawable(0));
                                                window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels
                                                        - dp(40.0F), dp(320.0F)), -2);
                                            }
                                            locationPermissionDialog = dialog;
                                        }
                                    }
                                } else {
                                    startRegionResolve();
                                }
                            } else {
                                locationPromptHandled = true;
                                useLocationForRegion = true;
                                startRegionResolve();
                            }
                        }
                        return;
                    }
                    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                    if (connectivityManager != null) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            // Login is attempted only when the active network has the INTERNET
                            // capability; otherwise an offline failure is reported through
                            // reportAuthFailure.
                            if (networkCapabilities != null && networkCapabilities.hasCapability(12)) {
                                UserSessionManager client = this.authClient;
                                if (client == null) {
                                    reportAuthFailure(triggerSource, null, profile, new IllegalStateException(getString(R.string.home_sign_in_failed)));
                                    return;
                                }
                                authInProgress = true;
                                // Only new accounts use the resolved nation. If it is blank, the
                                // nation falls back to the profile's country code.
                                String requestedNation = hasStoredAccount ? null : resolvedNation;
                                TaggedHolder callback = new TaggedHolder(this, triggerSource, profile, 3);
                                String nation = UserSessionManager.stringValue(requestedNation);
                                if (nation.isEmpty()) {
                                    nation = UserSessionManager.resolveCountryCode(profile);
                                }
                                boolean stored = UserSessionManager.hasUserId(profile);
                                SheetStateListener registerAttempt = new SheetStateListener(stored, nation, profile, 1);
                                SheetStateListener loginAttempt = new SheetStateListener(stored, nation, profile, 2);
                                if (stored) {
                                    ApiClient.INSTANCE.loginDevice(nation, new AuthSuccessCallback(client, loginAttempt, callback),
                                            new AuthFailureCallback(callback, loginAttempt));
                                } else {
                                    UserSessionManager.stringValue(profile != null ? (String) profile.userId : noUserId);
                                    ApiClient.INSTANCE.loginDevice(nation, new AuthSuccessCallback(client, nation, loginAttempt, callback),
                                            new AuthFailureCallback(nation, callback, registerAttempt));
                                }
                                return;
                            }
                        }
                    }
                    reportAuthFailure(triggerSource, null, profile, new IllegalStateException(getString(R.string.home_sign_in_offline)));
                    return;
                }
                showDeviceIdConsentIfNeeded();
            }
            return;
        }
    }

    /**
     * Each packet is cloned under the session lock and only while the session is recording, so
     * callers may reuse their buffers.
     */
    public final void appendOpusFrame(byte[] bs) {
        OpusCaptureSession capture = opusBuffer;
        if (capture == null) {
            return;
        }
        if (!capture.cancelled && bs != null && bs.length != 0) {
            Object lock = capture.lock;
            synchronized (lock) {
                if (capture.recording) {
                    capture.packets.add(bs.clone());
                }
            }
        }
    }

    /**
     * Quota is checked first without a toast. When quota is exhausted, the device is ready and no
     * refresh has been attempted yet, the quota is queried and the start is abandoned for now. A
     * call with quotaRefreshed true shows the exhausted toast instead. Afterwards it rebinds
     * socket and BLE callbacks, checks permissions and the device channel, and starts source 5.
     */
    public final void startBleRecording(boolean notifyDevice, boolean quotaRefreshed) {
        if (homeRecordingActive) {
            logBleCommand("START_SKIP", "home recording already active");
            return;
        }
        if (!checkDurationLimit(false)) {
            BleConnection ble = getBleConnection();
            if (!quotaRefreshed && ble.isArmedStateReady()) {
                BleConnection connection = getBleConnection();
                boolean connected = connection.isConnected();
                String mac = "";
                if (connected) {
                    String address = connection.macAddress;
                    if (address != null) {
                        mac = address.trim();
                    }
                }
                logBleCommand("START_REFRESH_QUOTA", "refresh benefit quota before BLE start, mac=" + mac);
                ApiClient.INSTANCE.queryBenefitQuota(mac, new HomeSuccessCallback(this, notifyDevice), new HomeCallbacks(this, 16));
                return;
            }
            checkDurationLimit(true);
            return;
        }
        BleConnection ble = getBleConnection();
        bindWsCallbacks();
        BleListener currentListener = ble.listener;
        BleCallbackHolder listener = this.bleListener;
        if (currentListener != listener) {
            ble.listener = listener;
            logBleCommand("START_BIND", "rebound BLE listener before BLE start");
        }
        ArrayList missing = ble.getMissingPermissions();
        // Missing permissions show a purpose overlay and then the system request. notifyDevice is
        // saved in pendingBlePermissionStart.
        if (!missing.isEmpty()) {
            logBleCommand("START_BLOCKED", "missing BLE permissions=" + missing);
            pendingBlePermissionStart = notifyDevice;
            VoxiUtils.showPermissionPurposeOverlay(this, R.drawable.ic_purpose_bluetooth, R.string.purpose_bluetooth_title, R.string.purpose_bluetooth_detail);
            blePermissionLauncher.launch((String[]) missing.toArray(new String[0]));
            return;
        }
        int channel = ble.getStatusCode();
        String message = ble.getErrorMessage(channel);
        if (message != null && !message.trim().isEmpty()) {
            logBleCommand("START_BLOCKED", "recordingChannelUnavailableMessage=" + message.trim());
            // Codes 5 and 6 on a connected device are treated as a busy channel: the start is
            // remembered in pendingBleChannelStart and a notice is shown.
            if (ble.isConnected() && (channel == 5 || channel == 6)) {
                pendingBleChannelStart = notifyDevice;
                showNotice(R.string.home_ble_channel_busy);
                return;
            }
            pendingBleChannelStart = null;
            if (channel == 4) {
                VoxiUtils.showToastAtOffset(this, message, toastBottomOffset());
            } else {
                showErrorMessage(message);
            }
            return;
        }
        pendingBleChannelStart = null;
        logBleCommand("START", "calling startRecorder input=BLE shouldNotifyDevice=" + notifyDevice);
        startRecorder(5, notifyDevice);
    }

    @Override
    public final void removeDevice(String name) {
        String text = getString(R.string.ble_device_disconnected_notice, name);
        VoxiUtils.showToastAtOffset(this, text, toastBottomOffset());
    }

    // Sources: 2 phone microphone, 3 Opus recorder, 4 Bluetooth HFP, 5 the BLE device.
    public final void startRecorder(int source, boolean notifyDevice) {
        if (source == 5) {
            StringBuilder builder = new StringBuilder("enter shouldNotifyBleDevice=").append(notifyDevice)
                    .append(" remainingDuration=");
            // For BLE, the remaining quota is logged. It is read from
            // benefit_quota_list.total_remaining_seconds, then benefit_info.remaining_duration,
            // then userinfo.benefit_info.remaining_duration; "unknown" is logged if none is found.
            LinkedHashMap benefit = VoxiUtils.getCachedUserMap();
            Long remaining = VoxiUtils.toLong(VoxiUtils.getNestedValue(VoxiUtils.getNestedValue(benefit, "benefit_quota_list"), "total_remaining_seconds"));
            if (remaining == null) {
                Object info = VoxiUtils.getNestedValue(benefit, "benefit_info");
                remaining = VoxiUtils.toLong(VoxiUtils.getNestedValue(info == null ? VoxiUtils.getNestedValue(VoxiUtils.getNestedValue(benefit, "userinfo"), "benefit_info") : info,
                        "remaining_duration"));
            }
            logBleCommand("START_RECORDER", builder.append(remaining != null ? String.valueOf(remaining) : "unknown").toString());
        }
        if (source != 5) {
            pendingBleChannelStart = null;
        }
        if (homeRecordingActive) {
            if (source == 5) {
                logBleCommand("START_RECORDER_SKIP", "home recording already active");
            }
            showNotice(R.string.home_recording_already_active);
            return;
        }
        if ((source != 2 && source != 3 && source != 4 && source != 5 ? 0 : 1) != 0 && !checkDurationLimit(true)) {
            if (source == 5) {
                logBleCommand("START_RECORDER_BLOCKED", "duration limit denied");
            }
            return;
        }
        // Sources 2 and 4 share the PcmRecorder, with audio mode 2 for HFP and 1 for the phone
        // microphone. Source 3 creates its OpusRecorder lazily. Source 5 needs no local recorder,
        // because its audio arrives from the device.
        if (source != 2 && source != 4) {
            if (source == 3) {
                if (this.opusRecorder == null) {
                    OpusRecorder created = new OpusRecorder(this);
                    this.opusRecorder = created;
                    created.audioMode = 1;
                    PcmRecorder input = created.pcmRecorder;
                    if (input != null) {
                        input.audioMode = 1;
                    }
                    this.opusRecorder.frameListener = new HomeCallbacks(this, 0);
                    this.opusRecorder.errorListener = new HomeCallbacks(this, 0);
                }
                OpusRecorder recorder = this.opusRecorder;
                if (recorder == null) {
                    showToast(R.string.home_recorder_unavailable);
                    return;
                }
                recorder.audioMode = 1;
                PcmRecorder input = recorder.pcmRecorder;
                if (input != null) {
                    input.audioMode = 1;
                }
            }
        } else {
            if (this.pcmRecorder == null) {
                (this.pcmRecorder = new PcmRecorder(this, 16000.0, 1)).captureHandle = new HomeCallbacks(this, 17);
                this.pcmRecorder.stateListener = new HomeCallbacks(this, 20);
            }
            PcmRecorder recorder = this.pcmRecorder;
            if (recorder == null) {
                showToast(R.string.home_recorder_unavailable);
                return;
            }
            recorder.audioMode = source == 4 ? 2 : 1;
        }
        // Buffers, pause state, the previous codec and the WAV file are reset before any capture
        // starts, so nothing from an earlier session leaks into this one.
        resetRecordingBuffers();
        setInputPaused(false);
        synchronized (bleBufferLock) {
            bleAudioBuffer.reset();
        }
        OpusDecoder previousEncoder = activeEncoder;
        activeEncoder = null;
        if (previousEncoder != null) {
            previousEncoder.releaseCodec();
        }
        WavRecorder wav = homeRecorder;
        if (wav != null) {
            wav.start(source == 5 ? "blemanager" : source == 3 ? "opusrecorder" : "pcmrecorder");
        }
        OpusCaptureSession capture = opusBuffer;
        // For BLE, both capture sessions are opened at 16000 Hz mono under their locks.
        // appendOpusFrame and appendRawAudio only store data while these sessions are open.
        if (capture != null && source == 5 && !capture.cancelled) {
            Object lock = capture.lock;
            synchronized (lock) {
                capture.packets.clear();
                capture.recording = true;
                capture.sessionStart = System.currentTimeMillis();
                capture.codec = OpusCaptureSession.sanitizeTag("blemanager");
                capture.sampleRate = Math.max(1, 16000);
                capture.channels = Math.max(1, 1);
            }
        }
        CaptureContext raw = rawBuffer;
        if (raw != null && source == 5 && !raw.cancelled) {
            Object lock = raw.lock;
            synchronized (lock) {
                raw.data.reset();
                raw.capturing = true;
                raw.startedAt = System.currentTimeMillis();
                raw.frameCount = 0;
                raw.source = OpusCaptureSession.sanitizeTag("blemanager");
            }
        }
        SharedState presenter = startPanelPresenter;
        if (presenter != null) {
            HomeVolumeBarsView bars = ((HomeStartPanelView) presenter.pool).volumeBars;
            Arrays.fill(bars.barLevels, 0.16F);
            bars.idleLevel = 0.16F;
            bars.invalidate();
        }
        boolean started;
        decided: {
            if (source != 2 && source != 4) {
                running: {
                    // Opening an Opus session has three steps: the session, the encoder, and a new
                    // PcmRecorder wired back to the recorder. A failure in any step calls fail and
                    // counts as not started. If the PcmRecorder does not start, the encoder and
                    // the input are released. A recorder that is already running counts as
                    // started.
                    if (source == 3) {
                        OpusRecorder recorder = this.opusRecorder;
                        failed: {
                            if (recorder != null) {
                                synchronized (recorder) {
                                    if (recorder.recording) {
                                        break running;
                                    }
                                    int sessionId;
                                    try {
                                        sessionId = recorder.openSession();
                                    } catch (IllegalStateException e) {
                                        recorder.fail(e);
                                        break failed;
                                    }
                                    OpusEncoder encoder;
                                    opened: {
                                        Exception error;
                                        try {
                                            encoder = new OpusEncoder(sessionId, recorder.sampleRate, recorder.channelCount, recorder.bitRate);
                                            encoder.start();
                                            break opened;
                                        } catch (IOException e) {
                                            error = e;
                                        } catch (IllegalArgumentException e) {
                                            error = e;
                                        }
                                        recorder.fail(error);
                                        break failed;
                                    }
                                    PcmRecorder input = new PcmRecorder(recorder.context, recorder.sampleRate, recorder.channelCount);
                                    input.audioMode = recorder.audioMode;
                                    input.captureHandle = new OpusRecorderCallback(recorder);
                                    input.errorSink = new OpusRecorderCallback(recorder);
                                    input.stateListener = new OpusRecorderCallback(recorder);
                                    recorder.recording = true;
                                    recorder.encoder = encoder;
                                    recorder.pcmRecorder = input;
                                    if (input.start()) {
                                        break running;
                                    }
                                    recorder.recording = false;
                                    recorder.pcmRecorder = null;
                                    recorder.encoder = null;
                                    input.release();
                                    encoder.release();
                                }
                            }
                        }
                        started = false;
                        break decided;
                    }
                }
                // Any source other than 2, 3 and 4, including 5, counts as started here.
                started = true;
            } else {
                started = this.pcmRecorder.start();
            }
        }
        if (started) {
            homeRecordingActive = true;
            activeSource = source;
            bleRecordingStarted = source == 5;
            boolean countsQuota = source == 2 || source == 3 || source == 4 || source == 5;
            selectPreferredOutputDevice();
            pendingBleStart = source == 5 && notifyDevice;
            suppressFinalFrame = false;
            BenefitTimer timer = timerController;
            if (timer != null) {
                // The timer starts from the current elapsedRealtime with nothing accumulated, and
                // its sessionId is incremented. running is true only for the four recording
                // sources.
                timer.lastPausedAt = timer.startTime = SystemClock.elapsedRealtime();
                timer.running = countsQuota;
                timer.sessionId += 1L;
                timer.accumulatedMs = 0L;
                timer.pendingMs = 0L;
                timer.hideHint(false);
                timer.handler.removeCallbacks(timer.tickTask);
                timer.activity.syncSessionState();
                timer.scheduleTick();
            }
            loadLanguagePrefs();
            // The socket connects for every started session. For BLE with notifyDevice, the device
            // start command follows; if it cannot be sent, the whole start is rolled back.
            socketClient.autoReconnect = true;
            socketClient.connectWithDefaultUrl();
            if (source == 5 && notifyDevice && !requestBleStartIfReady()) {
                logBleCommand("START_RECORDER_FAIL", "requestBleStartIfReady returned false");
                if (homeRecorder != null) {
                    homeRecorder.reset();
                }
                if (opusBuffer != null) {
                    opusBuffer.reset();
                }
                if (rawBuffer != null) {
                    rawBuffer.reset();
                }
                homeRecordingActive = false;
                activeSource = 1;
                selectPreferredOutputDevice();
                pendingBleStart = false;
                BenefitTimer failedTimer = timerController;
                if (failedTimer != null) {
                    failedTimer.stopSession(false);
                }
                resetRecordingBuffers();
                releaseContentView();
                TranslationSocketClient client = socketClient;
                client.endTurn();
                client.disconnect();
                AudioSink sink = audioRouter;
                if (sink != null) {
                    sink.stopPlayback(true);
                }
                pendingBleChannelStart = null;
                if (presenter != null) {
                    HomeVolumeBarsView bars = ((HomeStartPanelView) presenter.pool).volumeBars;
                    Arrays.fill(bars.barLevels, 0.16F);
                    bars.idleLevel = 0.16F;
                    bars.invalidate();
                }
                syncSessionState();
                return;
            }
        } else {
            if (source == 5) {
                logBleCommand("START_RECORDER_FAIL", "recorder start returned false");
            }
            if (homeRecorder != null) {
                homeRecorder.reset();
            }
            if (opusBuffer != null) {
                opusBuffer.reset();
            }
            if (rawBuffer != null) {
                rawBuffer.reset();
            }
        }
        if (source == 5) {
            logBleCommand("START_RECORDER_RESULT", "started=" + started + " homeRecordingActive=" + homeRecordingActive + " pendingBleStart=" + pendingBleStart);
        }
        // The panel is synced on every path that reaches this point, followed by a started notice
        // or an unavailable toast.
        syncSessionState();
        if (started) {
            showNotice(R.string.home_recording_started);
        } else {
            showToast(R.string.home_recorder_unavailable);
        }
    }
}
