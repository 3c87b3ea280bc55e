/*
 * Reads text attributes from a style resource and applies them to a TextPaint. The constructor
 * copies size, colors, style bits, font family, shadow and letter spacing out of two
 * styled-attribute arrays. The typeface is chosen in layers: a cached or loaded font resource,
 * else a Typeface named by the family, else a generic family picked by fontFamilyType. The
 * typeface field holds the current best choice, and fontLoaded marks that no more loading is
 * needed. The update methods apply that choice at once and, when the font is not cached, request
 * it and apply it again when it arrives.
 */
package app.typeface;

import app.res.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.android.material.resources.TypefaceUtils;

public final class TextAppearance {
    public float textSize;
    public final ColorStateList textColor;
    public final int textStyle;
    public final int fontFamilyType;
    public final int fontResId;
    public final String fontFamilyName;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public Typeface typeface;
    /**
     * Set once a load has finished, failed or been ruled out; loadTypeface then returns the
     * typeface field without retrying.
     */
    public boolean fontLoaded = false;

    public TextAppearance(Context context, int resId) {
        TypedArray baseStyle = context.obtainStyledAttributes(resId, StyleableAttrs.TEXT_APPEARANCE);
        // These indexes are positions in StyleableAttrs.TEXT_APPEARANCE and must match the order
        // of that array.
        this.textSize = baseStyle.getDimension(0, 0.0f);
        this.textColor = MaterialResources.getColorStateList(context, baseStyle, 3);
        ColorStateList hintColor = MaterialResources.getColorStateList(context, baseStyle, 4);
        ColorStateList linkColor = MaterialResources.getColorStateList(context, baseStyle, 5);
        this.textStyle = baseStyle.getInt(2, 0);
        this.fontFamilyType = baseStyle.getInt(1, 1);
        int fontAttr = 12;
        // The font comes from index 12 when it is set, else from index 10, and the resource id and
        // the name are both read from that same index.
        int fontIndex = baseStyle.hasValue(fontAttr) ? fontAttr : 10;
        this.fontResId = baseStyle.getResourceId(fontIndex, 0);
        this.fontFamilyName = baseStyle.getString(fontIndex);
        boolean useSystemFont = baseStyle.getBoolean(14, false);
        this.shadowColor = MaterialResources.getColorStateList(context, baseStyle, 6);
        this.shadowDx = baseStyle.getFloat(7, 0.0f);
        this.shadowDy = baseStyle.getFloat(8, 0.0f);
        this.shadowRadius = baseStyle.getFloat(9, 0.0f);
        baseStyle.recycle();
        // Letter spacing lives in a second array, so hasValue can tell an unset value apart from
        // an explicit 0.
        TypedArray spacingStyle = context.obtainStyledAttributes(resId, StyleableAttrs.LETTER_SPACING);
        this.hasLetterSpacing = spacingStyle.hasValue(0);
        this.letterSpacing = spacingStyle.getFloat(0, 0.0f);
        spacingStyle.recycle();
    }

    /**
     * Fills the typeface field only while it is null: first from fontFamilyName with textStyle,
     * then from a generic family. An existing typeface is kept.
     */
    public void resolveFallbackTypeface() {
        int weight = this.textStyle;
        Typeface existing = this.typeface;
        Typeface base = null;
        if (existing == null) {
            String fontName = this.fontFamilyName;
            if (fontName != null) {
                this.typeface = Typeface.create(fontName, weight);
            }
        }
        if (this.typeface == null) {
            // fontFamilyType 1 gives sans-serif, 2 serif and 3 monospace; anything else gives the
            // default. For example, no family name with type 3 and textStyle 1 gives bold
            // monospace.
            switch (this.fontFamilyType) {
                case 1:
                    base = Typeface.SANS_SERIF;
                    break;

                case 2:
                    base = Typeface.SERIF;
                    break;

                case 3:
                    base = Typeface.MONOSPACE;
                    break;

                default:
                    base = Typeface.DEFAULT;
                    break;
            }
            this.typeface = Typeface.create(base, weight);
        }
    }

    /**
     * Loads synchronously and returns the stored result once fontLoaded is set. A restricted
     * context skips the resource and uses only the fallback. Otherwise a found font is restyled
     * with textStyle. A null result clears the typeface field and an exception leaves it as it
     * was, and the fallback then fills it. Either way fontLoaded ends true.
     */
    public Typeface loadTypeface(Context context) {
        if (this.fontLoaded) {
            return this.typeface;
        }
        if (context.isRestricted()) {
            resolveFallbackTypeface();
            this.fontLoaded = true;
            return this.typeface;
        }
        try {
            Typeface result = ResourcesCompat.getFont(context, this.fontResId);
            this.typeface = result;
            if (result != null) {
                this.typeface = Typeface.create(result, this.textStyle);
            }
        } catch (Exception e) {
        }
        resolveFallbackTypeface();
        this.fontLoaded = true;
        return this.typeface;
    }

