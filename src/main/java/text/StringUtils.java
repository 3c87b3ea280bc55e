package text;

/**
 * The small string and number helpers that the app's classes share.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Appends first and then second to the builder and returns its text.
     */
    public static String appendAndBuild(String first, String second, StringBuilder builder) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Maps a unit fraction onto the span from start to end: (end - start) * fraction + start.
     */
    public static float mapValue(float end, float start, float fraction, float offset) {
        return (end - start) * fraction + offset;
    }
}
