/*
 * Plays audio through a single AudioTrack whose attributes, format, speed and output route come
 * from volatile settings fields. start builds or resumes the track, createAudioTrack configures it
 * and enforces the preferred output device, and stop and release tear it down. enqueueWrite and
 * routeToDeviceAsync hand work to one single-thread executor, so those tasks run in submission
 * order. Callbacks are posted to the main thread by postWhenReady, tagged with handlerToken so
 * teardown can cancel them, and errors reach the current listener through reportError.
 */
package app.network;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.home.listeners.DispatchRunnable;
import app.payment.UiTaskRunnable;
import text.StringUtils;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import app.logview.LogOverlay;
import app.compat.LogFormatter;

public final class TtsAudioPlayer {
    /**
     * Matches a kilohertz figure such as "44.1 kHz" or "16khz" and captures the number (44.1 or
     * 16). Case is ignored, as are spaces before k and before hz.
     */
    public static final Pattern KHZ_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*k\\s*hz", Pattern.CASE_INSENSITIVE);
    public static final TtsAudioPlayer INSTANCE = new TtsAudioPlayer();
    
    /**
     * A single worker thread, so queued writes and routing changes never overlap or run out of
     * order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tag on every callback posted by postWhenReady, which lets stop and release remove them all
     * in one call.
     */
    public final Object handlerToken = new Object();

    public volatile ErrorListener listener;
    public volatile AudioTrack track;
    /**
     * The defaults are usage 1 and content type 1, which logRoute labels MEDIA and SPEECH, with
     * mono output at 16000 Hz.
     */
    public volatile int usage = 1;
    public volatile int contentType = 1;
    public volatile double sampleRate = 16000.0;
    public volatile int channelCount = 1;
    public volatile float speed = 1.0f;
    public volatile float volume = 1.0f;
    public volatile boolean started;
    /**
     * Earliest uptime at which postWhenReady lets a callback run; start, stop and release reset it
     * to the current time.
     */
    public volatile long nextAllowedUptime = SystemClock.uptimeMillis();
    public volatile AudioDeviceInfo preferredDevice;
    /**
     * When set, createAudioTrack fails unless the track can be routed to preferredDevice.
     */
    public volatile boolean requireExternalDevice;
    /**
     * When non-null, this replaces usage in the audio attributes, and usage serves as the fallback
     * if the stream type is rejected.
     */
    public volatile Integer legacyStreamType;

    public static String describeDevice(AudioDeviceInfo device) {
        // Null gives none, and a blank or unreadable product name becomes unknown.
        if (device == null) {
            return "none";
        }
        CharSequence productName = null;
        try {
            productName = device.getProductName();
        } catch (RuntimeException ignored) {
        }
        String name;
        if (productName != null) {
            name = productName.toString().trim();
        } else {
            name = "";
        }
        if (name.isEmpty()) {
            name = "unknown";
        }
        String type;
        switch (device.getType()) {
            case 1:
                type = "BUILTIN_EARPIECE";
                break;
            case 2:
                type = "BUILTIN_SPEAKER";
                break;
            case 3:
                type = "WIRED_HEADSET";
                break;
            case 4:
                type = "WIRED_HEADPHONES";
                break;
            case 5:
                type = "LINE_ANALOG";
                break;
            case 6:
                type = "LINE_DIGITAL";
                break;
            case 7:
                type = "BT_SCO";
                break;
            case 8:
                type = "BT_A2DP";
                break;
            case 9:
                type = "HDMI";
                break;
            case 10:
                type = "HDMI_ARC";
                break;
            case 11:
                type = "USB_DEVICE";
                break;
            case 12:
                type = "USB_ACCESSORY";
                break;
            default:
                // Types in neither table are formatted by LogFormatter with a TYPE_ prefix.
                switch (device.getType()) {
                    case 19:
                        type = "AUX_LINE";
                        break;
                    case 21:
                        type = "BUS";
                        break;
                    case 22:
                        type = "USB_HEADSET";
                        break;
                    case 23:
                        type = "HEARING_AID";
                        break;
                    case 26:
                        type = "BLE_HEADSET";
                        break;
                    case 27:
                        type = "BLE_SPEAKER";
                        break;
                    case 29:
                        type = "HDMI_EARC";
                        break;
                    default:
                        type = LogFormatter.format(device.getType(), "TYPE_");
                        break;
                }
                break;
        }
        // The label combines the type text, the device id and the name.
        return StringUtils.appendAndBuild(name, ")", new StringBuilder().append(type).append("(id=").append(device.getId()).append(",name="));
    }

