package animation;

import android.animation.Animator;

/**
 * An animation that runs while it is active.
 */
public final class AnimatorHolder {
    public final Animator animator;

    public AnimatorHolder(Animator animator) {
        this.animator = animator;
    }

    public void setActive(boolean active) {
        if (active) {
            animator.start();
        } else {
            animator.cancel();
        }
    }
}
