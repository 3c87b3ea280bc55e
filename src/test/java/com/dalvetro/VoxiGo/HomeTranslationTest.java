package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.home.content.view.SelectableWordTextView;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.Account;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTranslationTest extends HostTest {

    /**
     * The mic icon toggles recording, so tapping it here stops it; waiting for homeRecordingActive
     * to drop means later checks see a finished record.
     */
    private static void stop(HomeActivity home) {
        home.findViewById(R.id.home_start_mic_icon).performClick();
        Host.waitFor("the recording to stop", () -> !home.homeRecordingActive);
    }

    @Test
    public void speakingIntoThePhoneMicrophoneMakesARecordWithTheRecognisedAndTranslatedText() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.memberRecords(server, 2000);
        // The record view may not exist yet, so it is checked for null before its length is read.
        Host.waitFor("the record", () -> home.findViewById(R.id.translationRecordTargetText) != null
                && ((TextView) home.findViewById(R.id.translationRecordTargetText)).length() > 0);
        stop(home);

        assertEquals("[zh-cn] 2.0 seconds of speech", text(home, R.id.translationRecordSourceText));
        assertEquals("[en-us] [zh-cn] 2.0 seconds of speech", text(home, R.id.translationRecordTargetText));
        assertEquals("Chinese → English", text(home, R.id.translationRecordTime));
    }

    @Test
    public void thePhoneMicrophoneIsRefusedWithoutMembershipAndWithoutTimeLeft() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.signedIn();
        Host.tap("Later");
        View record = home.findViewById(R.id.home_start_mic_icon);
        record.performClick();
        Host.waitFor("the answer", () -> Host.toast() != null);
        assertEquals(home.getString(R.string.microphone_membership_required), Host.toast());

        // The test edits the server's account directly: a member whose used seconds equal
        // FREE_SECONDS has none left, so the second tap must end in quota_exhausted.
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        account.member = true;
        account.usedSeconds = Account.FREE_SECONDS;
        record.performClick();
        Host.waitFor("the answer", () -> home.getString(R.string.quota_exhausted).equals(Host.toast()));
        assertFalse(home.homeRecordingActive);
        // A null last request shows the refusal came before any microphone permission was asked.
        assertNull(Shadows.shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void aRecordPlaysThroughTextToSpeechAndPickingItsWordSavesItToTheNewWordsBook() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.memberRecords(server, 1000);
        Host.waitFor("the record", () -> home.findViewById(R.id.translationRecordTargetText) != null
                && ((TextView) home.findViewById(R.id.translationRecordTargetText)).length() > 0);
        stop(home);
        // The speaker counts only bytes played from this point, and served is the server's media
        // count now, so both measure only what the next taps cause.
        AtomicLong played = Host.speaker();
        int served = server.media.size();

        View play = home.findViewById(R.id.translationRecordDeleteIcon);
        assertEquals("Play", play.getContentDescription());
        play.performClick();
        Host.waitFor("the speech", () -> played.get() > 0);
        // One more media item on the server shows the Play tap fetched its speech there.
        assertEquals(served + 1, server.media.size());

        TextView target = home.findViewById(R.id.translationRecordTargetText);
        // Two characters into "seconds" lands inside the word rather than on its edge; picking it
        // speaks it, which is the second media fetch awaited next.
        Host.tapWord(target, target.getText().toString().indexOf("seconds") + 2);
        Host.waitFor("the word spoken", () -> server.media.size() == served + 2);
        // The book is built after the pick, so it must load the saved word when it is set up.
        NewWordsActivity book = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        Host.waitFor("the word in the new-words book", () -> Host.shows(book, "seconds"));
    }

    @Test
    public void aDragOverARecordPicksNoWordAndAWordPickedWhileAnotherWaitsForItsSpeechKeepsTheMicrophonePaused() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.memberRecords(server, 1000);
        Host.waitFor("the record", () -> home.findViewById(R.id.translationRecordTargetText) != null
                && ((TextView) home.findViewById(R.id.translationRecordTargetText)).length() > 0);
        stop(home);
        SelectableWordTextView target = home.findViewById(R.id.translationRecordTargetText);
        int word = target.getText().toString().indexOf("seconds") + 2;

        // A finger that comes down below the word, moves up onto it and lifts picks nothing.
        float[] at = Host.wordPoint(target, word);
        long time = SystemClock.uptimeMillis();
        // The finger comes down 100 pixels below the word, and a selectionStart of -1 afterwards
        // means no word was picked.
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1] + 100, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_MOVE, at[0], at[1], 0));
        target.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals(-1, target.selectionStart);

        // The server answers nothing while the test holds it, so the speech of both words waits.
        synchronized (server) {
            Host.tapWord(target, word);
            Host.tapWord(target, target.getText().toString().indexOf("speech") + 2);
            // Idling runs the taps' main-thread work while the server is still held, so neither
            // word's speech has arrived yet.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home.inputPaused);
        }
        // Once the lock is released the speech arrives, and input resumes only after it has
        // played.
        Host.waitFor("the speech played", () -> !home.inputPaused);
    }

    @Test
    public void tenSecondsOfRecordingTakeTenSecondsOffTheAccountOnTheServer() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.memberRecords(server, 500);
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        long start = SystemClock.elapsedRealtime();
        // The 400 ms past ten seconds let the tenth second of recording finish before the stop.
        Host.waitFor("ten seconds", () -> SystemClock.elapsedRealtime() - start >= 10_400);
        stop(home);
        // The charge reaches the server after the stop, so the test waits for it instead of
        // reading it at once.
        Host.waitFor("the charge", () -> account.usedSeconds >= 10);
        // Clearing the source removes the tone feed that speak installed, so it does not reach
        // later tests in the same JVM.
        ShadowAudioRecord.clearSource();

        // Exactly 10 shows that the extra 400 ms were not charged as an eleventh second, even
        // though the tone lasted only 500 ms of that time.
        assertEquals(10, account.usedSeconds);
        assertEquals(Account.FREE_SECONDS - 10, account.remainingSeconds());
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
