/*
 * Handles a click on one of the card's quick-pick chips. It copies the pair at that chip's
 * position into the current selection and keeps the auto-detect flag. An out-of-range position,
 * for example chip 5 with only three pairs, leaves the selection unchanged but still refreshes.
 * Nothing happens if the chip is disabled or no listener is set.
 */
package app.recognition.ui;

import app.wrapper.TaggedHolder;
import app.recognition.settings.LanguageSelection;

import android.view.View;

import app.language.LanguagePairItem;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

import java.util.List;

public final class LanguageSelectListener implements View.OnClickListener {
    public final LanguageSettingsCard card;
    public final int position;

    public LanguageSelectListener(LanguageSettingsCard card, int i) {
        this.card = card;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        if ( card.listener != null && view.isEnabled()) {
            RecognitionLanguageSettingsActivity activity = (RecognitionLanguageSettingsActivity) card.listener;
            activity.dismissPopupIfShowing();
            TaggedHolder preferences = activity.presenter;
            int i = position;
            if (i >= 0 && i < ((List) preferences.second).size()) {
                LanguagePairItem languagePairItem = (LanguagePairItem) ((List) preferences.second).get( i);
                preferences.third = new LanguageSelection(((LanguageSelection) preferences.third).first, languagePairItem.sourceCode, languagePairItem.targetCode);
            }
            activity.refreshLanguages();
        }
    }
}
