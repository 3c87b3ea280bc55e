/*
 * Records 16-bit PCM from the microphone. It first switches the platform audio routing and then
 * searches for an AudioRecord setup the hardware accepts. start() runs, in order, the permission
 * check, configureAudioRouting(), createAudioRecord() and startRecording(). Every failure path
 * undoes the routing through restoreAudioRouting() and reports the error. stopCapture() tears the
 * record down and puts the routing back, while release() makes the object unusable for good.
 * Errors are wrapped in a UiTaskRunnable and queued on a single-thread executor. start,
 * stopCapture and release are synchronized on the instance.
 */
package app.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.payment.TaskRunnable;
import app.payment.UiTaskRunnable;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * PCM recorder with audio source fallback.
 *
 * <p>Source selection order:</p>
 * <ul>
 *   <li>Communication mode: {@code VOICE_COMMUNICATION -> VOICE_RECOGNITION -> MIC -> DEFAULT}</li>
 *   <li>Other modes: {@code VOICE_RECOGNITION -> MIC -> DEFAULT -> VOICE_COMMUNICATION}</li>
 * </ul>
 */
public final class PcmRecorder {
    /**
     * Application context, or null when built with null. A null context skips both the permission
     * check and all routing changes.
     */
    public final Context context;
    /**
     * The requested rate, rounded to a whole number. A non-positive or NaN request becomes 16000.
     * It is only the first rate tried; the rate actually used ends up in sampleRate.
     */
    public final double sampleRateHz;
    /**
     * Any value above 1 makes stereo the first channel layout tried; otherwise mono is tried
     * first.
     */
    public final int channelCountSetting;
    /**
     * Used only by reportError. release() shuts it down, after which new error reports are
     * rejected and dropped.
     */
    public final ExecutorService executor;

    /**
     * Set once by release(); after that, start() always returns false.
     */
    public volatile boolean released;

    public volatile PacketListener captureHandle;
    public volatile AudioCallbackForwarder stateListener;
    public volatile ErrorCallback3 errorSink;

    public volatile AudioRecord audioRecord;
    /**
     * Filled from the setup chosen by start(). bufferSize is derived there and is not the byte
     * size the AudioRecord was built with.
     */
    public volatile int sampleRate;
    public volatile int channelCount;
    public volatile int bufferSize;
    /**
     * True from a successful start() until the next stopCapture(). While it is set, start()
     * returns true at once.
     */
    public volatile boolean recording;
    public volatile Thread captureThread;

    /**
     * Routing state saved by configureAudioRouting() and written back by restoreAudioRouting().
     * audioModeSet tells whether a saved state is waiting to be restored.
     */
    public int previousAudioMode = AudioManager.MODE_NORMAL;
    public AudioManager audioManager;
    public boolean audioModeSet;
    /**
     * True only when this recorder started SCO itself, so restore stops SCO only in that case.
     */
    public boolean bluetoothScoStarted;
    public boolean speakerphoneWas;
    public boolean bluetoothScoWas;

    // 2 selects communication routing; any other value uses normal routing.
    public volatile int audioMode = 2;

    /**
     * Example: (ctx, 44099.6, 0) stores 44100.0 Hz and 1 channel. Each instance builds its own
     * single-thread executor here.
     */
    public PcmRecorder(@Nullable Context ctx, double sampleRateHz, int channelCount) {
        this.context = ctx != null ? ctx.getApplicationContext() : null;
        this.sampleRateHz = sampleRateHz > 0D ? Math.rint(sampleRateHz) : 16000D;
        this.channelCountSetting = channelCount > 0 ? channelCount : 1;

        this.executor = Executors.newSingleThreadExecutor(new PCMRecorderThreadFactory());
    }

