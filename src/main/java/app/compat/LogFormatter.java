package app.compat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the log and error texts that the app's classes share.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static String format(int value, String prefix) {
        return prefix + value;
    }

    /**
     * The request headers: a copy of the auth headers handed in (none when null), to which the
     * caller adds the device headers.
     */
    public static LinkedHashMap mergeHeaders(Object client, Map params) {
        LinkedHashMap headers = new LinkedHashMap();
        if (params != null) {
            headers.putAll(params);
        }
        return headers;
    }

    public static StringBuilder newBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * The sign-in operation's name: 1 a login, 2 a login attached to a pending binding.
     */
    public static String authOperationName(int operation) {
        return operation == 2 ? "BIND" : "LOGIN";
    }

    /**
     * The sentence test's input source by its record mode: 1 the phone, 2 Bluetooth, 3 a wired
     * headset, 4 the device.
     */
    public static String describe(int recordMode) {
        switch (recordMode) {
            case 2:
                return "BLUETOOTH";
            case 3:
                return "WIRED";
            case 4:
                return "DEVICE";
            default:
                return "PHONE";
        }
    }

    /**
     * A pay platform's name by its code; 5 is WeChat.
     */
    public static String platformName(int platform) {
        return platform == 5 ? "WECHAT" : "PLATFORM_" + platform;
    }

    /**
     * A catalogue tab's kind (ProductCatalog.planType): 2 membership, 3 duration packages, other
     * plans otherwise.
     */
    public static String tabKindLabel(int kind) {
        switch (kind) {
            case 2:
                return "MEMBERSHIP";
            case 3:
                return "DURATION";
            default:
                return "OTHER";
        }
    }
}
