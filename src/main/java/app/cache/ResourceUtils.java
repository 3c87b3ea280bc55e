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

    /**
     * The loudness of 16-bit little-endian PCM as a level from 0 to 1: its RMS in dBFS, with -60
     * dBFS and below at 0 and full scale at 1.
     */
    public static float rmsLevel(byte[] pcm) {
        int samples = pcm.length / 2;
        if (samples == 0) {
            return 0.0f;
        }
        double sumSquares = 0.0;
        for (int i = 0; i < samples; i++) {
            double sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) / 32768.0;
            sumSquares += sample * sample;
        }
        double rms = Math.sqrt(sumSquares / samples);
        if (rms <= 0.0) {
            return 0.0f;
        }
        return (float) Math.max(0.0, Math.min(1.0, (20.0 * Math.log10(rms) + 60.0) / 60.0));
    }
}
