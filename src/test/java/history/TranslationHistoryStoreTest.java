/*
 * Robolectric tests of the translation history store. The first test saves two records and checks
 * they load back in the same order with their texts intact, including Chinese text. The second
 * test registers a system font provider for the emoji font intent in the shadow package manager.
 * It then checks that the store's load method calls one of EmojiCompat's metadata callbacks within
 * five seconds.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TranslationHistoryStoreTest {

    @Test
    public void savedRecordsComeBackInOrderWithTheirTexts() {
        TranslationHistoryStore store = new TranslationHistoryStore(RuntimeEnvironment.getApplication(), 0);
        ArrayList<TranslationRecord> records = new ArrayList<>();
        records.add(new TranslationRecord(1L, "t1", "zh-CN", "en-US", "zh→en", 100L, "你好", "Hello", 0, null));
        records.add(new TranslationRecord(2L, "t2", "en-US", "zh-CN", "en→zh", 200L, "Thanks", "谢谢", 0, null));
        store.saveRecords(records);

        // Index 0 must be the first record saved ("Hello") and index 1 the second. So the store
        // keeps save order, and non-ASCII text survives the round trip.
        ArrayList<TranslationRecord> loaded = store.loadRecords();
        assertEquals(2, loaded.size());
        assertEquals("Hello", loaded.get(0).translatedText);
        assertEquals("en-US", loaded.get(1).sourceLanguageCode);
        assertEquals("谢谢", loaded.get(1).translatedText);
    }

    @Test
    public void theEmojiFontLoadTellsItsCallerHowTheFontProviderAnswered() throws Exception {
        // A system font provider is listed, but nothing answers under its authority.
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "fonts.example";
        provider.providerInfo.packageName = "fonts.example";
        provider.providerInfo.applicationInfo = new ApplicationInfo();
        // EmojiCompat's default config only uses font providers whose application carries
        // FLAG_SYSTEM. Without this flag the provider would not be picked up at all.
        provider.providerInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo fonts = new PackageInfo();
        fonts.packageName = "fonts.example";
        // The provider package is installed with one signature because the default config builds
        // its font request from the package's signatures.
        fonts.signatures = new Signature[]{new Signature(new byte[]{1})};
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The provider is listed for the "androidx.content.action.LOAD_EMOJI_FONT" action, which
        // is the action EmojiCompat's default config queries.
        packages.addResolveInfoForIntent(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), provider);
        packages.installPackage(fonts);

        // Both callbacks count down this latch of one. The test therefore passes whether the load
        // succeeds or fails, and fails only if neither callback is called.
        CountDownLatch answered = new CountDownLatch(1);
        new TranslationHistoryStore(RuntimeEnvironment.getApplication(), 0).load(new EmojiCompat.MetadataRepoLoaderCallback() {
            @Override
            public void onLoaded(MetadataRepo metadataRepo) {
                answered.countDown();
            }

            @Override
            public void onFailed(Throwable throwable) {
                answered.countDown();
            }
        });
        // await returns false once the 5 seconds pass with the count still at one, and that fails
        // the assertion.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
    }
}
