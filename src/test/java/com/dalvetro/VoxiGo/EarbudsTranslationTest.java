/*
 * Checks that a press of the earbuds' button starts a recording whose audio reaches the server's
 * translate socket and whose result appears on home. One test runs with home in front, and the
 * other runs through BleVoiceForegroundService after home is stopped. recordText reads home's
 * record target text, and assertTheSocketHeardDecodedSpeech checks the socket session the server
 * holds.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Earbuds;
import standin.StandInServer;
import standin.TranslateSession;

@RunWith(RobolectricTestRunner.class)
public class EarbudsTranslationTest extends HostTest {

    private static String recordText(HomeActivity home) {
        TextView target = home.findViewById(R.id.translationRecordTargetText);
        // A missing view gives an empty string, so the waits below that need a length above zero
        // just keep waiting.
        return target == null ? "" : target.getText().toString();
    }

    /** The last socket session heard two seconds of speech: the earbuds' Opus arrived as PCM. */
    private static void assertTheSocketHeardDecodedSpeech(StandInServer server) {
        TranslateSession session = null;
        // The loop leaves session at the last value the sessions map iterates.
        for (TranslateSession each : server.sessions.values()) {
            session = each;
        }
        assertTrue(session.sent.contains("translation_end"));
        // The javadoc's two seconds at 32000 bytes a second gives a floor of 64000 audio bytes.
        assertTrue(session.audioBytes >= 2 * 32000);
    }

    @Test
    public void aPressOnTheEarbudsButtonOnHomeRecordsTheirSpeechIntoARecord() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(11);
        HomeActivity home = Host.signedInWith(earbuds);
        // The auto connection's scan window passes; the earbuds stay connected.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(earbuds.connected());
        assertFalse(Host.shows(home, "Earbuds not connected"));

        earbuds.pressButton(true);
        Host.waitFor("the recording", () -> home.homeRecordingActive);
        earbuds.speak(2600);
        Host.waitFor("the record", () -> recordText(home).length() > 0);
        earbuds.pressButton(false);
        Host.waitFor("the recording to stop", () -> !home.homeRecordingActive);

        // The record shows both language codes and the spoken length: speak(2600) yields 2.6
        // seconds.
        assertEquals("[en-us] [zh-cn] 2.6 seconds of speech", recordText(home));
        assertTheSocketHeardDecodedSpeech(server);
        // Indexes 0 to 2 hold the three writes sent at connection, so the press and the release
        // add the fourth and fifth writes.
        assertArrayEquals(new byte[]{'A', 4}, earbuds.received.get(3));
        assertArrayEquals(new byte[]{'A', 5}, earbuds.received.get(4));
    }

    @Test
    public void onceHomeIsLeftTheVoiceServiceRecordsTheEarbudsAndHomeShowsTheRecord() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(12);
        HomeActivity home = Host.signedInWith(earbuds);
        // Stopping home starts the voice service, and the test builds the service from the exact
        // intent that was started.
        Host.home.pause().stop();
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BleVoiceForegroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BleVoiceForegroundService.class, service).create().startCommand(0, 1);

        // Host.speaker returns a counter, and a value above zero shows that the translation was
        // played.
        AtomicLong played = Host.speaker();
        earbuds.pressButton(true);
        Host.waitFor("the service's session", () -> BleVoiceForegroundService.voiceSessionActive);
        earbuds.speak(2000);
        Host.waitFor("the translation spoken", () -> played.get() > 0);
        earbuds.pressButton(false);
        Host.waitFor("the session to end", () -> !BleVoiceForegroundService.voiceSessionActive);
        // Home is started again to show that a record made while it was stopped appears on it.
        Host.home.start().resume();
        Host.waitFor("the record on home", () -> recordText(home).length() > 0);
        assertEquals("[en-us] [zh-cn] 2.0 seconds of speech", recordText(home));
        assertTheSocketHeardDecodedSpeech(server);
    }
}
