package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.network.UserSessionManager;
import history.TranslationDraft;

/**
 * The new-words book's store: the saved words as one JSON array in the app's preferences. An
 * entry holds its "id", the word ("text") and its language ("text_language_code"), the language to
 * translate into ("target_language_code"), when it was picked ("selected_at"), the "translation"
 * with its language ("translation_language_code") and the picture ("image_url"). Callers lock on
 * the store around a read, change and write. Kind 1 is the store; the shared one is kind 2.
 */
public final class CacheChecker {
    public final Context context;
    public final int kind;

    public CacheChecker(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public final SharedPreferences preferences() {
        return context.getSharedPreferences("new_words_store", 0);
    }

    /** The stored entries; an empty array when there are none or they cannot be read. */
    public final JSONArray readEntries() {
        try {
            return new JSONArray(preferences().getString("entries", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public final boolean writeEntries(JSONArray entries) {
        return preferences().edit().putString("entries", entries.toString()).commit();
    }

    /** Empties the store, its pictures with it: the user's words are gone after a sign-out. */
    public final void clean() {
        writeEntries(new JSONArray());
        isCacheCleared();
    }

    /** The stored entries as drafts, in the order they were saved. */
    public final List loadDrafts() {
        JSONArray entries = readEntries();
        ArrayList<TranslationDraft> drafts = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                drafts.add(new TranslationDraft(entry.optString("id", ""), entry.optString("text", ""),
                        entry.optString("text_language_code", ""), entry.optString("target_language_code", ""),
                        entry.optLong("selected_at", 0L), entry.optString("translation", ""),
                        entry.optString("translation_language_code", ""), entry.optString("image_url", "")));
            }
        }
        return drafts;
    }

    /** Removes the downloaded pictures of the saved words; the words themselves stay. */
    public final boolean isCacheCleared() {
        return UserSessionManager.deleteRecursively(new File(context.getFilesDir(), "new_words_images"));
    }

    /** A word and its two languages, compared without case: "Hello", "en_US", "zh" gives "hello|en-us|zh". */
    public static String buildKey(String text, String sourceLanguage, String targetLanguage) {
        return text.trim().toLowerCase(Locale.ROOT) + "|" + normalize(sourceLanguage) + "|" + normalize(targetLanguage);
    }

    /** buildKey with the time the word was picked, which tells two saves of one word apart. */
    public static String entryKey(String text, String sourceLanguage, String targetLanguage, long selectedAt) {
        return buildKey(text, sourceLanguage, targetLanguage) + "|" + selectedAt;
    }

    public static String normalize(String language) {
        return language == null ? "" : language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
    }

    /** The entry is the draft's: the same id, or without ids the same word, languages and time. */
    public static boolean matchesEntry(JSONObject entry, TranslationDraft draft) {
        String id = entry.optString("id", "").trim();
        if (!id.isEmpty() && !draft.sourceCode.trim().isEmpty()) {
            return id.equals(draft.sourceCode.trim());
        }
        return entryKey(entry.optString("text", ""), entry.optString("text_language_code", ""),
                entry.optString("target_language_code", ""), entry.optLong("selected_at", 0L))
                .equals(entryKey(draft.targetCode, draft.sourceName, draft.targetName, draft.createdAt));
    }

    /** Copies every field of the draft into the entry. */
    public static void writeEntry(JSONObject entry, TranslationDraft draft) throws JSONException {
        entry.put("id", draft.sourceCode);
        entry.put("text", draft.targetCode);
        entry.put("text_language_code", draft.sourceName);
        entry.put("target_language_code", draft.targetName);
        entry.put("selected_at", draft.createdAt);
        entry.put("translation", draft.sourceText);
        entry.put("translation_language_code", draft.translatedText);
        entry.put("image_url", draft.imageUrl);
    }
}
