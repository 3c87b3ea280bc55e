/*
 * Writes one captured audio clip to app-private storage on whatever thread runs it. The
 * constructor used picks the format: a list of Opus packets becomes an Ogg Opus file under
 * stream_capture_opus, and a raw byte array becomes a WAV file under stream_capture_wav. Both
 * branches build the file name from the owner's prefix, the source label and the timestamp to the
 * millisecond. They write inside try-with-resources, so the stream is closed on every exit, and
 * they report success or failure through LogOverlay instead of throwing. The recorder and payload
 * are held as Object and cast in run according to mode.
 */
package app.network;

import app.logview.LogOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class AudioSaveTask implements Runnable {
    /**
     * Chooses the branch in run: 0 for Opus packets, any other value for WAV. Only the two
     * constructors set it.
     */
    public final int mode;
    /**
     * An OpusCaptureSession in mode 0 and a WavRecorder in mode 1; it supplies the files directory
     * and the file-name prefix.
     */
    public final Object recorder;
    /**
     * An ArrayList of byte[] packets in mode 0, a byte[] of audio data in mode 1.
     */
    public final Object payload;
    public final long timestampMs;
    public final int sampleRate;
    public final int channels;
    public final String source;

    /**
     * Mode 0 constructor. Each list element must be a byte[]; any other element type fails the
     * cast in run, where it is caught as a RuntimeException and logged.
     */
    public AudioSaveTask(final OpusCaptureSession recorder, final ArrayList payload, final long timestampMs, final int sampleRate, final int channels, final String source) {
        this.mode = 0;
        this.recorder = recorder;
        this.payload = payload;
        this.timestampMs = timestampMs;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final ArrayList list = (ArrayList)this.payload;
                final int rate = this.sampleRate;
                final int channelCount = this.channels;
                final OpusCaptureSession opusCaptureSession = (OpusCaptureSession)this.recorder;
                final File filesDir = opusCaptureSession.appContext.getFilesDir();
                final File outDir = new File(filesDir, "stream_capture_opus");
                // The second exists() check covers the directory being created elsewhere between
                // the first check and mkdirs, so the save aborts only if the directory is still
                // absent.
                if (!outDir.exists() && !outDir.mkdirs() && !outDir.exists()) {
                    LogOverlay.INSTANCE.log("OPUS_FILE", "save_failed reason=create_dir path=" + outDir.getAbsolutePath());
                    return;
                }
                final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
                final String format = dateFormat.format(new Date(this.timestampMs));
                final String s = this.source;
                final String fileName = opusCaptureSession.sessionTag + "-" + s + "-" + format + ".opus";
                final File outFile = new File(outDir, fileName);
                // The counter is static and shared by every session, so saves made at the same
                // time still get distinct Ogg stream serials.
                final int serial = OpusCaptureSession.serialCounter.getAndIncrement();
                try (final FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                    final OggOpusWriter writer = new OggOpusWriter(fileOutputStream, serial, channelCount, rate);
                    OggOpusWriter.writeHeaders(writer);
                    // An empty list writes only the two header pages, and no page is flagged as
                    // the last one.
                    for (int index = 0; index < list.size(); index++) {
                        final byte[] packet = (byte[])list.get(index);
                        // the last packet closes the logical stream
                        final boolean last = index == list.size() - 1;
                        final long previousGranule = writer.granulePosition;
                        // Granule positions count 48 kHz samples whatever the input rate; a 20000
                        // µs packet adds round(20000 * 48000 / 1e6) = 960.
                        final long durationUs = OpusDecoder.opusPacketDurationUs(packet);
                        long samples;
                        // A zero or negative duration, meaning the packet's length could not be
                        // read, falls back to 960 samples.
                        if (durationUs <= 0L) {
                            samples = 960L;
                        } else {
                            // max(1, ...) keeps the granule strictly increasing even when a
                            // duration rounds to zero samples.
                            samples = Math.max(1L, Math.round(durationUs * 48000.0 / 1E06));
                        }
                        // The new granule is stored back into the writer inside the call, so the
                        // next packet continues from it.
                        writer.writePacket(packet, last ? 4 : 0, writer.granulePosition = previousGranule + samples);
                    }
                    LogOverlay.INSTANCE.log("OPUS_FILE", "saved source=" + s + " packets=" + list.size() + " path=" + outFile.getAbsolutePath());
                }
                catch (IOException | RuntimeException ex) {
                    LogOverlay.INSTANCE.log("OPUS_FILE", "save_failed source=" + s + " path=" + outFile.getAbsolutePath() + " reason=" + ex.getClass().getSimpleName());
                }
                return;
            }
            default: {
                final byte[] data = (byte[])this.payload;
                final int rate = this.sampleRate;
                final int channelCount = this.channels;
                final WavRecorder wavRecorder = (WavRecorder)this.recorder;
                final File outDir = new File(wavRecorder.context.getFilesDir(), "stream_capture_wav");
                if (!outDir.exists() && !outDir.mkdirs() && !outDir.exists()) {
                    LogOverlay.INSTANCE.log("WAV_FILE", "save_failed reason=create_dir path=" + outDir.getAbsolutePath());
                    return;
                }
                final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
                final String format = dateFormat.format(new Date(this.timestampMs));
                final String s = this.source;
                final String fileName = wavRecorder.fileNamePrefix + "-" + s + "-" + format + ".wav";
                final File outFile = new File(outDir, fileName);
                try (final FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                    // The header needs the data length before any audio is written, so the whole
                    // clip must already be in memory as one array.
                    WavRecorder.writeWavHeader(fileOutputStream, data.length, rate, channelCount);
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                    LogOverlay.INSTANCE.log("WAV_FILE", "saved source=" + s + " bytes=" + data.length + " path=" + outFile.getAbsolutePath());
                }
                catch (IOException ex) {
                    LogOverlay.INSTANCE.log("WAV_FILE", "save_failed source=" + s + " path=" + outFile.getAbsolutePath() + " reason=" + ex.getClass().getSimpleName());
                }
                return;
            }
        }
    }

    /**
     * Mode 1 constructor. Its parameter order differs from the Opus one: the rate and channels
     * come before the timestamp.
     */
    public AudioSaveTask(final WavRecorder recorder, final byte[] array, final int sampleRate, final int channels, final long timestampMs, final String source) {
        this.mode = 1;
        this.recorder = recorder;
        this.payload = array;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.timestampMs = timestampMs;
        this.source = source;
    }
}
