/*
 * Static helpers that coerce loosely typed values into strings and numbers, returning a fallback
 * instead of throwing on bad input.
 */
package app.settings.listeners;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

public final class ValueParser {

    public static String trimString(final Object obj) {
        // Anything that isn't a String, null included, becomes the empty string.
        return obj instanceof String ? ((String) obj).trim() : "";
    }
    public final SettingsActivity activity;

    public ValueParser(final SettingsActivity activity) {
        this.activity = activity;
    }
    /**
     * Returns true at the first fragment found in s. An empty array gives false, and a null s
     * throws NullPointerException once there is a fragment to test.
     */
    public static boolean containsAny(final String s, final String... array) {
        final int length = array.length;
        int i = 0;
        while (i < length) {
            if (s.contains(array[i])) {
                return true;
            }
            ++i;
        }
        return false;
    }
    /**
     * Numbers convert directly, and " 3.5 " trims and parses to 3.5. Blank text, "abc" or a
     * non-numeric type give null.
     */
    public static Double toDouble(final Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (!(o instanceof String)) {
            return null;
        }
        final String trim = trimString(o);
        if (trim.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(trim);
        }
        catch (final NumberFormatException ex) {
            return null;
        }
    }
    public static double unboxOrZero(final Double n) {
        return (n != null) ? n : 0.0;
    }
}
