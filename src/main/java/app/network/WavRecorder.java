/*
 * Collects 16-bit PCM chunks in memory between start() and stopAndSave(), then hands a snapshot to
 * an AudioSaveTask on a single daemon thread. lock guards the buffer, the recording flag and the
 * session settings. disabled is a volatile switch, checked before locking, that turns start,
 * append and stopAndSave into no-ops. The static helpers build file names and a 44-byte
 * little-endian PCM WAV header.
 */
package app.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.logview.LogOverlay;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class WavRecorder {
    public final Context context;
    public final String fileNamePrefix;
    public final Object lock = new Object();
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new WavCaptureThreadFactory());

    /**
     * When set, start, append and stopAndSave return at once; reset still works.
     */
    public volatile boolean disabled;
    public boolean recording;
    public int sampleRate = 16000;
    public int channelCount = 1;
    public long startTimeMillis;
    public String sessionName = "audio";

    /**
     * fileNamePrefix is sanitized once here. start() sanitizes its own session name separately.
     */
    public WavRecorder(@NonNull AppCompatActivity activity, @NonNull String sessionName) {
        this.context = activity.getApplicationContext();
        this.fileNamePrefix = sanitizeName(sessionName);
    }

    /**
     * Drops buffered audio and stops collecting, without saving or logging.
     */
    public void reset(){
        synchronized (lock) {
            recording = false;
            buffer.reset();
        }
    }

    /**
     * Calling start again throws away any audio not yet saved. The format is always set to 16000
     * Hz mono.
     */
    public void start(String sessionName) {
        if (disabled) {
            return;
        }
        synchronized (lock) {
            buffer.reset();
            recording = true;


            this.sampleRate = Math.max(1, 16000);
            this.channelCount = Math.max(1, 1);
            startTimeMillis = System.currentTimeMillis();
            this.sessionName = sanitizeName(sessionName);
        }
    }

    /**
     * Chunks that arrive before start() or after stopAndSave() are dropped.
     */
    public void append(byte[] pcmData) {
        if (disabled || pcmData == null || pcmData.length == 0) {
            return;
        }
        synchronized (lock) {
            if (!recording) {
                return;
            }
            buffer.write(pcmData, 0, pcmData.length);
        }
    }

    public void stopAndSave() {
        if (disabled) {
            return;
        }
        byte[] snapshot;
        int localSampleRate;
        int localChannelCount;
        long localStartTime;
        String localSessionName;
        // Values are copied out under the lock, so a start() issued while the save is queued
        // cannot change the rate, channels or name the task uses.
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
            // An empty session is logged as skipped and writes no file.
            if (buffer.size() == 0) {
                LogOverlay.INSTANCE.log("WAV_FILE", "skipped_empty source=" + sessionName);
                buffer.reset();
                return;
            }
            snapshot = buffer.toByteArray();
            buffer.reset();
            localSampleRate = sampleRate;
            localChannelCount = channelCount;
            localStartTime = startTimeMillis;
            localSessionName = sessionName;
        }
        Runnable callable = new AudioSaveTask(this, snapshot, localSampleRate, localChannelCount,
                localStartTime, localSessionName);
        // If the executor rejects the task, the snapshot is dropped silently.
        try {
            executor.execute(callable);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Lowercases the name and keeps only a-z and 0-9. Each run of other characters becomes one
     * underscore, with none at the start or end. Example: "My Call #2!" gives "my_call_2". A
     * result with nothing left becomes "audio".
     */
    public static String sanitizeName(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = Character.toLowerCase(value.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            } else if (builder.length() != 0 && builder.charAt(builder.length() - 1) != '_') {
                builder.append('_');
            }
        }
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '_') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.length() > 0 ? builder.toString() : "audio";
    }

    /**
     * Writes the 44-byte header of a 16-bit PCM WAV file. Example: 16000 Hz mono with 32000 data
     * bytes writes a RIFF size of 32036, a byte rate of 32000 and a block align of 2.
     */
    public static void writeWavHeader(
            FileOutputStream out,
            int dataLength,
            int sampleRate,
            int channelCount
    ) throws IOException {
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + dataLength);
        out.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, (short) 1);
        writeShort(out, (short) channelCount);
        writeInt(out, sampleRate);
        writeInt(out, sampleRate * channelCount * 2);
        writeShort(out, (short) (channelCount * 2));
        writeShort(out, (short) 16);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, dataLength);
    }

    /**
     * Little-endian, low byte first: 32036 (0x7D24) is written as 24 7D 00 00.
     */
    public static void writeInt(FileOutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * Little-endian two bytes. The & 0xFF masks keep each byte correct for negative values too.
     */
    public static void writeShort(FileOutputStream out, short value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
