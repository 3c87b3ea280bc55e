/*
 * Bundles a numeric kind with three untyped slots (owner, payload, extra) and, when run, casts the
 * slots to whatever types that kind expects before performing one deferred step. The steps include
 * delivering audio or listener results, reacting to a BLE connection change, writing or placing a
 * log overlay, and writing volume-scaled PCM to an AudioTrack. Others decode base64 audio, clear
 * login state, append an event block to a cache file, load emoji metadata, stop a sentence-test
 * session, or finish a profile login. Whoever builds the runnable must pair each kind with objects
 * of the right types, because a mismatch only shows up as a ClassCastException inside run. Any
 * kind without its own case, 18 included, runs the profile-login branch.
 */
package app.home.listeners;

import app.fenmetro.task.BluetoothEventListener;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import app.bluetooth.AudioSink;
import app.bluetooth.AutoBleConnector;

import app.network.BinaryListener;
import app.network.CaptureException;
import app.network.CosUploadTask;
import app.network.ErrorListener2;
import app.network.EventListener;
import app.network.MainThreadHelper;
import app.network.PacketListener;
import app.network.PairCallback;
import app.network.PcmRecorder;
import app.network.ResultListener;
import app.network.StatusListener2;
import app.network.TranslationSocketClient;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;


import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import app.logview.LogOverlay;
import ble.ConnectionState;

import auth.login.AuthResultListener;
import auth.login.CompletionListener;
import auth.login.XLoginManager;

import constants.CacheFileName;
import events.CacheFileLoader;

import app.holder.ActivityHolder;
import history.TranslationHistoryStore;

import holders.PersonalHolder;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import com.dalvetro.VoxiGo.R;

