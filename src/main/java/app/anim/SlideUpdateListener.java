/*
 * Forwards each animator frame to its target by kind: kind 1 applies the value to an
 * EdgeSlidePanel's expansion; other kinds ignore it.
 */
package app.anim;

import android.animation.ValueAnimator;

import app.logview.EdgeSlidePanel;

/**
 * Applies each animated value, by kind: kind 1 is an EdgeSlidePanel's expansion.
 */
public final class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public SlideUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            // The animator must produce Float values and the target must be an EdgeSlidePanel,
            // else the casts throw.
            case 1:
                ((EdgeSlidePanel) target).applyExpansion((Float) animation.getAnimatedValue());
                return;
            default:
                return;
        }
    }
}
