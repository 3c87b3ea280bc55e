/*
 * Scrolls the popup's list so that the row at position sits offset pixels below its top edge. It
 * is meant to be posted to run later.
 */
package app.recognition.ui;

import android.widget.ListView;

import popup.LanguagePopupHolder;

public final class ListScrollRunnable implements Runnable {

    public final LanguagePopupHolder holder;

    public final int position;

    public final int offset;

    public ListScrollRunnable(LanguagePopupHolder recognitionPopupUiController, int i, int i2) {
        this.holder = recognitionPopupUiController;
        this.position = i;
        this.offset = i2;
    }

    @Override // java.lang.Runnable
    public void run() {
        ((ListView) this.holder.listView).setSelectionFromTop(this.position, this.offset);
    }
}