/**
 * Runnable that performs one of several deferred callbacks, selected by {@code kind}.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Untyped slots whose meaning is fixed by the case that reads them; run casts each one per
     * kind, so swapping payload and extra for a kind breaks that case.
     */
    public final Object payload;
    public final Object extra;
    public final Object owner;
    public final int kind;

    /**
     * Takes payload as a String; the Object-typed constructor at the end takes the same slots with
     * kind last, for kinds whose payload is not text.
     */
    public DispatchRunnable(int kind, Object owner, Object extra, String payload) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void run() {
        File logFile;
        // Each case returns on its own, so no kind falls through into the next.
        switch (this.kind) {
            case 0: {
                // Kind 0: owner is a HomeActivity, and the payload and extra strings reach its
                // audio router only when one exists.
                AudioSink audioSink = ((HomeActivity) this.owner).audioRouter;
                if (audioSink != null) {
                    audioSink.deliver((String) this.payload, (String) this.extra);
                }
                return;
            }
            case 1: {
                // Kind 1: a BLE connection change for the holder's activity; nothing at all
                // happens unless the activity reports itself usable.
                BleCallbackHolder holder = (BleCallbackHolder) this.owner;
                ConnectionState state = (ConnectionState) this.payload;
                BluetoothDevice device = (BluetoothDevice) this.extra;
                HomeActivity activity = holder.activity;
                int defaultSourceCode = HomeActivity.DEFAULT_SOURCE_CODE;
                if (activity.isUsable()) {
                    // While the foreground voice service has an active session, the auto connector
                    // is not told of the change, and the recording logic below runs only if the
                    // activity itself is BLE recording.
                    boolean backgroundSession = BleVoiceForegroundService.voiceSessionActive;
                    holder.activity.updateBatteryView();
                    if (!backgroundSession) {
                        AutoBleConnector connector = holder.activity.autoConnector;
                        if (connector != null) {
                            connector.onConnectionStateChanged(state, device);
                        }
                    }
                    if (!backgroundSession || holder.activity.isBleRecording()) {
                        // A start deferred until the device became ready is taken once on READY,
                        // and only when home recording is not already running; clearing
                        // pendingBleChannelStart before starting means a second READY cannot start
                        // it again.
                        if (state == ConnectionState.READY && holder.activity.getBleConnection().isDeviceReady()) {
                            Boolean pendingStart = holder.activity.pendingBleChannelStart;
                            if (pendingStart != null && !holder.activity.homeRecordingActive) {
                                holder.activity.pendingBleChannelStart = null;
                                holder.activity.startBleRecording(pendingStart, false);
                                return;
                            }
                        } else if (state == ConnectionState.DISCONNECTED) {
                            // A disconnect discards any deferred start so it cannot fire on a
                            // later reconnect.
                            holder.activity.pendingBleChannelStart = null;
                        }
                        // Losing the device while BLE recording shows a recognition error and
                        // stops the home recording.
                        if (state == ConnectionState.DISCONNECTED && holder.activity.isBleRecording()) {
                            holder.activity.showToast(R.string.recognition_error);
                            holder.activity.stopHomeRecording(true);
                        }
                    }
                }
                return;
            }
            case 2:
                ((LogOverlay) this.owner).getClass();
                // Kind 2: appends one line (payload) to the log file (extra).
                logFile = (File) this.extra;
                String line = (String) this.payload;
                LogOverlay.appendLines(logFile, Collections.singletonList(line));
                return;
            case 3:
                // Kind 3: places the overlay card inside the parent view (payload) with a 16 dp
                // margin on every side; it returns early if the card view does not exist yet.
                View cardView = ((LogOverlay) this.owner).getCardView();
                if (cardView == null) {
                    return;
                }
                float dp = LogOverlay.dp((AppCompatActivity) this.extra, 16);
                LogOverlay logOverlay = (LogOverlay) this.owner;
                // maxX and maxY are the furthest positions that still keep the right and bottom
                // margin, floored at the margin so an oversized card sits at the left or top
                // margin. Example with 16 dp as 48 px: parent 1080 wide, card 600 gives maxX 432
                // and a centred x of 240.
                float maxX = Math.max(dp, ((ViewGroup) this.payload).getWidth() - cardView.getWidth() - dp);
                float maxY = Math.max(dp,
                        ((ViewGroup) this.payload).getHeight() - cardView.getHeight() - dp);
                // Once a drag has ended, the saved cardX and cardY are restored through moveCard
                // instead of re-centring the card.
                if (logOverlay.dragEnded) {
                    logOverlay.moveCard(logOverlay.cardX, logOverlay.cardY);
                    return;
                }
                // Otherwise the card is centred, clamped between the margin and maxX or maxY, and
                // the resulting position is saved as cardX and cardY.
                cardView.setX(Math.max(dp,
                        Math.min(maxX, Math.max(dp,
                                (((ViewGroup) this.payload).getWidth() - cardView.getWidth()) / 2.0f))));
                cardView.setY(
                        Math.max(dp,
                                Math.min(maxY, Math.max(dp, (((ViewGroup) this.payload)
                                        .getHeight() - cardView.getHeight()) / 2.0f))));
                logOverlay.cardX = cardView.getX();
                logOverlay.cardY = cardView.getY();
                return;
            case 4:
                // Kind 4: truncates the log file (payload) by opening it without append, then
                // writes the line list (extra); a failed truncate is ignored and the append still
                // runs.
                logFile = (File) this.payload;
                ((LogOverlay) this.owner).getClass();
                try {
                    new FileOutputStream(logFile, false)
                            .close();
                } catch (IOException ignored) {
                }
                LogOverlay.appendLines(logFile, (ArrayList) this.extra);
                return;
            case 5:
                // Kind 5: hands a PCM chunk (extra) to the packet listener (payload).
                double sampleRateHz = ((PcmRecorder) this.owner).sampleRateHz;
                byte[] pcm = (byte[]) this.extra;
                PacketListener onPcm = (PacketListener) this.payload;
                onPcm.onPacket(pcm);
                return;
            case 6:
                // Kind 6: plays a 16-bit PCM chunk (payload) on the owner's AudioTrack and
                // schedules onComplete (extra) for the time the chunk should finish playing.
                TtsAudioPlayer owner = (TtsAudioPlayer) this.owner;
                byte[] data = (byte[]) this.payload;
                Runnable onComplete = (Runnable) this.extra;
                float volume = TtsAudioPlayer.sanitizeVolume(owner.volume);
                // Scaling is skipped when the sanitized volume is within 0.001 of 1 or there is no
                // whole sample; otherwise the array is cloned first so the caller's buffer is not
                // altered.
                if (!(Math.abs(volume - 1.0f) < 0.001f) && data.length >= 2) {
                    data = data.clone();
                    for (int offset = 0; offset + 1 < data.length; offset += 2) {
                        // Samples are little-endian signed 16-bit. Example: bytes 0x00, 0x40 give
                        // 16384; at volume 2.5 this becomes 40960, which is clamped to 32767 and
                        // stored as 0xFF, 0x7F. A trailing odd byte is left unchanged.
                        int sample = (short) (((data[offset] & 255)) | (data[offset + 1] << 8));
                        int scaled = Math.round(sample * volume);
                        if (scaled > 32767) {
                            scaled = 32767;
                        } else if (scaled < -32768) {
                            scaled = -32768;
                        }
                        data[offset] = (byte) (scaled & 255);
                        data[offset + 1] = (byte) ((scaled >> 8) & 255);
                    }
                }
                byte[] samples = data;
                // A started track is resumed; otherwise start() is asked to set one up. When
                // neither yields a usable track, onComplete goes to postWhenReady instead of being
                // dropped.
                boolean ready = owner.started && owner.track != null
                        ? owner.resumeTrack(owner.track)
                        : owner.start();
                if (!ready) {
                    owner.postWhenReady(onComplete);
                    return;
                }
                AudioTrack track = owner.track;
                if (track == null) {
                    owner.postWhenReady(onComplete);
                    return;
                }
                int writeOffset = 0;
                int writeStalls = 0;
                // write uses mode 0 (blocking) and may take only part of the buffer, so the loop
                // advances writeOffset by the amount accepted, and the track is resumed again on
                // every pass.
                while (writeOffset < samples.length) {
                    if (!owner.resumeTrack(track)) {
                        owner.postWhenReady(onComplete);
                        return;
                    }
                    int written;
                    try {
                        written = track.write(samples, writeOffset, samples.length - writeOffset, 0);
                    } catch (RuntimeException e) {
                        owner.reportError(
                                new CaptureException(-3, "Failed to enqueue PCM data.", e));
                        owner.release();
                        owner.postWhenReady(onComplete);
                        return;
                    }
                    // A negative count is an AudioTrack error code: the error is reported, the
                    // player released, and onComplete still handed to postWhenReady.
                    if (written < 0) {
                        owner.reportError(new CaptureException(
                                -3,
                                "AudioTrack write failed with code: " + written));
                        owner.release();
                        owner.postWhenReady(onComplete);
                        return;
                    }
                    // A zero write counts as a stall; three stalls in a row (with two 12 ms sleeps
                    // between them) abandon the chunk, and any progress resets the count.
                    if (written == 0) {
                        writeStalls++;
                        if (writeStalls >= 3) {
                            owner.reportError(new CaptureException(
                                    -3, "AudioTrack write returned 0 repeatedly."));
                            owner.release();
                            owner.postWhenReady(onComplete);
                            return;
                        }
                        SystemClock.sleep(12L);
                    } else {
                        writeOffset += written;
                        writeStalls = 0;
                    }
                }
                // Duration is bytes divided by rate × channels × 2 bytes × clamped speed,
                // defaulting to 16000 Hz and one channel. Example: 32000 bytes at 16000 Hz mono
                // with speed 1 gives 1000 ms.
                int channelCount = owner.channelCount > 0 ? owner.channelCount : 1;
                double bytesPerSecond = (owner.sampleRate > 0.0 ? owner.sampleRate : 16000.0)
                        * channelCount * 2.0 * TtsAudioPlayer.clampSpeed(owner.speed);
                long playbackDurationMs = bytesPerSecond <= 0.0 ? 0L
                        : Math.max(0L,
                                Math.round((samples.length * 1000.0d) / bytesPerSecond));
                long durationMs = Math.max(playbackDurationMs, 0L);
                long uptimeMillis = SystemClock.uptimeMillis();
                // Chunks are timed back to back: each one ends durationMs after the later of now
                // and the previous chunk's end, and that end is stored as nextAllowedUptime.
                // Example: previous end 5000, now 4200, duration 1000 gives 6000.
                long completionTime = Math.max(uptimeMillis, owner.nextAllowedUptime) + durationMs;
                owner.nextAllowedUptime = completionTime;
                if (onComplete == null) {
                    return;
                }
                // Posting with handlerToken lets every pending completion be removed together
                // through that token.
                owner.handler.postAtTime(onComplete,
                        owner.handlerToken,
                        completionTime);
                return;
            // Kinds 7, 8, 10, 11 and 12 only forward the payload string and extra to a listener
            // held as owner, on whatever thread runs this runnable.
            case 7:
                ((ErrorListener2) this.owner)
                        .onError((String) this.payload, (Exception) this.extra);
                return;
            case 8:
                ((ResultListener) this.owner)
                        .onResult((String) this.payload,
                                (LinkedHashMap) this.extra);
                return;
            case 9:
                // Kind 9: decodes the base64 "audio" field of a message map (payload) with default
                // flags and passes the bytes and the map to the binary listener (extra).
                TranslationSocketClient client = (TranslationSocketClient) this.owner;
                LinkedHashMap payload = (LinkedHashMap) this.payload;
                client.getClass();
                String audioBase64 = TranslationSocketClient.trimOrEmpty(
                        TranslationSocketClient.toStringValue(payload.get("audio")));
                byte[] decoded;
                if (audioBase64.isEmpty()) {
                    decoded = new byte[0];
                } else {
                    try {
                        decoded = Base64.decode(audioBase64, 0);
                    } catch (IllegalArgumentException e) {
                        decoded = new byte[0];
                    }
                }
                // A missing, blank or malformed audio value becomes an empty array, and empty
                // audio is never forwarded.
                if (decoded.length != 0) {
                    ((BinaryListener) this.extra)
                            .onBinary(decoded, payload);
                    return;
                }
                return;
            case 10:
                ((EventListener) this.owner)
                        .onEvent((String) this.payload, (LinkedHashMap) this.extra);
                return;
            case 11:
                ((StatusListener2) this.owner)
                        .onStatus((String) this.payload, (LinkedHashMap) this.extra);
                return;
            case 12:
                ((PairCallback) this.owner)
                        .onMessage((String) this.payload, (String) this.extra);
                return;
            case 13:
                // Kind 13: clears the login manager's state before passing the payload message
                // with a false flag to the completion listener.
                XLoginManager xLoginManager = (XLoginManager) this.owner;
                CompletionListener completionListener = (CompletionListener) this.extra;
                xLoginManager.clearState();
                completionListener.onComplete((String) this.payload, false);
                return;
            // Kind 14: queues an upload of the two strings on the upload task.
            case 14:
                ((CosUploadTask) this.owner).enqueue((String) this.payload, (String) this.extra);
                return;
            // Kind 15: clears login state, then passes the activity holder (extra) to the result
            // listener (payload).
            case 15:
                ((XLoginManager) this.owner).clearState();
                ((AuthResultListener) this.payload).onResult((ActivityHolder) this.extra);
                return;
            case 16:
                // Kind 16: appends an event code (payload) and its parameter map (extra) as a text
                // block to a fixed file in the external cache directory.
                CacheFileLoader cacheFileLoader = (CacheFileLoader) this.owner;
                String eventCode = (String) this.payload;
                Map<String, String> map = (Map) this.extra;
                Context context = cacheFileLoader.context;
                // With no context, or when the folder or file cannot be created, the event is
                // dropped without any report.
                if (context == null) {
                    return;
                }
                File file = new File(
                        context.getExternalCacheDir() + File.separator + CacheFileName.FILE_NAME);
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                    return;
                }
                if (!file.exists()) {
                    try {
                        if (!file.createNewFile()) {
                            return;
                        }
                    } catch (IOException ignored) {
                        return;
                    }
                }
                // Only append while the log file is at most 10 MB
                if (file.length() / 1048576 <= 10) {
                    OutputStreamWriter openedWriter = null;
                    OutputStreamWriter pendingWriter = null;
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                file, true);
                        pendingWriter = new OutputStreamWriter(
                                fileOutputStream);
                        openedWriter = pendingWriter;
                        // Block format: an event-code line, a "Params:" line, one key-value line
                        // per map entry in the map's iteration order, then a blank line separating
                        // this event from the next.
                        StringBuilder sb = new StringBuilder();
                        sb.append("Event code: ").append(eventCode).append("\n");
                        sb.append("Params: ").append("\n");
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            sb.append(entry.getKey()).append(": ").append(entry.getValue())
                                    .append("\n");
                        }
                        sb.append("\n");
                        pendingWriter.write(sb.toString());
                        openedWriter.flush();
                    } catch (IOException e) {
                        // An IOException closes the writer if it was created and drops the event;
                        // any other throwable closes the writer too and is rethrown.
                        if (pendingWriter != null) {
                            try {
                                pendingWriter.close();
                            } catch (IOException ignored) {
                            }
                        }
                        return;
                    } catch (Throwable throwable) {
                        if (openedWriter != null) {
                            try {
                                openedWriter.close();
                            } catch (IOException ignored) {
                            }
                        }
                        throw throwable;
                    }
                    // After a successful flush the writer is closed, ignoring close errors.
                    try {
                        openedWriter.close();
                    } catch (IOException ignored) {
                    }
                    return;
                }
                return;
            case 17: {
                // Kind 17: loads EmojiCompat metadata through the device's downloadable-font
                // config, reporting to the callback (payload) and running the load on the executor
                // (extra).
                TranslationHistoryStore loader = (TranslationHistoryStore) this.owner;
                EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) this.payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                try {
                    FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(loader.appContext);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    // The font request's loader runs on this executor and hands its result to the
                    // callback, then ends the executor. The config keeps its loader protected, so
                    // it is read by reflection.
                    config.setLoadingExecutor(executor);
                    Method loaderGetter = EmojiCompat.Config.class.getDeclaredMethod("getMetadataRepoLoader");
                    loaderGetter.setAccessible(true);
                    ((EmojiCompat.MetadataRepoLoader) loaderGetter.invoke(config)).load(new EmojiCompat.MetadataRepoLoaderCallback() {
                        @Override
                        public void onLoaded(MetadataRepo metadataRepo) {
                            try {
                                callback.onLoaded(metadataRepo);
                            } finally {
                                executor.shutdown();
                            }
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            try {
                                callback.onFailed(throwable);
                            } finally {
                                executor.shutdown();
                            }
                        }
                    });
                } catch (Throwable e) {
                    // A failure before loading starts, such as no font provider, a reflection
                    // error, or a throw from load, is reported through onFailed, and the executor
                    // is shut down on this path as well.
                    callback.onFailed(e);
                    executor.shutdown();
                }
                return;
            }
            case 19: {
                // The device dropped: a running device session of the sentence test stops.
                SentenceTestActivity activity = ((BluetoothEventListener) this.owner).activity;
                if (activity.isBlePlaybackActive()) {
                    activity.stopSession(false, true);
                }
                return;
            }
            default: {
                // Any other kind finishes a profile login: both in-progress flags are cleared even
                // when the activity is gone, but the UI work below runs only while it is alive.
                PersonalActivity personalActivity = (PersonalActivity) ((PersonalHolder) this.owner).activity;
                personalActivity.socialLoginInProgress = false;
                personalActivity.xLoginInProgress = false;
                if (personalActivity.isAlive()) {
                    String rawValue = (String) this.extra;
                    String trimmedValue;
                    if (rawValue != null) {
                        Handler mainHandler = MainThreadHelper.mainHandler;
                        trimmedValue = rawValue.trim();
                    } else {
                        trimmedValue = "";
                    }
                    // A null or blank extra trims to an empty string; when the trimmed value
                    // differs from the current user id, releaseBle runs for the activity before
                    // the payload message is toasted and the profile and logout button refresh.
                    if (!trimmedValue.equals(MainThreadHelper.getUserId())) {
                        MainThreadHelper.releaseBle(personalActivity);
                    }
                    VoxiUtils.showToastAtOffset(personalActivity, (String) this.payload, VoxiUtils.getToastOffsetPx(personalActivity));
                    personalActivity.refreshProfile();
                    personalActivity.updateLogoutButton();
                }
                return;
            }
        }
    }

    /**
     * Form for kinds that read only the owner; payload and extra stay null.
     */
    public DispatchRunnable(int kind, Object owner) {
        this(owner, null, null, kind);
    }

    /**
     * Object-typed form with kind last, used where payload is not a string.
     */
    public DispatchRunnable(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }
}
