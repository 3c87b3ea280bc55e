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
}
