/*
 * Passes the outcome of a ResourcesCompat font request back to a TextAppearance and on to a
 * Material font callback. Either outcome sets fontLoaded, so later loads reuse the result without
 * asking again.
 */
package app.typeface;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class FontRequestCallback extends ResourcesCompat.FontCallback {
    public final TextAppearanceFontCallback callback;
    public final TextAppearance textStyle;

    public FontRequestCallback(TextAppearance textStyle, TextAppearanceFontCallback callback) {
        this.textStyle = textStyle;
        this.callback = callback;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        textStyle.fontLoaded = true;
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        TextAppearance holder = textStyle;
        // The fetched font is re-created with the appearance's textStyle, and that styled
        // typeface, not the raw one, is reported with fromCache false.
        holder.typeface = Typeface.create(typeface, holder.textStyle);
        holder.fontLoaded = true;
        Typeface loaded = holder.typeface;
        callback.onFontRetrieved(loaded, false);
    }
}
