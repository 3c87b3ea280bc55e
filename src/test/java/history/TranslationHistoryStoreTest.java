package history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationHistoryStoreTest {

    @Test
    public void savedRecordsComeBackInOrderWithTheirTexts() {
        TranslationHistoryStore store = new TranslationHistoryStore(RuntimeEnvironment.getApplication(), 0);
        ArrayList<TranslationRecord> records = new ArrayList<>();
        records.add(new TranslationRecord(1L, "t1", "zh-CN", "en-US", "zh→en", 100L, "你好", "Hello", 0, null));
        records.add(new TranslationRecord(2L, "t2", "en-US", "zh-CN", "en→zh", 200L, "Thanks", "谢谢", 0, null));
        store.saveRecords(records);

        ArrayList<TranslationRecord> loaded = store.loadRecords();
        assertEquals(2, loaded.size());
        assertEquals("Hello", loaded.get(0).translatedText);
        assertEquals("en-US", loaded.get(1).sourceLanguageCode);
        assertEquals("谢谢", loaded.get(1).translatedText);
    }
}
