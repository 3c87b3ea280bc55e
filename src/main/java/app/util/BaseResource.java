package app.util;

/**
 * Base of the classes that only hold shared constants.
 */
public abstract class BaseResource {
}
