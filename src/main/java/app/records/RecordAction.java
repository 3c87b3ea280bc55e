/*
 * Holds a saved-translation adapter, a flag and one record as a SwipeStateListener, storing all
 * three unchanged in the constructor.
 */
package app.records;

import history.TranslationRecord;

public final class RecordAction implements SwipeStateListener {
    public final SavedTranslationAdapter owner;
    public final boolean flag;
    public final TranslationRecord record;

    public RecordAction(SavedTranslationAdapter savedTranslationAdapter, boolean z, TranslationRecord translationRecord) {
        this.owner = savedTranslationAdapter;
        this.flag = z;
        this.record = translationRecord;
    }
}
