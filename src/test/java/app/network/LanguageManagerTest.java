/*
 * Checks how the language manager turns saved, system and raw locale codes into catalogue entries,
 * with the device locale set through Robolectric qualifiers and the manager's own preferences read
 * and written directly.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import app.settings.LanguageSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LanguageManagerTest {
    private LanguageManager manager;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The cache is static, so it is cleared to keep one test's lookups out of the next.
        LanguageManager.cache.clear();
        manager = new LanguageManager(RuntimeEnvironment.getApplication());
        preferences = manager.preferences();
    }

    @Test
    public void savedCodesAreResolvedAgainstTheCatalogue() {
        LanguageSettings defaults = manager.loadLanguageSettings();
        assertEquals("zh-CN", defaults.sourceLanguage);
        assertEquals("en-US", defaults.targetLanguage);
        assertEquals("en-US", defaults.languageCode);

        // Each saved code resolves differently: en_GB has its underscore turned into en-GB, bare
        // pt becomes pt-BR, and the unknown xx-YY falls back to en-US.
        preferences.edit()
                .putString("recognition_language_code", "en_GB")
                .putString("translation_language_code", "pt")
                .putString("native_language_code", "xx-YY")
                .apply();
        LanguageSettings saved = manager.loadLanguageSettings();
        assertEquals("en-GB", saved.sourceLanguage);
        assertEquals("pt-BR", saved.targetLanguage);
        assertEquals("en-US", saved.nativeLanguageCode);
    }

    @Test
    public void chineseVariantsMapToTheirCatalogueCodes() {
        // Chinese regions map to catalogue codes: Singapore to zh-CN, Hant Macau to zh-HK; en-AU
        // falls back to en-US, and a blank code finds nothing.
        assertEquals("zh-CN", manager.findLanguage("zh-SG").code);
        assertEquals("zh-HK", manager.findLanguage("zh-Hant-MO").code);
        assertEquals("zh-TW", manager.findLanguage("zh_TW").code);
        assertEquals("en-US", manager.findLanguage("en-AU").code);
        assertNull(manager.findLanguage(" "));
        assertEquals("Japanese", manager.findLanguage("ja-JP").englishName);
    }

    @Test
    public void theSystemLanguageIsStoredOnFirstUse() {
        // The first call stores the system code and records that the language was not picked by
        // hand.
        assertEquals("en-US", manager.resolveSystemLanguage());
        assertEquals("en-US", preferences.getString("system_language_code", null));
        assertFalse(preferences.getBoolean("app_language_manually_selected", true));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aStoredHongKongChineseGivesWayToTheSystemUnlessChosenByHand() {
        preferences.edit().putString("system_language_code", "zh-HK").apply();
        // Under a zh-CN system a stored zh-HK is replaced by zh-CN, but once the manual flag is
        // set the stored zh-HK is kept.
        assertEquals("zh-CN", manager.resolveSystemLanguage());
        assertEquals("zh-CN", preferences.getString("system_language_code", null));

        preferences.edit().putString("system_language_code", "zh-HK").putBoolean("app_language_manually_selected", true).apply();
        assertEquals("zh-HK", manager.resolveSystemLanguage());
    }
}
