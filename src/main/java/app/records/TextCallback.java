/*
 * Turns a text result into a new record through the adapter's addRecord, copying the language
 * codes and image URL from the stored record. Mode 0 keeps the language order; any other mode
 * swaps it.
 */
package app.records;

import history.TranslationRecord;

public final class TextCallback implements TextCallback2 {
    public final int mode;
    public final SavedTranslationAdapter owner;
    public final TranslationRecord record;

    public TextCallback(SavedTranslationAdapter savedTranslationAdapter, TranslationRecord translationRecord, int i) {
        this.mode = i;
        this.owner = savedTranslationAdapter;
        this.record = translationRecord;
    }

    @Override
    public final void onResult(String str) {
        switch (this.mode) {
            case 0: {
                SavedTranslationAdapter savedTranslationAdapter = this.owner;
                TranslationRecord translationRecord = this.record;
                // Arguments are passed as text, source language, translated language, then the
                // original record's image URL.
                savedTranslationAdapter.addRecord(str, translationRecord.sourceLanguageCode, translationRecord.translatedLanguageCode, translationRecord.imageUrl);
                return;
            }
            default: {
                // same as mode 0 with the two languages swapped
                SavedTranslationAdapter savedTranslationAdapter2 = this.owner;
                TranslationRecord translationRecord2 = this.record;
                savedTranslationAdapter2.addRecord(str, translationRecord2.translatedLanguageCode, translationRecord2.sourceLanguageCode, translationRecord2.imageUrl);
                return;
            }
        }
    }
}
