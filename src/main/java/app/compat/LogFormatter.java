package app.compat;

/**
 * Builds the log and error texts that the app's classes share.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static String format(int value, String prefix) {
        return prefix + value;
    }
}
