package app.records;

/**
 * The home records' listener for a record's play button; the records adapter reaches its controller through the
 * ResultHandler that wraps it.
 */
public interface PlayClickListener {
}
