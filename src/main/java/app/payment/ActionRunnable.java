package app.payment;

import android.view.View;

/**
 * Merged runnable; kind 18 brings a pressed button back to its full size over 120 ms.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((View) target).animate().scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
    }
}
