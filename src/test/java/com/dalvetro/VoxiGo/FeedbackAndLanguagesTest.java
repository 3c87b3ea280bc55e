/*
 * Checks two settings flows against the server from Host.online(). Feedback is refused with a
 * dialog while its description is empty, and is later sent with two picked pictures and a log
 * file. A recognition language chosen from the popup list is stored under
 * recognition_language_code and reported back in the activity result.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.network.LanguageManager;

import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndLanguagesTest extends HostTest {

    @Test
    public void feedbackWithTwoPicturesAndTheLogsReachesTheServerWithEachFieldInItsPlace() throws Exception {
        StandInServer server = Host.online();
        HomeActivity home = Host.signedIn();
        home.findViewById(R.id.home_settings_button).performClick();
        SettingsActivity settings = Host.open(home, SettingsActivity.class);
        ListView rows = settings.findViewById(R.id.feedback_list);
        // Host.tapRow returns the intent the feedback row started, and the feedback page is built
        // from it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, Host.tapRow(settings, rows, 7)).setup().get();

        feedback.phoneInput.setText("13000000000");
        Host.tap(feedback, "Submit");
        // A phone number without a description is refused with a dialog, and nothing reaches the
        // server.
        assertNotNull(Host.find(Host.dialog().getWindow().getDecorView(), "Please describe the problem."));
        Host.tap("OK");
        assertTrue(server.feedback.isEmpty());

        feedback.descriptionInput.setText("The earbuds lose the link.");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each pass registers a separate document URI that serves the same PNG bytes, then picks
        // it through ACTION_OPEN_DOCUMENT.
        for (int i = 1; i <= 2; i++) {
            Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fphoto" + i + ".png");
            Shadows.shadowOf(feedback.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(png.toByteArray()));
            Host.tap(feedback, "+");
            Intent pick = Shadows.shadowOf(feedback).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            Shadows.shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        }
        feedback.includeLogCheckBox.setChecked(true);
        Host.tap(feedback, "Submit");

        Host.waitFor("the feedback", () -> !server.feedback.isEmpty());
        JSONObject sent = server.feedback.get(0);
        assertEquals("The earbuds lose the link.", sent.getString("issue_description"));
        assertEquals("13000000000", sent.getString("contact_phone"));
        JSONArray attachments = sent.getJSONArray("attachments");
        // Three attachments are the two pictures plus the log, which comes last and ends in .txt.
        assertEquals(3, attachments.length());
        assertTrue(attachments.getString(2).endsWith(".txt"));
        Host.waitFor("the thanks", () -> Host.find(Host.dialog().getWindow().getDecorView(), "Thank you! Your feedback was sent.") != null);
    }

    @Test
    public void aRecognitionLanguagePickedFromTheListIsStored() throws Exception {
        Host.online();
        HomeActivity home = Host.signedIn();
        Host.tap(home, "Chinese");
        Intent request = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        RecognitionLanguageSettingsActivity languages = Robolectric.buildActivity(RecognitionLanguageSettingsActivity.class, request)
                .setup().windowFocusChanged(true).get();

        Host.tap(languages, "Chinese (Simplified)");
        // The language list is the popup held by popupHolder, cast to PopupWindow to check that it
        // is showing.
        PopupWindow list = (PopupWindow) languages.popupHolder.popupWindow;
        assertTrue(list.isShowing());
        Host.tap(Host.find(list.getContentView(), "Chinese (Traditional)"));
        Host.tap(languages, "Done");

        // The Traditional Chinese choice is stored as zh-TW under recognition_language_code.
        assertEquals("zh-TW", new LanguageManager(languages).preferences().getString("recognition_language_code", ""));
        ShadowActivity answer = Shadows.shadowOf(languages);
        assertEquals(Activity.RESULT_OK, answer.getResultCode());
        // The caller learns of the change from RESULT_OK together with settings_updated set to
        // true.
        assertTrue(answer.getResultIntent().getBooleanExtra("settings_updated", false));
    }
}
