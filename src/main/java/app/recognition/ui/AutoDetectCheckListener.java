package app.recognition.ui;

import app.wrapper.TaggedHolder;
import app.recognition.settings.LanguageSelection;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import app.audio.AudioRouteInfo;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

/**
 * kind 0 expects a LanguageSettingsCard and handles the auto-detect switch. Any other kind expects
 * a Chip, whose events the Chip itself passes on.
 */
public final class AutoDetectCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final View owner;

    public AutoDetectCheckListener( View view, int i) {
        this.kind = i;
        this.owner = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        RecognitionLanguageSettingsActivity activity;
        switch (kind) {
            case 0:
                LanguageSettingsCard card = (LanguageSettingsCard) owner;
                // updating is set while the card changes the switch in code, so those changes are
                // not treated as user input.
                if (card.updating || card.listener == null) {
                    return;
                }
                activity = (RecognitionLanguageSettingsActivity) card.listener;
                activity.dismissPopupIfShowing();
                TaggedHolder preferences = activity.presenter;
                Object current = preferences.third;
                preferences.third = new LanguageSelection( isChecked, (String) ((LanguageSelection) current).second, (String) ((LanguageSelection) current).third);
                ((AudioRouteInfo) preferences.first).context.getSharedPreferences("recognition_language_settings", 0).edit().putBoolean("auto_detect_enabled", isChecked).apply();
                Intent intent = new Intent();
                intent.putExtra("settings_updated", true);
                activity.setResult(-1, intent);
                activity.refreshLanguages();
                return;
            default:
                // A Chip passes its check changes on to its own listener inside the library,
                // which keeps that listener private; nothing is passed on here.
                return;
        }
    }
}
