/*
 * Robolectric tests of scene practice, the sentence test and the saved-words book, each run
 * against the StandInServer from Host.online(). scenes() opens scene practice with a leftward
 * swipe from the right edge of home, and hotelSentences() goes on from there into the hotel
 * scene's sentences, so two tests share that path. Audio is simulated at both ends: Host.speaker()
 * counts the bytes played, while earbuds.speak and Host.speak feed milliseconds of speech into the
 * earbuds or the phone microphone. Every step that depends on the server or on audio waits through
 * Host.waitFor.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.Account;
import standin.Earbuds;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest extends HostTest {

    /** A swipe in from the right edge, the finger going on past the threshold, opens scene practice once. */
    private static FenmeTroActivity scenes(HomeActivity home) {
        // The drag runs from x 318 to x 80 at height 140, a leftward swipe that starts at the
        // right edge.
        Host.swipe(home, 318, 140, 80, 140);
        FenmeTroActivity scenes = Host.open(home, FenmeTroActivity.class);
        // No second activity is queued, so the single swipe opened practice only once.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        Host.waitFor("the scenes", () -> Host.shows(scenes, "At the airport"));
        return scenes;
    }


    /** The hotel scene's sentence test, opened from scene practice, its sentences shown. */
    private static SentenceTestActivity hotelSentences(HomeActivity home) {
        FenmeTroActivity scenes = scenes(home);
        Host.tap(scenes, "At the hotel");
        SentenceTestActivity test = Host.open(scenes, SentenceTestActivity.class);
        Host.waitFor("the sentences", () -> Host.shows(test, "I have a reservation."));
        return test;
    }

    /**
     * The view under id must be a TextView, or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theScenesComeInPagesAFavouriteIsSelectedAndADeletedSceneIsGone() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.signedIn();
        // Taps Later on the prompt shown at this point, so it does not sit over the screens that
        // follow.
        Host.tap("Later");
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        FenmeTroActivity scenes = scenes(home);
        ListView list = scenes.listView;
        // The total scene count and the per-item learned time, as the first page shows them.
        assertEquals("22", text(scenes, R.id.scene_train_help_subtitle_1));
        assertEquals("60 s", text(scenes, R.id.scene_train_item_learned_text));
        int firstPage = list.getAdapter().getCount();
        // Selecting the last loaded row asks for the next page, which brings two more scenes.
        list.setSelection(firstPage - 1);
        Host.waitFor("the second page", () -> list.getAdapter().getCount() == firstPage + 2);

        list.setSelection(0);
        Host.waitFor("the top of the list", () -> Host.shows(scenes, "At the airport"));
        // Adding the airport scene, id 1 on the account, to the favourites makes the favourite
        // count 1.
        Host.tap(scenes, "Add");
        Host.waitFor("the favourite", () -> "1".equals(text(scenes, R.id.scene_train_help_subtitle_2)));
        assertTrue(account.favoriteScenes.contains(1));
        // The Selected filter shows only favourites, so the airport stays and the hotel goes.
        Host.tap(scenes, "Selected");
        Host.waitFor("the selected scenes", () -> !Host.shows(scenes, "At the hotel") && Host.shows(scenes, "At the airport"));

        Host.tap(scenes, "All scenes");
        Host.waitFor("all scenes", () -> Host.shows(scenes, "At the hotel"));
        // Deleting scene 1 drops the total from 22 to 21 and takes the airport off the list.
        Host.tap(scenes, "Delete");
        Host.waitFor("the deletion", () -> "21".equals(text(scenes, R.id.scene_train_help_subtitle_1)));
        assertTrue(account.deletedScenes.contains(1));
        assertTrue(!Host.shows(scenes, "At the airport"));
    }

    @Test
    public void aSceneOpensItsSentencesAndPracticeWithTheEarbudsScoresWhatWasSaid() throws Exception {
        Host.online();
        // Earbuds are created before sign-in so that home signs in with them connected.
        Earbuds earbuds = Host.earbuds(31);
        HomeActivity home = Host.signedInWith(earbuds);
        SentenceTestActivity test = hotelSentences(home);
        // The hotel scene holds two sentences; the first is shown along with its Chinese
        // translation.
        assertEquals("1/2", text(test, R.id.ss_progress_text));
        assertEquals("我有预订。", text(test, R.id.ss_translation_text));

        // Counts only the bytes played from here on, so that the practice's own playback is what
        // gets measured.
        AtomicLong played = Host.speaker();
        Host.tap(test, "Start or stop practice");
        // The practice's microphone indicator turns to listening and the sentence is played first
        // (1.26 s of speech, 40320 bytes); once it has played out, the user repeats it.
        Host.waitFor("the practice listening", test::isSessionReady);
        // Besides the byte count, the playback session must also be over before any speech is fed
        // in.
        Host.waitFor("the sentence played", () -> played.get() >= 40320 && test.playbackState.sessionId == -1);
        // Feeds 2000 ms of speech from the earbuds; the recognised text then ends with "2.0
        // seconds of speech", the same length in seconds to one decimal.
        earbuds.speak(2000);
        Host.waitFor("the sentence heard", () -> text(test, R.id.ss_english_text).endsWith("2.0 seconds of speech"));
        // Any score other than zero shows that the spoken sentence was scored.
        assertNotEquals("Score: 0", text(test, R.id.ss_score_text));
    }

    @Test
    public void aMemberPractisesASentenceWithThePhoneMicrophoneAndIsScored() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.signedIn();
        Host.tap("Later");
        // Membership is set on the server account before the sentence test is opened.
        server.account(TokenManager.INSTANCE.accessToken).member = true;
        SentenceTestActivity test = hotelSentences(home);

        // The room is quiet while the sentence plays; then the user repeats it.
        Host.speak(0);
        AtomicLong played = Host.speaker();
        Host.tap(test, "Start or stop practice");
        // The app's own prompt is allowed first, and then the system permission request is
        // answered as granted.
        Host.tap("Allow");
        Host.answerPermissions(test, true);
        Host.waitFor("the practice listening", test::isSessionReady);
        Host.waitFor("the sentence played", () -> played.get() >= 40320);
        Host.speak(2000);
        Host.waitFor("the sentence heard", () -> text(test, R.id.ss_english_text).endsWith("2.0 seconds of speech"));
        assertNotEquals("Score: 0", text(test, R.id.ss_score_text));
        // A second tap on the same control stops the practice.
        Host.tap(test, "Start or stop practice");
        Host.waitFor("the practice stopped", () -> !test.running);
    }

    @Test
    public void aSavedWordTranslatesPlaysAndPracticeSendsItAndRemovesIt() throws Exception {
        StandInServer server = Host.online();
        // Earbuds are linked over classic Bluetooth before home opens.
        Host.earbuds(32).linkClassic();
        // Home opens for a member with 1000 in records on the server, and the record's text is
        // awaited below.
        HomeActivity home = Host.memberRecords(server, 1000);
        Host.waitFor("the record", () -> home.findViewById(R.id.translationRecordTargetText) != null
                && ((TextView) home.findViewById(R.id.translationRecordTargetText)).length() > 0);
        // This tap ends the recording that home is in, which the wait below confirms.
        home.findViewById(R.id.home_start_mic_icon).performClick();
        Host.waitFor("the recording to stop", () -> !home.homeRecordingActive);
        TextView target = home.findViewById(R.id.translationRecordTargetText);
        // The media count is taken before the tap, so a new request for the word's audio shows up
        // as growth.
        int served = server.media.size();
        // The offset two characters into "seconds" lands inside that word, so the tap picks that
        // word.
        Host.tapWord(target, target.getText().toString().indexOf("seconds") + 2);
        Host.waitFor("the word spoken", () -> server.media.size() > served);

        // The drag runs from x 2 to x 200, a rightward swipe from the left edge that opens the
        // saved words.
        Host.swipe(home, 2, 140, 200, 140);
        NewWordsActivity words = Host.open(home, NewWordsActivity.class);
        Host.waitFor("the translation", () -> Host.shows(words, "[en-us] seconds"));
        AtomicLong played = Host.speaker();
        Host.tap(words, "Play this word");
        // Any byte played counts as the word having been played.
        Host.waitFor("the word played", () -> played.get() > 0);

        Host.tap(words, "Practice");
        // The toast must equal the app's own practice-sent string.
        Host.waitFor("the words sent", () -> words.getString(R.string.new_words_practice_sent).equals(Host.toast()));
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        assertEquals("seconds", account.practiceWords.get(0));
        // After it is sent, the word no longer shows in the book.
        assertTrue(!Host.shows(words, "seconds"));
    }
}
