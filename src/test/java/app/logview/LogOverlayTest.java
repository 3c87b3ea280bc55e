/*
 * Checks the log overlay's in-memory buffer and its file output: the text keeps only the newest
 * lines, and a line logged before file logging starts still reaches the file, ahead of later
 * lines.
 */
package app.logview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theOverlayKeepsTheNewest2000LinesAndShowsAPlaceholderWhenEmpty() {
        LogOverlay overlay = new LogOverlay();
        assertEquals(context.getString(com.dalvetro.VoxiGo.R.string.no_logs_yet), overlay.getLogText(context));

        for (int i = 0; i < 2005; i++) {
            overlay.log("NET", "req", "line " + i, null);
        }
        String[] lines = overlay.getLogText(context).split("\n");
        assertEquals(2000, lines.length);
        assertTrue(lines[0].endsWith("[NET/req] line 5"));
        assertTrue(lines[1999].endsWith("[NET/req] line 2004"));
    }

    @Test
    public void fileLinesWaitForFileLoggingAndAreWrittenInOrder() throws Exception {
        LogOverlay overlay = new LogOverlay();
        overlay.logBle("scan", "before");
        overlay.startFileLogging(context);
        overlay.logPay("order", "after");
        // An empty task is submitted and awaited on the overlay's executor, so the writes queued
        // before it are done before the file is read.
        overlay.ioExecutor.submit(() -> { }).get();

        File file = new File(new File(context.getCacheDir(), "logview"), "acmeapp-logview-active.txt");
        List<String> written = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Two lines: the BLE line logged before startFileLogging is written too, ahead of the PAY
        // line.
        assertEquals(2, written.size());
        assertTrue(written.get(0).endsWith("[BLE/scan] before"));
        assertTrue(written.get(1).endsWith("[PAY/order] after"));
    }
}
