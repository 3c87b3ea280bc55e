/*
 * Wraps one deferred EdgeSlidePanel action in a Runnable. The panel and a selector integer are
 * fixed at construction, and the action is chosen only when run executes.
 */
package app.logview;

// Snaps the panel (index 0) or reports its vertical position fraction to the listener.
public final class FractionCallbackTask implements Runnable {
    public final int callbackIndex;
    public final EdgeSlidePanel target;
    public FractionCallbackTask(final EdgeSlidePanel triggerFunction, final int runnableOption) {
        this.callbackIndex = runnableOption;
        this.target = triggerFunction;
    }

    @Override
    public final void run() {
        if (callbackIndex == 0) {
            this.target.snapToBounds();
        } else {
            EdgeSlidePanel panel = this.target;
            FractionListener positionListener = panel.positionListener;
            // Nothing is reported when no listener is set. The fraction is read when the task
            // runs, not when it is created.
            if (positionListener != null) {
                positionListener.onFractionChanged(panel.getVerticalPositionFraction());
            }

        }
    }
}
