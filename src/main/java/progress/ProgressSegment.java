package progress;

/**
 * One coloured part of a segmented progress bar, as a fraction of the bar's width.
 */
public final class ProgressSegment {
    public final int color;
    public final float fraction;

    public ProgressSegment(int color, float fraction) {
        this.color = color;
        this.fraction = fraction;
    }
}
