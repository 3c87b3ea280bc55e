package app.typeface;

import android.graphics.Typeface;

import app.font.FontFileReader;
import app.holder.ActivityHolder;
import app.widget.TextFieldHelper;

public final class GuardedFontCallback extends FontFileReader {

    public final Typeface fallbackTypeface;
    public final ActivityHolder holder;

    /**
     * Once set, both callbacks return early, so a late result cannot overwrite the text field's
     * typeface.
     */
    public boolean cancelled;

    public GuardedFontCallback(ActivityHolder holder, Typeface fallbackTypeface) {
        this.fallbackTypeface = fallbackTypeface;
        this.holder = holder;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        if (cancelled) {
            return;
        }
        TextFieldHelper textField = (TextFieldHelper) holder.value;
        // Recalculation runs only when setTypefaceIfChanged returns true. A failure applies the
        // typeface given at construction.
        if (textField.setTypefaceIfChanged(fallbackTypeface)) {
            textField.recalculate(false);
        }
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fromCache) {
        if (cancelled) {
            return;
        }
        TextFieldHelper textField = (TextFieldHelper) holder.value;
        if (textField.setTypefaceIfChanged(typeface)) {
            textField.recalculate(false);
        }
    }
}
