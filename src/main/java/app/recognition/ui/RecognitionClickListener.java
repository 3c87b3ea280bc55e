/*
 * Dispatches clicks on the card's controls by action id. Header and close both dismiss the popup
 * and finish the activity. The two selectors forward to SelectorListener, and swap exchanges
 * source and target. Done writes the auto-detect flag and both language codes to preferences, then
 * returns an OK result. The selection lives in the presenter's third slot as a LanguageSelection,
 * and each change replaces that object rather than modifying it.
 */
package app.recognition.ui;

import app.wrapper.TaggedHolder;
import app.recognition.settings.LanguageSelection;

import app.network.LanguageManager;

import android.content.Intent;
import android.view.View;

import app.audio.AudioRouteInfo;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

public final class RecognitionClickListener implements View.OnClickListener {
    /**
     * Selects the control this listener serves, using the ids assigned in LanguageSettingsCard's
     * constructor.
     */
    public final int action;
    public final LanguageSettingsCard card;

    public RecognitionClickListener( LanguageSettingsCard card, int actionId) {
        this.action = actionId;
        this.card = card;
    }

    @Override
    public void onClick(View view) {
        RecognitionLanguageSettingsActivity activity;
        switch (action) {
            // Header and close clicks behave the same way: dismiss the popup and finish without
            // saving.
            case 0:
                if ( card.listener != null) {
                    activity = (RecognitionLanguageSettingsActivity) card.listener;
                    activity.dismissPopupIfShowing();
                    activity.finish();
                    return;
                }
                break;
            case 1:
                if ( card.listener != null) {
                    activity = (RecognitionLanguageSettingsActivity) card.listener;
                    activity.dismissPopupIfShowing();
                    activity.finish();
                    return;
                }
                break;
            case 2:
                // The selector must still be enabled when the click arrives, so a disabled
                // selector does not reach SelectorListener.
                if ( card.listener != null && card.sourceSelector.isEnabled()) {
                    card.listener.onSourceSelectorClicked(view);
                    return;
                }
                break;
            case 3:
                if ( card.listener != null && card.targetSelector.isEnabled()) {
                    card.listener.onTargetSelectorClicked(view);
                    return;
                }
                break;
            case 4:
                if ( card.listener != null && card.swapButton.isEnabled()) {
                    RecognitionLanguageSettingsActivity activity2 = (RecognitionLanguageSettingsActivity) card.listener;
                    activity2.dismissPopupIfShowing();
                    TaggedHolder preferences = activity2.presenter;
                    Object current = preferences.third;
                    // The auto-detect flag is kept and the source and target codes are exchanged.
                    // For example, (true, "zh-CN", "en-US") becomes (true, "en-US", "zh-CN").
                    preferences.third = new LanguageSelection(((LanguageSelection) current).first, (String) ((LanguageSelection) current).third, (String) ((LanguageSelection) current).second);
                    activity2.refreshLanguages();
                    return;
                }
                break;
            default:
                if ( card.listener != null) {
                    activity = (RecognitionLanguageSettingsActivity) card.listener;
                    activity.dismissPopupIfShowing();
                    TaggedHolder preferences = activity.presenter;
                    LanguageSelection selection = (LanguageSelection) preferences.third;
                    boolean autoDetect = selection.first;
                    AudioRouteInfo routeInfo = (AudioRouteInfo) preferences.first;
                    String sourceCode = (String) selection.second;
                    LanguageManager manager = (LanguageManager) routeInfo.languageManager;
                    // Both codes pass through the LanguageManager, with zh-CN given for the source
                    // and en-US for the target as the second argument. Each result is resolved
                    // again in the same way when it is stored.
                    String languageCode = manager.resolveLanguageCode( sourceCode, "zh-CN");
                    String languageCode2 = manager.resolveLanguageCode((String) selection.third, "en-US");
                    // This uses the same preferences file and key that AutoDetectCheckListener
                    // writes, so both places stay in agreement.
                    routeInfo.context.getSharedPreferences("recognition_language_settings", 0).edit().putBoolean("auto_detect_enabled", autoDetect).apply();
                    LanguageManager languageManager = (LanguageManager) routeInfo.languageManager;
                    languageManager.preferences().edit().putString("recognition_language_code", languageManager.resolveLanguageCode( languageCode, "zh-CN")).apply();
                    languageManager = (LanguageManager) routeInfo.languageManager;
                    languageManager.preferences().edit().putString("translation_language_code", languageManager.resolveLanguageCode( languageCode2, "en-US")).apply();
                    Intent intent = new Intent();
                    intent.putExtra("settings_updated", true);
                    // Returns RESULT_OK with settings_updated set, so the caller can tell that the
                    // settings were saved.
                    activity.setResult(-1, intent);
                    activity.finish();
                    return;
                }
                break;
        }
    }
}
