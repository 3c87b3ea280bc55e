package app.clock;

/**
 * A clock in milliseconds.
 */
public interface TimeSource {
    long getTime();
}
