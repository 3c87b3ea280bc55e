/*
 * Runnable that defers one EdgeSlidePanel position update, with the value and the choice of setter
 * fixed at construction.
 */
package app.logview;

// Applies a vertical position (index 0) or a vertical position fraction to the panel.
public final class VerticalPositionTask implements Runnable {
    public final int callbackIndex;
    public final EdgeSlidePanel target;
    public final float positionValue;
    public VerticalPositionTask(final EdgeSlidePanel target, float value, int runnableOption) {
        this.callbackIndex = runnableOption;
        this.target = target;
        this.positionValue = value;
    }

    @Override
    public final void run() {
        // The same stored float goes unchanged to whichever setter the index selects.
        switch (callbackIndex) {
            case 0:
                this.target.setVerticalPosition(this.positionValue);
                return;
            default:
                this.target.setVerticalPositionFraction(this.positionValue);
                return;
        }
    }
}
