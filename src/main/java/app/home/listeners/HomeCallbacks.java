/*
 * Receives the results and events that HomeActivity subscribes to: permission and activity
 * results, quota refresh outcomes, session events, streamed text and audio from the translation
 * socket, and raw audio packets. Most handlers first check activity flags such as
 * homeRecordingActive, ttsEnabled or bleRecordingStarted. They then forward to the activity, its
 * audio router or its socket client. onActivityResult and onError(Exception) branch on caseId; the
 * other handlers behave the same for every instance. Some handlers post their follow-up work as
 * runnables through mainHandler or runOnUiThread instead of running it directly.
 */
package app.home.listeners;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.audio.AudioRouteInfo;

import app.bluetooth.BenefitTimer;
import app.logview.LogOverlay;
import app.network.AccountManager;
import app.network.BinaryListener;
import app.network.DoneNotifier;
import app.network.ErrorCallback;
import app.network.ErrorCallback2;
import app.network.AudioCallbackForwarder;
import app.network.ErrorCallback3;
import app.network.EventListener;
import app.network.MapConsumer;
import app.network.MapListener;
import app.network.PacketListener;
import app.network.PairCallback;
import app.network.ResultListener;
import app.network.StatusListener;
import app.network.StatusListener2;
import app.network.SuccessCallback;
import app.network.ResultTask;
import app.network.TranslationSocketClient;
import app.network.UserSessionManager;
import app.network.VoxiUtils;

import android.content.Intent;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Callback adapter for HomeActivity; {@code caseId} selects the behaviour of the methods that
 * are shared between several uses.
 */
