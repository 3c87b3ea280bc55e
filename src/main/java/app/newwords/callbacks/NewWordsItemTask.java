/*
 * A Runnable that applies one action to a single TranslationDraft in the activity. Kind 0 fetches
 * the draft's image if needed, and any other kind plays the word. Holding the draft lets either
 * action be posted or scheduled for one particular list item.
 */
package app.newwords.callbacks;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import history.TranslationDraft;

public final class NewWordsItemTask implements Runnable {
    public final NewWordsActivity activity;
    public final TranslationDraft draft;
    public final int kind;

    public NewWordsItemTask(NewWordsActivity newWordsActivity, TranslationDraft translationDraft, int i) {
        this.kind = i;
        this.activity = newWordsActivity;
        this.draft = translationDraft;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TranslationDraft draft = this.draft;
        NewWordsActivity newWordsActivity = this.activity;
        switch (this.kind) {
            case 0:
                newWordsActivity.fetchImageIfNeeded(draft);
                return;
            default:
                newWordsActivity.playWord(draft);
                return;
        }
    }
}