    public static void logRoute(String stage, AudioTrack track, AudioDeviceInfo preferred, boolean requireExternal, int usage, int contentType, Integer legacyStreamType, String detail) {
        AudioDeviceInfo routed = null;
        if (track != null) {
            try {
                // Reading the routed device can throw; the log then reports routed as none.
                routed = track.getRoutedDevice();
            } catch (RuntimeException ignored) {
            }
        }
        String usageText;
        switch (usage) {
            case 1:
                usageText = "MEDIA";
                break;
            case 2:
                usageText = "VOICE_COMMUNICATION";
                break;
            default:
                usageText = String.valueOf(usage);
                break;
        }
        String contentText;
        switch (contentType) {
            case 1:
                contentText = "SPEECH";
                break;
            case 2:
                contentText = "MUSIC";
                break;
            default:
                contentText = String.valueOf(contentType);
                break;
        }
        String streamText;
        if (legacyStreamType == null) {
            streamText = "none";
        } else {
            switch (legacyStreamType) {
                case 0:
                    streamText = "STREAM_VOICE_CALL";
                    break;
                case 3:
                    streamText = "STREAM_MUSIC";
                    break;
                default:
                    streamText = String.valueOf(legacyStreamType);
                    break;
            }
        }
        String message = "preferred=" + describeDevice(preferred) + " routed=" + describeDevice(routed) + " requires_preferred=" + requireExternal + " usage=" + usageText + " content=" + contentText + " stream=" + streamText;
        // The detail is appended only when it has non-blank text. The entry is logged under
        // TTS_ROUTE_ plus the stage, for example TTS_ROUTE_START.
        String fullMessage = detail != null && !detail.trim().isEmpty() ? StringUtils.concat(message, " detail=", detail) : message;
        LogOverlay.INSTANCE.logBle("TTS_ROUTE_".concat(stage), fullMessage);
    }

