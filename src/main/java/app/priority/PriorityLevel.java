package app.priority;

/**
 * The delivery priority of a queued event, as the transport runtime's PriorityMapping stores it.
 */
public enum PriorityLevel {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