    public synchronized boolean start() {
        if (released) {
            return false;
        }

        // Already recording: succeed without touching the routing or the current record.
        if (recording) {
            return true;
        }

        // The permission is checked before any routing change, so a denied permission leaves the
        // routing as it was.
        if (context != null && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            reportError(new SecurityException("Missing RECORD_AUDIO permission."));
            return false;
        }

        // Routing is switched first, so each failure below must call restoreAudioRouting() to put
        // the saved state back.
        configureAudioRouting();

        PrefetchRegistry config = createAudioRecord();
        if (config == null) {
            restoreAudioRouting();
            reportError(new IllegalStateException("Unable to initialize AudioRecord."));
            return false;
        }

        audioRecord = (AudioRecord) config.source;
        sampleRate = config.sampleRate;
        channelCount = config.channelCount;
        // count is the record's buffer size in bytes. Example: stereo with 16384 bytes gives max(2
        // * 1024, 16384 / 4) = 4096; mono with 2048 bytes gives max(1024, 512) = 1024.
        bufferSize = Math.max(channelCount * 1024, config.count / 2 / 2);

        try {
            ((AudioRecord) config.source).startRecording();
        } catch (SecurityException | IllegalStateException e) {
            AudioRecord toRelease = (AudioRecord) config.source;
            tryRelease(toRelease);
            audioRecord = null;
            restoreAudioRouting();
            reportError(e);
            return false;
        }

        // startRecording() can return without throwing and still leave the record stopped, so that
        // case is also treated as a failure and cleaned up.
        if (((AudioRecord) config.source).getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            AudioRecord toRelease = (AudioRecord) config.source;
            tryRelease(toRelease);
            audioRecord = null;
            restoreAudioRouting();
            reportError(new IllegalStateException("AudioRecord failed to enter recording state."));
            return false;
        }

        // recording is set before the capture thread starts, so it is already true when that
        // thread first runs.
        recording = true;

        captureThread = new Thread(new TaskRunnable(9, this), "PCMRecorder-Capture");
        
        captureThread.start();

        return true;
    }

    /**
     * Even with nothing recording, restoreAudioRouting() still runs; it does nothing if no routing
     * state was saved.
     */
    public synchronized void stopCapture() {
        if (!recording && audioRecord == null) {
            restoreAudioRouting();
            return;
        }

        // recording is cleared and both fields are nulled before the record is stopped, so a
        // second stopCapture() finds nothing left to stop.
        recording = false;

        Thread thread = captureThread;
        captureThread = null;

        AudioRecord record = audioRecord;
        audioRecord = null;


        if (record != null) {
            try {
                // stop() is called only while the record is actually recording. An
                // IllegalStateException is ignored so that release still happens.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
            } catch (IllegalStateException ignored) {
                // Ignore.
            }
            tryRelease(record);
        }

        // Waits at most 300 ms for the capture thread. The join is skipped when stopCapture runs
        // on that thread, which would otherwise wait on itself. An interrupt during the wait is
        // restored on the current thread.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(300L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        restoreAudioRouting();
    }

    /**
     * Calling it twice has no further effect. Listeners are cleared after capture stops, and
     * shutdownNow() interrupts the executor and discards error reports that have not run yet.
     */
    public synchronized void release() {
        if (released) {
            return;
        }

        released = true;

        stopCapture();

        captureHandle = null;

        stateListener = null;
        errorSink = null;

        executor.shutdownNow();

    }

    /**
     * Saves the current mode, speakerphone and SCO state before changing anything, so
     * restoreAudioRouting() can put them back. Without a context or an AudioManager, nothing is
     * saved and later restores do nothing.
     */
    public void configureAudioRouting() {
        if (context == null) {
            return;
        }

        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) {
            return;
        }

        audioManager = manager;
        previousAudioMode = manager.getMode();
        speakerphoneWas = manager.isSpeakerphoneOn();
        bluetoothScoWas = manager.isBluetoothScoOn();
        audioModeSet = true;

