package app.records;

/**
 * The home records' listener for a word picked in a record; the records adapter reaches its controller through the
 * ResultHandler that wraps it.
 */
public interface WordSelectionListener {
}
