package events;

/**
 * Marks the object that the new-words search field tells when its query changes; the field casts
 * it to the type it expects.
 */
public interface QueryChangedListener {
}
