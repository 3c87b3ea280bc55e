/*
 * Checks that tapping a language in the native-language picker saves its code, returns RESULT_OK
 * with native_language_updated set and finishes the picker.
 */
package com.dalvetro.VoxiGo.controllers.settings.nativelanguage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.network.LanguageManager;

import com.dalvetro.VoxiGo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeLanguagePickerActivityTest {

    @Test
    public void pickingANativeLanguageStoresItAndTellsTheSettings() {
        NativeLanguagePickerActivity picker = Robolectric.buildActivity(NativeLanguagePickerActivity.class).setup().get();
        // The list fills asynchronously, so the tap waits for its first rows.
        Host.waitFor("the languages", () -> picker.listView.getChildCount() > 0);

        Host.tap(picker, "French (France)");

        // French (France) is stored under the code fr-FR.
        assertEquals("fr-FR", new LanguageManager(picker).preferences().getString("native_language_code", ""));
        ShadowActivity answer = Shadows.shadowOf(picker);
        assertEquals(Activity.RESULT_OK, answer.getResultCode());
        assertTrue(answer.getResultIntent().getBooleanExtra("native_language_updated", false));
        assertTrue(picker.isFinishing());
    }
}
