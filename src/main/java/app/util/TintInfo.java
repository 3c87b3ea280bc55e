package app.util;

/**
 * A view's tint: its colour list and blend mode, each with whether it was set.
 */
public final class TintInfo {
    public Object tintList;
    public Object tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;
}
