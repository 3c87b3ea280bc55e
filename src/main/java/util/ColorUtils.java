package util;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

/**
 * Reads colour resources through AndroidX, so that themed colour state lists resolve on every API.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The colour resource as a state list, so a selector's states apply.
     */
    public static ColorStateList resolveColor(Context context, int colorRes) {
        return ContextCompat.getColorStateList(context, colorRes);
    }
}
