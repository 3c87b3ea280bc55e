package constants;

/**
 * The event log that the upload service keeps in the external cache directory.
 */
public final class CacheFileName {
    public static final String FILE_NAME = "voxigo_events.log";

    private CacheFileName() {
    }
}
