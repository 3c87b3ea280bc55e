package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.logview.EdgeSlidePanel;

/**
 * Ends a panel's expand animation: the panel settles at the final expansion, inside its parent,
 * and the callback runs. A cancelled animation leaves the panel to whoever cancelled it.
 */
public final class EndActionListener extends AnimatorListenerAdapter {
    public final EdgeSlidePanel panel;
    public final float value;
    public final Runnable callback;
    private boolean cancelled;

    public EndActionListener(EdgeSlidePanel panel, float value, Runnable callback) {
        this.panel = panel;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        panel.animating = false;
        if (cancelled) {
            return;
        }
        panel.applyExpansion(value);
        panel.snapToBounds();
        if (callback != null) {
            callback.run();
        }
    }
}
