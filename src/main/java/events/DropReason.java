package events;

/**
 * Why stored upload events were dropped.
 */
public enum DropReason {
    MAX_RETRIES_REACHED,
    INVALID_PAYLOD
}
