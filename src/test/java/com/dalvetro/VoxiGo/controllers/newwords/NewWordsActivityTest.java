package com.dalvetro.VoxiGo.controllers.newwords;

import static org.junit.Assert.assertEquals;

import app.cache.CacheChecker;

import history.TranslationDraft;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewWordsActivityTest {

    @Test
    public void removingASavedWordTakesOneStoredCopyOfIt() throws Exception {
        NewWordsActivity activity = Robolectric.buildActivity(NewWordsActivity.class).setup().get();
        CacheChecker store = (CacheChecker) activity.manager.second;
        TranslationDraft apple = new TranslationDraft("", "apple", "en-US", "zh-CN", 10L, "苹果", "zh-CN", "");
        TranslationDraft pear = new TranslationDraft("", "pear", "en-US", "zh-CN", 20L, "梨", "zh-CN", "");
        JSONArray entries = new JSONArray();
        for (TranslationDraft draft : new TranslationDraft[] {apple, apple, pear}) {
            JSONObject entry = new JSONObject();
            CacheChecker.writeEntry(entry, draft);
            entries.put(entry);
        }
        store.writeEntries(entries);

        activity.manager.removeSavedEntries(Collections.singletonList(apple));

        JSONArray left = store.readEntries();
        assertEquals(2, left.length());
        assertEquals("apple", left.getJSONObject(0).getString("text"));
        assertEquals("pear", left.getJSONObject(1).getString("text"));
    }
}
