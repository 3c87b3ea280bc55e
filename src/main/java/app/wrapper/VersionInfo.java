package app.wrapper;

/**
 * The major Java version that the code runs on, read once from "java.version": "1.8.0_292" gives
 * 8, "17.0.15" gives 17, and a value without a leading number (as on Android) gives 6.
 */
public final class VersionInfo {
    public static final int sdkInt = majorVersion(System.getProperty("java.version"));

    private VersionInfo() {
    }

    static int majorVersion(String version) {
        if (version == null) {
            return 6;
        }
        String[] parts = version.split("[._+-]");
        int major = leadingInt(parts[0]);
        if (major == 1 && parts.length > 1) {
            major = leadingInt(parts[1]);
        }
        return major < 0 ? 6 : major;
    }

    private static int leadingInt(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(text.substring(0, end));
    }
}
