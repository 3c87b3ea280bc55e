/*
 * Runs one deferred HomeActivity action chosen by mode, using a single int. Modes 0 and 1 pass it
 * to onTopBarAction, and mode 2 treats 201 as a recording toggle and 202 as opening the
 * recognition language settings. Any other mode flushes queued audio frames to the socket, but
 * only while the session generation that scheduled it is still current.
 */
package app.home.listeners;

import app.network.ApiClient;

import android.content.Intent;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

import ble.BleConnection;

import java.util.ArrayList;

/**
 * Runnable that performs a HomeActivity action selected by {@code mode}.
 */
public final class HomeActionRunnable2 implements Runnable {
    /**
     * value is a top-bar action code in modes 0 and 1, a command code in mode 2, and a session
     * generation in every other mode.
     */
    public final int value;
    public final HomeActivity activity;
    public final int mode;

    public HomeActionRunnable2(HomeActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int value = this.value;
        HomeActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int defaultSourceCode = HomeActivity.DEFAULT_SOURCE_CODE;
                activity.onTopBarAction(value);
                return;
            }
            case 1: {
                int defaultSourceCode = HomeActivity.DEFAULT_SOURCE_CODE;
                activity.onTopBarAction(value);
                return;
            }
            case 2:
                // Values other than 201 and 202 do nothing; 202 stops any home recording first,
                // then launches the settings screen with no transition animation.
                if (value != 201) {
                    if (value != 202)
                        return;
                    if (activity.homeRecordingActive)
                        activity.stopHomeRecording(true);
                    activity.activityResultLauncher
                            .launch(new Intent(activity, RecognitionLanguageSettingsActivity.class));
                    activity.overridePendingTransition(0, 0);
                } else if (BleVoiceForegroundService.voiceSessionActive && !activity.homeRecordingActive) {
                    String detail = "requested=" + BleVoiceForegroundService.stopVoiceRecording(activity) +
                            " " + activity.buildDebugState();
                    HomeActivity.logBleCommand("CMD_STOP_BACKGROUND", detail);
                    activity.syncSessionState();
                    activity.showToast(R.string.ble_recording_stopped);
                } else if (activity.homeRecordingActive) {
                    if (activity.activeSource == 5)
                        activity.stopHomeRecording(true);
                    else
                        activity.stopHomeRecording(true);
                    activity.showToast(R.string.ble_recording_stopped);
                } else if (!activity.homeRecordingActive) {
                    if (activity.getBleConnection().isDeviceReady())
                        activity.startBleRecording(Boolean.TRUE, false);
                    else if (activity.hasBluetoothScoInput()) {
                        activity.pendingBleChannelStart = null;
                        if (!activity.homeRecordingActive) {
                            if (!activity.hasBluetoothScoInput()) {
                                activity.showToast(R.string.bluetooth_voice_unavailable);
                            } else if (activity.checkDurationLimit(true)) {
                                activity.requestRecordPermissionAndStart(4);
                            }
                        }
                    } else {
                        ApiClient apiClient = ApiClient.INSTANCE;
                        BleConnection bleConnection = activity.getBleConnection();
                        // The MAC sent is the trimmed address of a connected device, or an empty
                        // string when none is connected or it has no address.
                        String macToUse = "";
                        if (bleConnection.isConnected()) {
                            String mac = bleConnection.macAddress;
                            if (mac != null) {
                                macToUse = mac.trim();
                            }
                        }
                        apiClient.queryBenefitQuota(
                                macToUse,
                                new HomeCallbacks(activity, 18),
                                new HomeCallbacks(activity, 19));
                    }
                }
                return;
            default:
                // A stale generation, a stopped recording or a closed socket leaves the queue
                // untouched; otherwise the socket is marked ready for audio.
                if (value == activity.sessionGeneration && activity.homeRecordingActive
                        && activity.socketClient.open) {
                    activity.wsReadyForAudio = true;
                    ArrayList<byte[]> chunks;
                    // The frames are copied and the queue and its byte count cleared under
                    // audioQueueLock, then sent outside the lock in queued order. Nothing is sent
                    // until the init message has gone out or while the queue is empty.
                    synchronized (activity.audioQueueLock) {
                        if (!activity.wsReadyForAudio || !activity.wsInitSent
                                || !activity.socketClient.open || activity.pendingAudioFrames.isEmpty()) {
                            return;
                        }
                        chunks = new ArrayList<>(activity.pendingAudioFrames);
                        activity.pendingAudioFrames.clear();
                        activity.queuedByteCount = 0;
                    }
                    for (byte[] chunk : chunks) {
                        activity.sendPcmFrame(chunk);
                    }
                }
                return;
        }
    }
}
