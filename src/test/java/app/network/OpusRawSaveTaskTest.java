/*
 * Checks that the raw-capture save task writes the given bytes unchanged as one file in the app's
 * stream_capture_opus_raw folder.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.home.listeners.CaptureContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpusRawSaveTaskTest {

    @Test
    public void capturedBytesAreSavedUnderTheRawCaptureFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = {1, 2, 3, 4};

        // The task is run directly on the test thread, so the file is there when run returns.
        new OpusRawSaveTask(new CaptureContext(context), bytes, 0L, 2, "blemanager").run();

        File[] saved = new File(context.getFilesDir(), "stream_capture_opus_raw").listFiles();
        assertEquals(1, saved.length);
        // The file name starts with home- and the tag passed to the task, here blemanager.
        assertTrue(saved[0].getName().startsWith("home-blemanager-"));
        assertArrayEquals(bytes, Files.readAllBytes(saved[0].toPath()));
    }
}
