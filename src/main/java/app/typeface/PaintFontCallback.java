/*
 * Wraps another font callback so that a font arriving later is first applied to a given TextPaint
 * through the TextAppearance, then passed on unchanged; failures are only forwarded.
 * TextAppearance.updateMeasureState creates it when the font is not yet cached.
 */
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class PaintFontCallback extends TextAppearanceFontCallback {

    public final TextAppearanceFontCallback callback;
    public final Context       context;
    public final TextAppearance style;
    public final TextPaint     paint;

    public PaintFontCallback(
            TextAppearance style,
            Context context,
            TextPaint paint,
            TextAppearanceFontCallback callback) {
        this.style   = style;
        this.context = context;
        this.paint   = paint;
        this.callback = callback;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fromCache) {
        TextAppearance holder   = style;
        Context        ctx      = context;
        TextPaint      target   = paint;

        // The paint is updated before the wrapped callback runs, so that callback already sees the
        // new typeface, size and style on it.
        holder.applyToPaint(ctx, target, typeface);
        callback.onFontRetrieved(typeface, fromCache);
    }
}
