/*
 * Keeps a reference to the controller; the controller registers three separate instances as the
 * view's play-click, word-selection and delete listeners.
 */
package app.translation;

import app.records.DeleteListener;
import app.records.PlayClickListener;
import app.records.WordSelectionListener;

public final class RecordListener implements PlayClickListener, WordSelectionListener, DeleteListener {
    public final TranslationRecordController controller;

    public RecordListener(TranslationRecordController translationRecordController) {
        this.controller = translationRecordController;
    }
}
