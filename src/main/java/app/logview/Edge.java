package app.logview;

/**
 * The screen edge that an EdgeSlidePanel sits on.
 */
public enum Edge {
    LEFT,
    RIGHT
}
