/*
 * Checks that choosing a language other than the current one stores it, marks it as chosen by hand
 * and restarts the home screen.
 */
package com.dalvetro.VoxiGo.controllers.settings.applanguage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.language.LanguageListItem;
import app.network.LanguageManager;

import com.dalvetro.VoxiGo.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppLanguageActivityTest {

    @Test
    public void pickingAnotherLanguageStoresItAndRestartsTheHomeScreen() {
        AppLanguageActivity activity = Robolectric.buildActivity(AppLanguageActivity.class).setup().get();
        LanguageManager languages = new LanguageManager(activity);
        // The language in effect before the pick, normalised so that tags compare alike.
        String current = LanguageManager.normalizeTag(languages.resolveSystemLanguage());
        // Section headers carry no language.
        int position = 0;
        // Skips section headers, whose entry is null, and skips the current language, so that the
        // click really changes the language.
        while (activity.adapter.items.get(position).entry == null
                || LanguageManager.normalizeTag(activity.adapter.items.get(position).entry.code).equals(current)) {
            position++;
        }
        LanguageListItem picked = activity.adapter.items.get(position);

        // The click is dispatched by position, with no row view.
        activity.listView.performItemClick(null, position, position);

        // A fresh LanguageManager now resolves to the picked language, so the choice was stored
        // rather than only held in memory.
        assertEquals(LanguageManager.normalizeTag(picked.entry.code),
                LanguageManager.normalizeTag(new LanguageManager(activity).resolveSystemLanguage()));
        assertTrue(languages.preferences().getBoolean("app_language_manually_selected", false));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
