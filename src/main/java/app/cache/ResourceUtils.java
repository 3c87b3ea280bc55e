package app.cache;

/**
 * The index checks and resource helpers that the app's classes share.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The message for a position index outside 0..size, as in "index (5) must not be greater than
     * size (3)".
     */
    public static String indexOutOfBoundsMessage(String description, int index, int size) {
        if (index < 0) {
            return description + " (" + index + ") must not be negative";
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return description + " (" + index + ") must not be greater than size (" + size + ")";
    }

    /**
     * Throws unless index is a valid element index of a list of the given size.
     */
    public static int checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index < 0
                    ? "index (" + index + ") must not be negative"
                    : "index (" + index + ") must be less than size (" + size + ")");
        }
        return index;
    }

    /**
     * Throws unless start..end is a valid range of a list of the given size.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start < 0 || start > size
                    ? indexOutOfBoundsMessage("start index", start, size)
                    : end < 0 || end > size
                            ? indexOutOfBoundsMessage("end index", end, size)
                            : "end index (" + end + ") must not be less than start index (" + start + ")");
        }
    }
}
