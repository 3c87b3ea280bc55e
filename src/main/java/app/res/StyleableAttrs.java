package app.res;

import com.dalvetro.VoxiGo.R;

/**
 * The attribute sets that TextAppearance reads from a style. The app attributes of
 * TEXT_APPEARANCE are pinned in public.xml in name order, so index 12 is fontFamily and 14
 * textAllCaps.
 */
public final class StyleableAttrs {
    public static final int[] TEXT_APPEARANCE = R.styleable.TextAppearance;
    public static final int[] LETTER_SPACING = R.styleable.MaterialTextAppearance;
}