        // Communication routing: communication mode, speakerphone off, and an attempt to start
        // Bluetooth SCO, remembered in bluetoothScoStarted.
        if (audioMode == 2) {
            trySetAudioMode(manager, AudioManager.MODE_IN_COMMUNICATION);
            trySetSpeakerphoneOn(manager, false);
            bluetoothScoStarted = tryStartBluetoothSco(manager);
        } else {
            bluetoothScoStarted = false;
            trySetAudioMode(manager, AudioManager.MODE_NORMAL);
            trySetSpeakerphoneOn(manager, false);
            trySetBluetoothScoOn(manager, false);
            // clearCommunicationDevice exists only from API level S, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                tryClearCommunicationDevice(manager);
            }
        }
    }

    /**
     * Stops SCO only if this recorder started it, then writes back the saved SCO flag,
     * speakerphone and mode, with the mode last. Clearing audioModeSet makes any further call a
     * no-op until routing is configured again.
     */
    public void restoreAudioRouting() {
        if (!audioModeSet || audioManager == null) {
            return;
        }

        AudioManager manager = audioManager;

        if (bluetoothScoStarted) {
            tryStopBluetoothSco(manager);
        }
        trySetBluetoothScoOn(manager, bluetoothScoWas);
        trySetSpeakerphoneOn(manager, speakerphoneWas);
        trySetAudioMode(manager, previousAudioMode);

        bluetoothScoStarted = false;
        audioModeSet = false;
    }

    /**
     * Tries source, rate and channel combinations in order and returns the first AudioRecord that
     * reaches STATE_INITIALIZED, wrapped with its rate, channel count and buffer bytes. Returns
     * null when none works.
     */
    @Nullable
    public PrefetchRegistry createAudioRecord() {
        // LinkedHashSet keeps insertion order and drops duplicates. A requested 16000 gives 16000,
        // 48000, 44100, 32000, 8000.
        LinkedHashSet<Integer> rates = new LinkedHashSet<>();
        rates.add((int) sampleRateHz);
        rates.add(48000);
        rates.add(44100);
        rates.add(32000);
        rates.add(16000);
        rates.add(8000);

        // With channelCountSetting 1 the order is mono then stereo; above 1 it is stereo then
        // mono.
        LinkedHashSet<Integer> channelCounts = new LinkedHashSet<>();
        channelCounts.add(channelCountSetting > 1 ? 2 : 1);
        channelCounts.add(1);
        channelCounts.add(2);

        int[] sources;
        if (audioMode == 2) {
            sources = new int[]{
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.DEFAULT
            };
        } else {
            sources = new int[]{
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.DEFAULT,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION
            };
        }

        // Source changes slowest and channel layout fastest, so every rate and layout is tried on
        // the preferred source before moving on. That makes at most 4 × 6 × 2 = 48 builds.
        for (int source : sources) {
            for (int rate : rates) {
                for (int channels : channelCounts) {
                    int channelMask = channels > 1
                            ? AudioFormat.CHANNEL_IN_STEREO
                            : AudioFormat.CHANNEL_IN_MONO;
                    int minBytes = AudioRecord.getMinBufferSize(
                            rate,
                            channelMask,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    // getMinBufferSize returns a non-positive error value for unsupported
                    // combinations, which are skipped without building anything.
                    if (minBytes <= 0) {
                        continue;
                    }

                    // Example at 48000 Hz mono with minBytes 3840: rate / 50 is 960, raised to
                    // 1024 frames, times 2 bytes is 2048, so the request is max(7680, 2048) = 7680
                    // bytes.
                    int safeChannels = Math.max(channels, 1);
                    int frameBytes = 2 * safeChannels;
                    int minimumHardwareBuffer = Math.max(1024, rate / 50) * frameBytes;
                    int sizeInBytes = Math.max(minBytes * 2, minimumHardwareBuffer);

                    AudioRecord candidate = null;
                    try {
                        candidate = new AudioRecord.Builder()
                                .setAudioSource(source)
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(rate)
                                        .setChannelMask(channelMask)
                                        .build())
                                .setBufferSizeInBytes(sizeInBytes)
                                .build();
                        // A record that was built but not initialized is released right away, so
                        // its resources are not held while the search goes on.
                        if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                            tryRelease(candidate);
                            candidate = null;
                        }
                    } catch (IllegalArgumentException | UnsupportedOperationException | SecurityException ignored) {
                        candidate = null;
                    }

                    if (candidate != null) {
                        // count receives sizeInBytes, which start() uses to derive bufferSize.
                        return new PrefetchRegistry(candidate, rate, channels, sizeInBytes);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Drops the error when no sink is set, and also after release(), when the executor rejects the
     * task.
     */
    public void reportError(@NonNull RuntimeException error) {
    ErrorCallback3 sink = errorSink;
    if (sink == null) {
        return;
    }

    Runnable callable = new UiTaskRunnable(sink, 20, error);
    try {
        
        executor.execute(callable);
    } catch (RejectedExecutionException ignored) {
    }
}


    /**
     * Each try* helper swallows RuntimeException, so a refused routing change never stops start()
     * or stopCapture().
     */
    private static void trySetAudioMode(@NonNull AudioManager manager, int mode) {
        try {
            manager.setMode(mode);
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }

    private static void trySetSpeakerphoneOn(@NonNull AudioManager manager, boolean enabled) {
        try {
            manager.setSpeakerphoneOn(enabled);
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }

    private static void trySetBluetoothScoOn(@NonNull AudioManager manager, boolean enabled) {
        try {
            manager.setBluetoothScoOn(enabled);
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }

    /**
     * Returns true only if both calls finished without throwing.
     */
    private static boolean tryStartBluetoothSco(@NonNull AudioManager manager) {
        try {
            manager.startBluetoothSco();
            manager.setBluetoothScoOn(true);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void tryStopBluetoothSco(@NonNull AudioManager manager) {
        try {
            manager.stopBluetoothSco();
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private static void tryClearCommunicationDevice(@NonNull AudioManager manager) {
        try {
            manager.clearCommunicationDevice();
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }

    /**
     * Accepts null, and ignores failures from release().
     */
    private static void tryRelease(@Nullable AudioRecord record) {
        if (record == null) {
            return;
        }
        try {
            record.release();
        } catch (RuntimeException ignored) {
            // Ignore.
        }
    }
}
