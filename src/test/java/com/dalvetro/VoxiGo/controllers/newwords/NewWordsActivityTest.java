/*
 * Tests of the saved-words book that seed its store directly. An activity is built, the
 * CacheChecker behind manager.second is filled through CacheChecker.writeEntry and writeEntries,
 * and a fresh activity is then built that must read those entries back in. The tests cover
 * removing one copy of a word stored twice, a translation and a picture that both answer for the
 * same word, and a language picker result flowing back into the book.
 */
package com.dalvetro.VoxiGo.controllers.newwords;

import static org.junit.Assert.assertEquals;

import app.cache.CacheChecker;
import app.network.ApiClient;
import app.newwords.callbacks.NewWordListAdapter;
import app.newwords.callbacks.NewWordsResponseHandler;

import history.TranslationDraft;

import java.io.File;
import java.util.Collections;

import android.content.Intent;

import com.dalvetro.VoxiGo.Host;
import com.dalvetro.VoxiGo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NewWordsActivityTest {

    @Test
    public void removingASavedWordTakesOneStoredCopyOfIt() throws Exception {
        NewWordsActivity activity = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        // The book's store is the manager's second member, cast to CacheChecker.
        CacheChecker store = (CacheChecker) activity.manager.second;
        TranslationDraft apple = new TranslationDraft("", "apple", "en-US", "zh-CN", 10L, "苹果", "zh-CN", "");
        TranslationDraft pear = new TranslationDraft("", "pear", "en-US", "zh-CN", 20L, "梨", "zh-CN", "");
        JSONArray entries = new JSONArray();
        // Apple is stored twice and pear once.
        for (TranslationDraft draft : new TranslationDraft[] {apple, apple, pear}) {
            JSONObject entry = new JSONObject();
            CacheChecker.writeEntry(entry, draft);
            entries.put(entry);
        }
        store.writeEntries(entries);

        // One apple is removed.
        activity.manager.removeSavedEntries(Collections.singletonList(apple));

        JSONArray left = store.readEntries();
        // Three entries less the one removed leaves two, still in stored order: apple, then pear.
        assertEquals(2, left.length());
        assertEquals("apple", left.getJSONObject(0).getString("text"));
        assertEquals("pear", left.getJSONObject(1).getString("text"));
    }

    @Test
    public void aWordsPictureArrivingAfterItsTranslationKeepsTheTranslation() throws Exception {
        // This first activity only serves to reach the store; the book below is built after the
        // word is written, so the book loads it.
        NewWordsActivity seed = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        CacheChecker store = (CacheChecker) seed.manager.second;
        JSONObject entry = new JSONObject();
        CacheChecker.writeEntry(entry, new TranslationDraft("w1", "apple", "en-US", "zh-CN", 10L, "", "", ""));
        store.writeEntries(new JSONArray().put(entry));
        NewWordsActivity book = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        // Both requests leave with the word as it was; the translation answers first.
        TranslationDraft asked = (TranslationDraft) book.allWords.get(0);
        String key = NewWordListAdapter.keyOf(asked);
        // A reply with code 1 and a translated_text is handed to the handler as a successful
        // answer.
        new NewWordsResponseHandler(book, key, ApiClient.INSTANCE, asked, "zh-CN")
                .onSuccess(new JSONObject().put("code", 1).put("data", new JSONObject().put("translated_text", "苹果")));
        File picture = new File(book.getFilesDir(), "new_words_images/apple.png");
        // The picture arrives with the same stale draft, after the translation has already landed.
        book.applyDownloadedImage(asked, key, picture.getPath());

        TranslationDraft shown = (TranslationDraft) book.allWords.get(0);
        // The shown word keeps the translation in sourceText and gains the picture's path in
        // imageUrl.
        assertEquals("苹果", shown.sourceText);
        assertEquals(picture.getPath(), shown.imageUrl);
        // The stored entry keeps the translation as well.
        assertEquals("苹果", store.readEntries().getJSONObject(0).getString("translation"));
    }

    @Test
    public void theLanguagePickerReturnsTheChosenLanguageToTheBook() throws Exception {
        NewWordsActivity seed = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        JSONArray entries = new JSONArray();
        // Two words with the source languages en-US and es-ES give the book two languages to
        // choose from.
        for (TranslationDraft draft : new TranslationDraft[] {
                new TranslationDraft("", "apple", "en-US", "zh-CN", 10L, "苹果", "zh-CN", ""),
                new TranslationDraft("", "manzana", "es-ES", "en-US", 20L, "apple", "en-US", "")}) {
            JSONObject entry = new JSONObject();
            CacheChecker.writeEntry(entry, draft);
            entries.put(entry);
        }
        ((CacheChecker) seed.manager.second).writeEntries(entries);
        NewWordsActivity book = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        Host.waitFor("the words' languages", () -> !book.languageChoices.isEmpty());
        // The book starts on English.
        assertEquals("English", book.languageLabel.getText().toString());

        book.findViewById(R.id.languageButton).performClick();
        // The language button starts the picker for a result, and that request intent is replayed
        // into a picker built here.
        Intent request = Shadows.shadowOf(book).getNextStartedActivityForResult().intent;
        NewWordsLanguagePickerActivity picker = Robolectric.buildActivity(NewWordsLanguagePickerActivity.class, request).setup().get();
        Host.waitFor("the languages", () -> picker.languageListView.getChildCount() > 0);
        Host.tap(picker, "Spanish");
        Host.tap(picker, "Done");
        ShadowActivity answer = Shadows.shadowOf(picker);
        // The picker's result code and intent are fed back into the book as its activity result.
        Shadows.shadowOf(book).receiveResult(request, answer.getResultCode(), answer.getResultIntent());

        // Spanish is stored as the code es and labelled in its own language.
        assertEquals("es", book.languageCode);
        assertEquals("español", book.languageLabel.getText().toString());
    }
}