    public void loadTypefaceAsync(Context context, TextAppearanceFontCallback callback) {
        // A cached font is loaded at once; otherwise the fallback is set, so the typeface field
        // holds something usable while the request runs.
        if (isFontResolvable(context)) {
            loadTypeface(context);
        } else {
            resolveFallbackTypeface();
        }
        // With no font resource there is nothing to fetch, so the fallback is final and goes to
        // the callback at once with fromCache true.
        if (this.fontResId == 0) {
            this.fontLoaded = true;
        }
        if (this.fontLoaded) {
            callback.onFontRetrieved(this.typeface, true);
        } else {
            try {
                ResourcesCompat.FontCallback requestCallback = new FontRequestCallback(this, callback);
                if (context.isRestricted()) {
                    // A restricted context reports failure reason -4 through ResourcesCompat's
                    // asynchronous path, and FontRequestCallback sets fontLoaded before passing it
                    // on.
                    requestCallback.callbackFailAsync(-4, null);
                } else {
                    ResourcesCompat.getFont(context, this.fontResId, new TypedValue(), 0, requestCallback);
                }
            } catch (Resources.NotFoundException e) {
                this.fontLoaded = true;
                callback.onFontRetrievalFailed(1);
            } catch (Exception e2) {
                this.fontLoaded = true;
                callback.onFontRetrievalFailed(-3);
            }
        }
    }

    /**
     * True only for a nonzero fontResId in an unrestricted context whose font is already in the
     * ResourcesCompat cache; the check does not load a font itself.
     */
    public boolean isFontResolvable(Context context) {
        Typeface resolved = null;
        if (this.fontResId != 0 && !context.isRestricted()) {
            resolved = ResourcesCompat.getCachedFont(context, this.fontResId);
        }
        return resolved != null;
    }

    public void updateDrawState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        updateMeasureState(context, paint, callback);
        ColorStateList textColorList = this.textColor;
        // Text color defaults to opaque black (-16777216 is 0xFF000000) and the shadow color to 0,
        // which is fully transparent.
        int textColorValue = textColorList != null ? textColorList.getColorForState(paint.drawableState, textColorList.getDefaultColor()) : -16777216;
        paint.setColor(textColorValue);
        ColorStateList shadowColorList = this.shadowColor;
        int shadowColorValue = shadowColorList != null ? shadowColorList.getColorForState(paint.drawableState, shadowColorList.getDefaultColor()) : 0;
        paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, shadowColorValue);
    }

    public void updateMeasureState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        // A cached font is applied directly with no request. Otherwise the fallback is applied at
        // once so the paint can be measured, and PaintFontCallback applies the real font to the
        // same paint when it arrives.
        if (isFontResolvable(context)) {
            Typeface resolved = loadTypeface(context);
            applyToPaint(context, paint, resolved);
            return;
        }
        resolveFallbackTypeface();
        applyToPaint(context, paint, this.typeface);
        loadTypefaceAsync(context, new PaintFontCallback(this, context, paint, callback));
    }

    public void applyToPaint(Context context, TextPaint paint, Typeface typeface) {
        Configuration config = context.getResources().getConfiguration();
        // A null from the weight adjustment means the given typeface is used as it is.
        Typeface native2 = TypefaceUtils.maybeCopyWithFontWeightAdjustment(config, typeface);
        if (native2 != null) {
            typeface = native2;
        }
        paint.setTypeface(typeface);
        int style = typeface.getStyle();
        // Styles requested but not provided by the typeface are simulated on the paint.
        int missingStyle = (~style) & this.textStyle;
        // For example, textStyle 3 (bold italic) on a typeface whose style is 1 gives missingStyle
        // 2: no fake bold, but a -0.25 skew to imitate italic.
        paint.setFakeBoldText((missingStyle & 1) != 0);
        paint.setTextSkewX((missingStyle & 2) != 0 ? -0.25f : 0.0f);
        paint.setTextSize(this.textSize);
        // Letter spacing is set only when the style defines it, so the paint otherwise keeps its
        // current value.
        if (this.hasLetterSpacing) {
            paint.setLetterSpacing(this.letterSpacing);
        }
    }
}
