/*
 * Runnable that writes one buffer of raw captured bytes to its own .bin file in the app's private
 * files directory. It reports the outcome through LogOverlay under the OPUS_RAW tag. The directory
 * and file-name prefix come from the given CaptureContext, to which the source label and the
 * capture timestamp are added. Directory-creation and write failures are logged instead of thrown.
 */
package app.network;

import app.home.listeners.CaptureContext;
import app.logview.LogOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class OpusRawSaveTask implements Runnable {
    public final CaptureContext owner;

    public final byte[] data;
    public final long timestampMillis;
    public final int packetCount;
    public final String source;

    public OpusRawSaveTask(
            CaptureContext owner,
            byte[] data,
            long timestampMillis,
            int packetCount,
            String source
    ) {
        this.owner = owner;
        this.data = data;
        this.timestampMillis = timestampMillis;
        this.packetCount = packetCount;
        this.source = source;

    }

    @Override
    public void run() {

        CaptureContext owner = this.owner;
        byte[] data = this.data;
        String source = this.source;
        long timestamp = this.timestampMillis;
        int packetCount = this.packetCount;

        File base = owner.context.getFilesDir();

        File dir = new File(base, "stream_capture_opus_raw");

        // mkdirs() returns false when another thread created the directory first, so exists() is
        // checked again before this counts as a failure.
        if (!((dir.exists()) || (dir.mkdirs()) || (dir.exists()))) {
            String msg = "save_failed reason=create_dir path=" + dir.getAbsolutePath();
            dir.getAbsolutePath();
            LogOverlay.INSTANCE.log("OPUS_RAW", msg);
            return;
        }



        // A new formatter is made on each run, so no SimpleDateFormat (a class that is not
        // thread-safe) is shared between tasks. The pattern goes from year to milliseconds in the
        // default time zone.
        DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        String timestampText = format.format(new Date(timestamp));

        // The name is prefix-source-timestamp.bin. Two saves with the same prefix and source in
        // the same millisecond map to one file, and the later write replaces the earlier one
        // because FileOutputStream truncates.
        String fileName = owner.fileNamePrefix +
                "-" +
                source +
                "-" +
                timestampText +
                ".bin";

        File file = new File(dir, fileName);

        // try-with-resources closes the stream on both paths. The success log reports the packet
        // count as it was passed in, not counted from the bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.flush();


            file.getAbsolutePath();
            int length = data.length;

            LogOverlay.INSTANCE.log(
                    "OPUS_RAW",
                    "saved source=" +
                            source +
                            " packets=" +
                            packetCount +
                            " bytes=" +
                            data.length +
                            " path=" +
                            file.getAbsolutePath()
            );

        } catch (IOException e) {
            // Only the exception's class name is logged, not its message.
            String msg =
                    "save_failed source=" +
                            source +
                            " path=" +
                            file.getAbsolutePath() +
                            " reason=" +
                            e.getClass().getSimpleName();

            file.getAbsolutePath();

            LogOverlay.INSTANCE.log("OPUS_RAW", msg);
        }
    }
}
