package app.records;

/**
 * Marks the object that a swipe row tells when it is swiped open or shut; the row casts it to the
 * type it expects.
 */
public interface SwipeStateListener {
}
