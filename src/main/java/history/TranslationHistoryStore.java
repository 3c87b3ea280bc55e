/*
 * Persists the translation history as a JSON array in the app-private file
 * home_translation_records.json, using the application context taken at construction. loadRecords
 * parses that file back into TranslationRecord objects and fills in missing language codes and
 * defaults. saveRecords rewrites the whole file from a list, so a load, edit and save round trip
 * keeps the records in array order. The class also acts as the EmojiCompat metadata loader and
 * hands that work to a background executor with at most one thread.
 */
package history;

import app.home.listeners.DispatchRunnable;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.emoji2.text.EmojiCompat;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationHistoryStore implements EmojiCompat.MetadataRepoLoader {
    public final Context appContext;

    public TranslationHistoryStore(ContextWrapper contextWrapper) {
        this.appContext = contextWrapper.getApplicationContext();
    }

    /**
     * Returns an empty list when the file is missing, empty or unreadable, or when its text is not
     * a JSON array; array elements that are not objects are skipped.
     */
    public ArrayList<TranslationRecord> loadRecords() {
        ArrayList<TranslationRecord> list = new ArrayList<>();
        try (FileInputStream stream = this.appContext.openFileInput("home_translation_records.json")) {
            byte[] buffer = new byte[stream.available()];
            int read = stream.read(buffer);
            if (read > 0) {
                JSONArray array = new JSONArray(new String(buffer, 0, read, StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String sourceCode = object.optString("source_language_code");
                        String translatedCode = object.optString("translated_language_code");
                        String languagePair = object.optString("language_pair");
                        // Records without language codes get them from the pair label.
                        if (sourceCode.isEmpty() || translatedCode.isEmpty()) {
                            // When the label contains both escaped labels and begins with the
                            // first two characters of the second one, the source becomes en-US and
                            // the target zh-CN. Any other label, including an empty one, gives
                            // zh-CN to en-US, and both codes are replaced even when only one was
                            // missing.
                            if (languagePair.contains("\u4e2d\u6587\uff08\u7b80\u4f53\uff09")
                                    && languagePair.contains("\u82f1\u8bed\uff08\u7f8e\u56fd\uff09")
                                    && languagePair.startsWith("\u82f1\u8bed")) {
                                translatedCode = "zh-CN";
                                sourceCode = "en-US";
                            } else {
                                sourceCode = "zh-CN";
                                translatedCode = "en-US";
                            }
                        }
                        // Missing numeric keys read as 0 through optLong and optInt.
                        long recordId = object.optLong("record_id");
                        String rawTurnId = object.optString("turn_id");
                        // A missing or blank turn_id gives null; a null turnId is dropped by put
                        // when saving, so it reads back as null again.
                        String turnId = null;
                        if (rawTurnId != null) {
                            String trimmed = rawTurnId.trim();
                            if (!trimmed.isEmpty()) {
                                turnId = trimmed;
                            }
                        }
                        long createdAt = object.optLong("created_at");
                        String sourceText = object.optString("source_text");
                        String translatedText = object.optString("translated_text");
                        int backgroundColorResId = object.optInt("background_color_res_id");
                        // Only a missing image_url key gets the __pending__ marker; a stored empty
                        // string stays empty.
                        String imageUrl = object.optString("image_url", "__pending__");
                        list.add(new TranslationRecord(recordId, turnId, sourceCode, translatedCode, languagePair, createdAt, sourceText, translatedText, backgroundColorResId, imageUrl));
                    }
                }
            }
        } catch (IOException | JSONException e) {
        }
        return list;
    }

    /**
     * Every element must be a TranslationRecord or the cast throws. The file is replaced rather
     * than appended to, so the list must hold the full history.
     */
    public void saveRecords(ArrayList records) {
        JSONArray array = new JSONArray();
        Iterator it = records.iterator();
        while (it.hasNext()) {
            TranslationRecord record = (TranslationRecord) it.next();
            JSONObject object = new JSONObject();
            try {
                object.put("record_id", record.recordId);
                object.put("turn_id", record.turnId);
                object.put("source_language_code", record.sourceLanguageCode);
                object.put("translated_language_code", record.translatedLanguageCode);
                object.put("language_pair", record.languagePair);
                object.put("created_at", record.createdAt);
                object.put("source_text", record.sourceText);
                object.put("translated_text", record.translatedText);
                object.put("background_color_res_id", record.backgroundColorResId);
                object.put("image_url", record.imageUrl);
            } catch (JSONException e) {
                continue;
            }
            array.put(object);
        }
        // I/O errors from opening, writing or closing are caught here and not passed on to the
        // caller.
        try {
            // Mode 0 is private mode, which overwrites any existing file.
            FileOutputStream stream = this.appContext.openFileOutput("home_translation_records.json", 0);
            try {
                stream.write(array.toString().getBytes(StandardCharsets.UTF_8));
                stream.flush();
            } catch (Throwable th) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    public TranslationHistoryStore(SentenceTestActivity sentenceTestActivity) {
        this.appContext = sentenceTestActivity.getApplicationContext();
    }

    public TranslationHistoryStore(Context context, int kind) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void load(EmojiCompat.MetadataRepoLoaderCallback emojiCompatListener) {
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "EmojiCompatInitializer");
            thread.setPriority(10);
            return thread;
        };
        // The pool has at most one thread, named EmojiCompatInitializer and given maximum
        // priority, which starts on demand and exits after 15 idle seconds because core threads
        // may time out; the runnable receives the executor along with this store and the callback.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new DispatchRunnable(this, emojiCompatListener, threadPoolExecutor, 17));
    }
}
