package util;

/**
 * A piece of work run while its store is held; its result goes back to the caller.
 */
public interface TaskCallback {
    Object execute();
}
