/*
 * Font callback that sets the collapsed typeface of the CollapsingTextHelper held in an
 * ActivityHolder, unless cancelled is set.
 */
package app.typeface;

import android.graphics.Typeface;

import app.holder.ActivityHolder;

import com.google.android.material.internal.CollapsingTextHelper;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class GuardedFontCallback extends TextAppearanceFontCallback {

    public final Typeface fallbackTypeface;
    public final ActivityHolder holder;

    /**
     * Once true, both callbacks return without touching the helper; nothing in this class sets it.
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
        // holder.value must be a CollapsingTextHelper, or the cast throws ClassCastException.
        CollapsingTextHelper textField = (CollapsingTextHelper) holder.value;
        // The layout is recalculated only when the typeface changes. A failure applies the
        // typeface given at construction.
        textField.setCollapsedTypeface(fallbackTypeface);
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fromCache) {
        if (cancelled) {
            return;
        }
        CollapsingTextHelper textField = (CollapsingTextHelper) holder.value;
        textField.setCollapsedTypeface(typeface);
    }
}