public final class HomeCallbacks implements
        ActivityResultCallback,
        PairCallback,
        ResultListener,
        ErrorCallback,
        DoneNotifier,
        MapListener,
        StatusListener,
        EventListener,
        StatusListener2,
        BinaryListener,
        MapConsumer,
        ErrorCallback2,
        PacketListener,
        SuccessCallback,
        ErrorCallback3,
        AudioCallbackForwarder {
    /**
     * Picks the branch in onActivityResult (1 to 4 and default) and in onError(Exception) (16 and
     * default).
     */
    public final int caseId;
    public final HomeActivity activity;

    public HomeCallbacks(HomeActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object s) {
        switch (caseId) {
            case 1: {
                HomeActivity activity = this.activity;
                // Case 1: microphone permission result, delivered as a Boolean.
                boolean granted = (Boolean) s;
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                VoxiUtils.removePermissionOverlay(activity);
                int source = activity.pendingRecordSource;
                // The pending source is read and reset to 0 first, so each result uses it once,
                // whether granted or not.
                activity.pendingRecordSource = 0;
                if (!granted) {
                    activity.syncSessionState();
                    activity.showToast(R.string.permission_denied_microphone);
                    return;
                }
                // Sources 0 and 1 only get the permission; any other source, for example 2, starts
                // the recorder with that source.
                if (source == 0 || source == 1) {
                    return;
                }
                activity.startRecorder(source, false);
                return;
            }
            case 2: {
                HomeActivity activity = this.activity;
                Map permissions = (Map) s;
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                VoxiUtils.removePermissionOverlay(activity);
                boolean coarseGranted = false;
                // Case 2: location result. Any granted entry is enough, so fine denied and coarse
                // granted gives true; an empty map gives false.
                Iterator iterator = permissions.values().iterator();
                while (iterator.hasNext()) {
                    Boolean value = (Boolean) iterator.next();
                    if (value != null && value) {
                        coarseGranted = true;
                        break;
                    }
                }
                activity.locationPromptHandled = true;
                activity.useLocationForRegion = coarseGranted;
                activity.startRegionResolve();
                return;
            }
            case 3: {
                HomeActivity activity = this.activity;
                Map permissions = (Map) s;
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                VoxiUtils.removePermissionOverlay(activity);
                Iterator iterator = permissions.values().iterator();
                // Case 3: BLE permissions need every entry granted. A null or false entry makes
                // the result false, and an empty map counts as granted.
                boolean allGranted = true;
                while (iterator.hasNext()) {
                    Boolean value = (Boolean) iterator.next();
                    if (value == null || !value) {
                        allGranted = false;
                        break;
                    }
                }
                boolean promptWasBlocked = activity.bleDeviceListPromptBlocked;
                activity.bleDeviceListPromptBlocked = false;
                if (promptWasBlocked) {
                    activity.blePermissionPromptSuppressed = true;
                }
                activity.pendingPermissions = null;
                activity.permissionFlowDone = !allGranted;
                // The waiting start request is taken and cleared before any early return, so a
                // denial drops it.
                Boolean startAuto = activity.pendingBlePermissionStart;
                activity.pendingBlePermissionStart = null;
                // A grant connects only if the auto-connector was waiting for this query; either
                // way its pending flag ends cleared.
                if (activity.autoConnector != null) {
                    if (!allGranted) {
                        activity.autoConnector.queryPending = false;
                    } else if (activity.autoConnector.queryPending) {
                        activity.autoConnector.queryPending = false;
                        activity.autoConnector.connectBleIfNeeded();
                    }
                }
                // When the device-list prompt had been blocked, the check runs again now with the
                // prompt marked suppressed.
                if (promptWasBlocked) {
                    activity.checkBlePermissionsAndConnect();
                }
                if (!allGranted) {
                    activity.showToast(R.string.permission_denied_bluetooth);
                    return;
                }
                // null means no BLE recording was waiting for the permissions.
                if (startAuto != null) {
                    activity.startBleRecording(startAuto, false);
                }
                return;
            }
            case 4: {
                HomeActivity activity = this.activity;
                ActivityResult result = (ActivityResult) s;
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                // -1 is Activity.RESULT_OK
                if (result.getResultCode() == -1) {
                    Intent data = result.getData();
                    // Case 4: the session state is reloaded only when the returned intent reports
                    // settings_updated as true.
                    if (data != null && data.getBooleanExtra("settings_updated", false)) {
                        activity.syncSessionState();
                    }
                }
                return;
            }
            default: {
                HomeActivity activity = this.activity;
                ActivityResult result = (ActivityResult) s;
                // Default: account verification result. The launched flag is cleared for every
                // result code; only RESULT_OK clears the logout flag and continues with
                // onAuthSucceeded.
                activity.accountVerificationLaunched = false;
                if (result.getResultCode() == -1) {
                    AccountManager.instance.clearLogoutFlag();
                    activity.onAuthSucceeded();
                }
                return;
            }
        }
    }

    @Override
    public void onDone() {
        HomeActivity activity = this.activity;
        // Posts HomeActionRunnable kind 8 to the main handler instead of running it on the calling
        // thread.
        activity.mainHandler.post(new HomeActionRunnable(activity, 8));
    }

    @Override
    public void onError(Exception error) {
        switch (caseId) {
            case 16: {
                HomeActivity activity = this.activity;
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                // Case 16: failed quota refresh. It is ignored once the activity is unusable or
                // recording has already started.
                if (!activity.isUsable() || activity.homeRecordingActive) {
                    return;
                }
                HomeActivity.logBleCommand("START_REFRESH_QUOTA_FAIL", "error=" + HomeActivity.truncateForLog(error.getMessage()));
                String message = error.getMessage();
                // A null or blank message falls back to checkDurationLimit(true). Otherwise the
                // trimmed message is shown as a toast, so " Quota exceeded " shows as "Quota
                // exceeded".
                if (message == null || message.trim().isEmpty()) {
                    activity.checkDurationLimit(true);
                    return;
                } else {
                    VoxiUtils.showToastAtOffset(activity, message.trim(), activity.toastBottomOffset());
                    return;
                }
            }
            default: {
                HomeActivity activity = this.activity;
                final int kSrcDefaultA = HomeActivity.DEFAULT_SOURCE_CODE;
                if (!activity.isUsable() || activity.homeRecordingActive) {
                    return;
                }
                String message = error.getMessage();
                // A null or blank message falls back to the audio_output_unavailable string.
                String text = message == null || message.trim().isEmpty()
                        ? activity.getString(R.string.audio_output_unavailable)
                        : message.trim();
                VoxiUtils.showToastAtOffset(activity, text, activity.toastBottomOffset());
            }
        }
    }

    @Override
    public void onError(RuntimeException error) {
        HomeActivity activity = this.activity;
        final int kSrcDefaultB = HomeActivity.DEFAULT_SOURCE_CODE;
        // runOnUiThread runs the runnable at once when called on the UI thread and queues it
        // otherwise, so it may run before or after recording is stopped on the next line.
        activity.runOnUiThread(new HomeActionRunnable(activity, 9));
        activity.stopHomeRecording(true);
    }

    @Override
    public void onEvent(LinkedHashMap map) {
        HomeActivity activity = this.activity;
        // The audio router sees every session event, even when home recording is off.
        if (activity.audioRouter != null) {
            activity.audioRouter.onSessionEvent(map);
        }
        if (!activity.homeRecordingActive) {
            return;
        }
        TranslationSocketClient client = activity.socketClient;
        List preferences = activity.loadLanguagePrefs();
        AudioRouteInfo route = activity.audioRouteInfo;
        String mode;
        // Mode is "double" when the current selection of the route info has first set to true, and
        // "single" otherwise; missing route info gives "single".
        if (route != null && route.currentSelection().first) {
            mode = "double";
        } else {
            mode = "single";
        }
        boolean ttsOn = activity.ttsEnabled;
        // The language request runs on the socket client's scheduler, not on the calling thread.
        client.scheduler.execute(new ResultTask(client, preferences, mode, ttsOn));
        // Each event bumps sessionGeneration, and the new value goes with the runnable posted 200
        // ms later, so that runnable carries the generation of the event that posted it.
        int generation = ++activity.sessionGeneration;
        activity.mainHandler.postDelayed(new HomeActionRunnable2(activity, generation, 3), 200L);
        // Charges the elapsed seconds to the benefit timer when one exists.
        if (activity.timerController != null) {
            BenefitTimer timer = activity.timerController;
            timer.chargeBenefit(timer.elapsedSeconds(), false);
        }
    }

    @Override
    public void onData(LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        String turnId = HomeActivity.extractTurnId(payload);
        // The router receives the turn only with an active recording, TTS on and a turn id in the
        // payload.
        if (!activity.homeRecordingActive || !activity.ttsEnabled || turnId == null) {
            return;
        }
        if (activity.audioRouter != null) {
            activity.audioRouter.onTurnText(turnId);
        }
    }

    @Override
    public void onMessage(String tag, String message) {
        HomeActivity activity = this.activity;
        // Socket messages are logged only after BLE recording has started, under a "WS_" prefix,
        // so tag "open" gives "WS_open".
        if (!activity.bleRecordingStarted) {
            return;
        }
        LogOverlay.INSTANCE.logBle("WS_".concat(tag), message);
    }

    @Override
    public void onPacket(byte[] bytes) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        // The same packet first drives the volume level, then goes to audio handling.
        activity.updateVolumeLevel(bytes);
        activity.onAudioData(bytes);
    }

    @Override
    public void onEvent(String eventType, LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        HomeActivity.truncateForLog(eventType);
    }

    @Override
    public void onStatus(String statusType, LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        HomeActivity.truncateForLog(statusType);
        if (!activity.homeRecordingActive) {
            return;
        }
        String textKey;
        // Trims the status text, so "  hello " is passed on as "hello". Null or blank text ends
        // here, as does a payload without a turn id.
        if (statusType == null) {
            textKey = null;
        } else {
            String trimmed = statusType.trim();
            textKey = trimmed.isEmpty() ? null : trimmed;
        }
        String turnId = HomeActivity.extractTurnId(payload);
        if (textKey == null || turnId == null) {
            return;
        }
        if (activity.audioRouter != null) {
            activity.audioRouter.onTextChunk(turnId, textKey);
        }
    }

    @Override
    public void onStatus(String statusType, boolean isFinal, LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        HomeActivity.truncateForLog(statusType);
        if (!activity.homeRecordingActive) {
            return;
        }
        String shown;
        // Final text: blank text releases the content view instead of adding a history entry, and
        // non-blank text is posted with mode 0.
        if (isFinal) {
            shown = null;
            if (statusType != null) {
                String trimmed = statusType.trim();
                shown = trimmed.isEmpty() ? null : trimmed;
            }
            if (shown == null) {
                activity.releaseContentView();
                return;
            }
            String lang = activity.normalizeLanguage(payload);
            // The other language is the source language when the payload's language equals the
            // target ignoring case ("EN" against target "en"), and the target language otherwise.
            String other = lang.equalsIgnoreCase(activity.targetLanguage)
                    ? activity.sourceLanguage : activity.targetLanguage;
            String turnIdF = HomeActivity.extractTurnId(payload);
            activity.runOnUiThread(new HistoryUpdateRunnable(activity, shown, turnIdF, lang, other, 0));
        } else {
            // Partial text is posted with mode 1 even when blank, in which case the text passed is
            // null.
            String trimmed = statusType == null ? null : statusType.trim();
            shown = (trimmed == null || trimmed.isEmpty()) ? null : trimmed;
            String lang = activity.normalizeLanguage(payload);
            String other = lang.equalsIgnoreCase(activity.targetLanguage)
                    ? activity.sourceLanguage : activity.targetLanguage;
            String turnIdP = HomeActivity.extractTurnId(payload);
            activity.runOnUiThread(new HistoryUpdateRunnable(activity, shown, turnIdP, lang, other, 1));
        }
    }

    @Override
    public void onResult(String resultType, LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        String toString = Objects.toString(payload);
        // Expects a non-null resultType. A result containing "init is required" clears
        // wsReadyForAudio while holding audioQueueLock.
        if (resultType.contains("init is required")) {
            synchronized (activity.audioQueueLock) {
                activity.wsReadyForAudio = false;
            }
        }
    }

    @Override
    public void onBinary(byte[] bytes, LinkedHashMap payload) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        // Audio chunks reach the router only during recording with TTS on and a turn id in the
        // payload.
        if (!activity.homeRecordingActive || !activity.ttsEnabled) {
            return;
        }
        String turnId = HomeActivity.extractTurnId(payload);
        if (turnId == null) {
            return;
        }
        if (activity.audioRouter != null) {
            activity.audioRouter.onAudioChunk(turnId, bytes);
        }
    }

    @Override
    public void onException(Exception error) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        // Resets recording buffers, reactivates the router and releases the content view.
        // bleRecordingStarted is cleared only when BLE recording is no longer running.
        activity.resetRecordingBuffers();
        if (activity.audioRouter != null) {
            activity.audioRouter.setActive(true);
        }
        activity.releaseContentView();
        if (!activity.isBleRecording()) {
            activity.bleRecordingStarted = false;
        }
    }

    @Override
    public void onSuccess(Object result) {
        HomeActivity activity = this.activity;
        final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
        if (!activity.isUsable() || activity.homeRecordingActive) {
            return;
        }
        // The quota is stored even if the checks below then stop the start.
        UserSessionManager.persistBenefitQuota(result);
        if (!activity.checkDurationLimit(true)) {
            return;
        }
        // The VIP flag is read from the "data" child. When that child is missing, it is read from
        // the result itself if that is a JSONObject or Map.
        Object payload = HomeActivity.childObject(result, "data");
        if (payload == null && (result instanceof JSONObject || result instanceof Map)) {
            payload = result;
        }
        Boolean vip = HomeActivity.parseVipFlag(payload);
        boolean vipEnabled;
        if (vip != null) {
            vipEnabled = vip;
        } else {
            // Without a direct flag, the quota list is looked up under "benefit_quota_list" and
            // then "benefitQuotaList"; only a true flag there enables VIP.
            Object quotaList = HomeActivity.childObject(payload, "benefit_quota_list");
            if (quotaList == null) {
                quotaList = HomeActivity.childObject(payload, "benefitQuotaList");
            }
            vipEnabled = false;
            Boolean quotaVip = HomeActivity.parseVipFlag(quotaList);
            if (quotaVip != null && quotaVip) {
                vipEnabled = true;
            }
        }
        if (!vipEnabled) {
            activity.showToast(R.string.microphone_membership_required);
            return;
        }
        // Clears any pending BLE channel start, checks the recording state and duration limit
        // again, then requests the microphone with source 2.
        activity.pendingBleChannelStart = null;
        if (activity.homeRecordingActive || !activity.checkDurationLimit(true)) {
            return;
        }
        activity.requestRecordPermissionAndStart(2);
    }
}