    /**
     * NaN or infinite volume resets to 1.0, and other values are clamped to 0.0..2.0, so 2.5 gives
     * 2.0 and -0.1 gives 0.0.
     */
    public static float sanitizeVolume(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1.0f;
        }
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 2.0f) {
            return 2.0f;
        }
        return value;
    }

    /**
     * Clamps speed to 0.5..2.0, so 0.25 becomes 0.5 and 3.0 becomes 2.0.
     */
    public static float clampSpeed(float value) {
        if (value < 0.5f) {
            return 0.5f;
        }
        if (value > 2.0f) {
            return 2.0f;
        }
        return value;
    }

    /**
     * Releases the new track before any failure is thrown, so a caller gets either a working track
     * or a CaptureException. The codes are -1 for an unusable format, -2 when the track does not
     * initialize and -4 for a routing failure.
     */
    public final AudioTrack createAudioTrack() throws CaptureException {
        // Any channelCount of 1 or less, including 0, selects the same mask as 1.
        int channelMask = channelCount > 1 ? 12 : 4;
        double configuredSampleRate = sampleRate > 0.0 ? sampleRate : 16000.0;
        // A non-positive sampleRate falls back to 16000, and the rate is rounded, so 22050.4
        // becomes 22050.
        int rate = (int) Math.round(configuredSampleRate);
        int audioFormat = 2;
        int minBuffer = AudioTrack.getMinBufferSize(rate, channelMask, audioFormat);
        // A non-positive minimum buffer size means the platform rejects this rate and mask
        // combination.
        if (minBuffer <= 0) {
            throw new CaptureException(-1, "Invalid sample rate or channel configuration.");
        }
        AudioTrack.Builder builder = new AudioTrack.Builder();
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        // A legacy stream type takes precedence over usage; if the builder rejects it, usage is
        // set instead.
        if (legacyStreamType != null) {
            try {
                attrBuilder.setLegacyStreamType(legacyStreamType);
            } catch (IllegalArgumentException ignored) {
                attrBuilder.setUsage(usage);
            }
        } else {
            attrBuilder.setUsage(usage);
        }
        attrBuilder.setContentType(contentType);
        // The buffer holds at least a fifth of a second of frames times channels times 2. At 16000
        // Hz mono that is 3200 * 1 * 2 = 6400 bytes, raised to the platform minimum if that is
        // larger.
        AudioTrack candidate = builder.setAudioAttributes(attrBuilder.build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(rate)
                        .setChannelMask(channelMask)
                        .build())
                .setTransferMode(1)
                .setBufferSizeInBytes(Math.max(minBuffer, rate / 5 * channelCount * 2))
                .build();
        // A track whose state is not 1 did not initialize, so it is released and reported as -2.
        if (candidate.getState() != 1) {
            try {
                candidate.release();
            } catch (RuntimeException ignored) {
            }
            throw new CaptureException(-2, "AudioTrack failed to initialize.");
        }
        AudioDeviceInfo target = preferredDevice;
        // Routing succeeds only when the preferred device is an output sink and setPreferredDevice
        // accepts it; the track is then returned at once.
        if (target != null) {
            try {
                if (target.isSink() && candidate.setPreferredDevice(target)) {
                    return candidate;
                }
            } catch (RuntimeException e) {
                logRoute("ROUTE_FAILED", candidate, target, requireExternalDevice, usage, contentType, legacyStreamType, "Failed to configure preferred audio output device.");
                try {
                    candidate.release();
                } catch (RuntimeException ignored) {
                }
                throw new CaptureException(-4, "Failed to configure preferred audio output device.", e);
            }
        }
        // Without a required external device, an absent, non-sink or refused preferred device
        // still yields the track on the default route.
        if (!requireExternalDevice) {
            return candidate;
        }
        // With a required device, a missing target is logged as ROUTE_UNAVAILABLE. A target that
        // is not a sink or was refused is logged as ROUTE_REJECTED below.
        if (target == null) {
            logRoute("ROUTE_UNAVAILABLE", candidate, null, true, usage, contentType, legacyStreamType, "Required external playback device is unavailable.");
            try {
                candidate.release();
            } catch (RuntimeException ignored) {
            }
            throw new CaptureException(-4, "Required external playback device is unavailable.");
        }
        logRoute("ROUTE_REJECTED", candidate, target, true, usage, contentType, legacyStreamType, "Unable to route playback to the required external device.");
        try {
            candidate.release();
        } catch (RuntimeException ignored2) {
        }
        throw new CaptureException(-4, "Unable to route playback to the required external device.");
    }

    public final void routeToDeviceAsync(AudioDeviceInfo targetDevice, boolean requireExternalDevice, int preferredSampleRate) {
        // Runs on the same executor as writes, so the route change takes effect in order with
        // them. The task receives the sample rate before the flag.
        this.executor.execute(new RoutingConfigTask(this, targetDevice, preferredSampleRate, requireExternalDevice));
    }

    public final void postWhenReady(Runnable callback) {
        Handler handler = this.handler;
        Object obj = this.handlerToken;
        long postTime = SystemClock.uptimeMillis();
        long readyAt = this.nextAllowedUptime;
        // Callbacks run no earlier than nextAllowedUptime, and a time already past is replaced by
        // now. postAtTime uses the uptime clock, matching SystemClock.uptimeMillis.
        if (readyAt <= postTime) {
            readyAt = postTime;
        }
        if (callback != null) {
            handler.postAtTime(callback, obj, readyAt);
        }
    }

    public final void reportError(CaptureException exception) {
        // The volatile listener is read once, so a concurrent change cannot null it between the
        // check and the post.
        ErrorListener currentListener = this.listener;
        if (currentListener == null) {
            return;
        }
        handler.post(new UiTaskRunnable(currentListener, 21, exception));
    }

    public final void enqueueWrite(byte[] buffer, Runnable callback) {
        // An empty buffer skips the executor and only schedules its callback.
        if (buffer.length == 0) {
            postWhenReady(callback);
            return;
        }
        // The buffer is copied so the caller may reuse its array as soon as this returns.
        byte[] ref = buffer.clone();
        DispatchRunnable task = new DispatchRunnable(this, ref, callback, 6);
        executor.execute(task);
    }

    /**
     * Returns true when the track is playing. Any failure reports code -2 and calls release, which
     * clears track and started so the next start builds a fresh track.
     */
    public final boolean resumeTrack(AudioTrack currentTrack) {
        if (currentTrack.getState() != 1) {
            reportError(new CaptureException(-2, "AudioTrack is not initialized."));
            release();
            return false;
        }
        // A track already playing is accepted as is, so speed is not reapplied and no RESUME entry
        // is logged.
        if (currentTrack.getPlayState() == 3) {
            return true;
        }
        try {
            currentTrack.play();
            applySpeed(currentTrack, clampSpeed(speed));
            logRoute("RESUME", currentTrack, preferredDevice, requireExternalDevice, usage, contentType, legacyStreamType, null);
        } catch (RuntimeException e) {
            reportError(new CaptureException(-2, "Failed to resume AudioTrack playback.", e));
            release();
            return false;
        }
        // play can return without throwing yet leave the track not playing, which is why the state
        // is checked a second time.
        if (currentTrack.getPlayState() != 3) {
            reportError(new CaptureException(-2, "AudioTrack did not enter playing state."));
            release();
            return false;
        }
        return true;
    }

    /**
     * Resumes the current track when already started; otherwise it replaces any leftover track
     * with a new one. Returns false after reporting the error if creation or playback fails.
     */
    public final boolean start() {
        boolean readyToResume;
        if (started) {
            AudioTrack existing = track;
            if (existing != null) {
                return resumeTrack(existing);
            }
        }
        AudioTrack existing2 = track;
        // The field is cleared before the old track is torn down, so no other thread sees a track
        // being released. Each step has its own guard, so a failing pause, flush or stop does not
        // skip release.
        track = null;
        if (existing2 != null) {
            try {
                existing2.pause();
            } catch (RuntimeException ignored) {
            }
            try {
                existing2.flush();
            } catch (RuntimeException ignored2) {
            }
            try {
                existing2.stop();
            } catch (RuntimeException ignored3) {
            }
            try {
                existing2.release();
            } catch (RuntimeException ignored4) {
            }
        }
        try {
            AudioTrack candidate = createAudioTrack();
            try {
                candidate.play();
                // applySpeed catches its own errors, so a rejected speed is reported but start
                // still succeeds.
                applySpeed(candidate, clampSpeed(speed));
                logRoute("START", candidate, preferredDevice, requireExternalDevice, usage, contentType, legacyStreamType, null);
                // The new track is published and started is set only after play succeeds. On
                // failure the candidate is released and track stays null.
                track = candidate;
                started = true;
                nextAllowedUptime = SystemClock.uptimeMillis();
                readyToResume = true;
            } catch (RuntimeException e) {
                try {
                    candidate.release();
                } catch (RuntimeException ignored5) {
                }
                reportError(new CaptureException(-2, "Failed to start AudioTrack playback.", e));
                readyToResume = false;
            }
            return readyToResume;
        } catch (CaptureException error) {
            reportError(error);
            return false;
        }
    }

    /**
     * Cancels pending callbacks, resets the ready time, clears started and tears down the track,
     * with each step guarded.
     */
    public final void stop() {
        handler.removeCallbacksAndMessages(handlerToken);
        nextAllowedUptime = SystemClock.uptimeMillis();
        started = false;
        AudioTrack existing = track;
        track = null;
        if (existing != null) {
            try {
                existing.pause();
            } catch (RuntimeException ignored) {
            }
            try {
                existing.flush();
            } catch (RuntimeException ignored2) {
            }
            try {
                existing.stop();
            } catch (RuntimeException ignored3) {
            }
            try {
                existing.release();
            } catch (RuntimeException ignored4) {
            }
        }
    }

    /**
     * Performs the same teardown as stop; resumeTrack calls it after a failure.
     */
    public final void release() {
        handler.removeCallbacksAndMessages(handlerToken);
        nextAllowedUptime = SystemClock.uptimeMillis();
        started = false;
        AudioTrack existing = track;
        track = null;
        if (existing != null) {
            try {
                existing.pause();
            } catch (RuntimeException ignored) {
            }
            try {
                existing.flush();
            } catch (RuntimeException ignored2) {
            }
            try {
                existing.stop();
            } catch (RuntimeException ignored3) {
            }
            try {
                existing.release();
            } catch (RuntimeException ignored4) {
            }
        }
    }

    public final void applySpeed(AudioTrack currentTrack, float value) {
        try {
            PlaybackParams params = currentTrack.getPlaybackParams();
            if (params == null) {
                params = new PlaybackParams();
            }
            params.setSpeed(value);
            // Pitch stays at 1.0 so a speed change does not shift the audio's pitch. A missing
            // PlaybackParams is replaced by a new one.
            params.setPitch(1.0f);
            currentTrack.setPlaybackParams(params);
        } catch (RuntimeException e) {
            // The error is reported, but playback continues at the previous rate.
            reportError(new CaptureException(-2, "Failed to configure playback rate.", e));
        }
    }
}
