package app.util;

import java.util.Locale;

/**
 * Writes a MAC address given as 12 hex digits the usual way, "AA:BB:CC:DD:EE:FF"; anything else
 * gives "".
 */
public final class MacFormatter {
    private MacFormatter() {
    }

    public static String format(String hexDigits) {
        if (hexDigits == null || !hexDigits.matches("[0-9A-Fa-f]{12}")) {
            return "";
        }
        StringBuilder mac = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(hexDigits.substring(i, i + 2).toUpperCase(Locale.US));
        }
        return mac.toString();
    }
}
