package page;

/**
 * Small helpers that the screens share for building their texts.
 */
public final class PageMode {
    private PageMode() {
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    /**
     * The position of a value kept as its 1-based code: code 1, the first value, gives 0.
     */
    public static int ordinal(int code) {
        return code - 1;
    }

    /**
     * The 1-based branch of a value kept as its 1-based code, the order of the branches that
     * switch on it: code 1 gives branch 1.
     */
    public static int stepOf(int code) {
        return ordinal(code) + 1;
    }
}
