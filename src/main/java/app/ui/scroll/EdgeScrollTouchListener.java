/*
 * Scrolls a ListView automatically while a touch stays near a view's edges. onTouch turns the
 * touch position into per-axis velocities with computeSpeed, stores them on the shared
 * ScrollState, and starts a ScrollRunnable. The first start of a gesture is delayed by the tap
 * timeout. Nothing happens unless enabled is true and canScrollInDirection finds room in the
 * vertical direction. Up and cancel events call advanceAnimation, which records elapsed time and
 * distance on ScrollState. In every per-axis array, index 0 is horizontal and index 1 is vertical.
 */
package app.ui.scroll;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat;

import app.ui.tasks.ScrollRunnable;
import app.util.ListViewAdapterWrapper;

public final class EdgeScrollTouchListener implements View.OnTouchListener {
    /**
     * Set when a scroll starts; while it is set, advanceAnimation only clears inAnimation.
     */
    public boolean animating;

    public final ListView listView;

    public final ListViewAdapterWrapper list;

    public final ScrollState scroller;

    public final AccelerateInterpolator interpolator;

    public final float[] edgeRatio;

    public final float[] maxSpeed;

    public final float[] accelRate;

    public final float[] minVelocity;

    public final float[] maxVelocity;

    public boolean enabled;

    public final int edgeType;

    public boolean inAnimation;

    public final int delayMs;

    public ScrollRunnable scrollRunnable;

    public static final int tapTimeout = ViewConfiguration.getTapTimeout();

    public boolean touchDown;

    public boolean scrollStarted;

    public EdgeScrollTouchListener(ListViewAdapterWrapper list) {
        final ScrollState state = new ScrollState();
        state.startTimeMillis = Long.MIN_VALUE;
        state.lastTimeMillis = -1L;
        state.deltaMillis = 0L;
        this.scroller = state;
        this.interpolator = new AccelerateInterpolator();
        this.edgeRatio = new float[]{0.0F, 0.0F};
        this.maxSpeed = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.accelRate = new float[]{0.0F, 0.0F};
        this.minVelocity = new float[]{0.0F, 0.0F};
        this.maxVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.listView = list;
        // Each velocity bound is its constant times density, rounded to whole pixels and divided
        // by 1000. At density 2.0 this gives a maximum of 3.15 and a minimum of 0.63.
        final float density = Resources.getSystem().getDisplayMetrics().density;
        final float maxVel = ((float)((int)((density * 1575.0f) + 0.5f))) / 1000f;
        this.maxVelocity[0] = maxVel;
        this.maxVelocity[1] = maxVel;
        final float minVel = ((float)((int)((density * 315.0f) + 0.5f))) / 1000f;
        this.minVelocity[0] = minVel;
        this.minVelocity[1] = minVel;
        this.edgeType = 1;
        this.maxSpeed[0] = Float.MAX_VALUE;
        this.maxSpeed[1] = Float.MAX_VALUE;
        // Each edge zone is 20% of the view's size along that axis.
        this.edgeRatio[0] = 0.2f;
        this.edgeRatio[1] = 0.2f;
        // The target velocity is 0.001 times the list's size along that axis.
        this.accelRate[0] = 0.001f;
        this.accelRate[1] = 0.001f;
        this.delayMs = EdgeScrollTouchListener.tapTimeout;
        final ScrollState scroller = this.scroller;
        // Caps the elapsed time that advanceAnimation stores on the scroller.
        scroller.maxElapsedMillis = 500;
        scroller.rampMillis = 500;
        this.list = list;
    }


    /**
     * Bounds value to the range min to max; a value above max returns max before min is checked.
     */
    public static float clamp(final float value, final float min, final float max) {
        if(value > max) {
            return max;
        }

        if(value < min) {
            return min;
        }

        return value;
    }

    // Scroll velocity along one axis for a touch at the given coordinate near the view's edges.
    public final float computeSpeed(final int velocityType, final float coordinate, final float srcSize, final float dstSize) {
        // maxSpeed is Float.MAX_VALUE on both axes, so only the 0 lower bound limits the zone size
        // here.
        final float edgeSize = EdgeScrollTouchListener.clamp(this.edgeRatio[velocityType] * srcSize, 0.0f, this.maxSpeed[velocityType]);
        final float startPos = this.computeEdgeProgress(coordinate, edgeSize);
        final float endPos = this.computeEdgeProgress(srcSize - coordinate, edgeSize);
        // Progress near the start edge makes the ratio negative and progress near the far edge
        // makes it positive. For example, srcSize 1000, zone 200 and coordinate 50 give 0.75 - 0 =
        // -0.75, which AccelerateInterpolator's t squared turns into -0.5625.
        float edgeRatio = endPos - startPos;
        if(edgeRatio < 0f) {
            edgeRatio = -this.interpolator.getInterpolation(-edgeRatio);
            edgeRatio = EdgeScrollTouchListener.clamp(edgeRatio, -1.0f, 1.0f);
        }

        else if(edgeRatio > 0f) {
            edgeRatio = this.interpolator.getInterpolation(edgeRatio);
            edgeRatio = EdgeScrollTouchListener.clamp(edgeRatio, -1.0f, 1.0f);
        }
        else {
            edgeRatio = 0;
        }

        // Outside both zones, or with equal progress toward both edges, there is no scroll.
        if(edgeRatio == 0f) {
            return 0;
        }

        final float accelRate = this.accelRate[velocityType];
        final float targetVelocity = accelRate * dstSize;
        // Any nonzero ratio yields at least minVelocity in magnitude. Continuing the example with
        // dstSize 1000, 0.5625 × 1.0 rises to 0.63 at density 2.0, and -0.63 is returned.
        if(edgeRatio > 0f) {
            return EdgeScrollTouchListener.clamp(edgeRatio * targetVelocity, this.minVelocity[velocityType], this.maxVelocity[velocityType]);
        }

        return -EdgeScrollTouchListener.clamp(targetVelocity * -edgeRatio, this.minVelocity[velocityType], this.maxVelocity[velocityType]);
    }

    /**
     * Returns how far a distance from an edge reaches into a zone of the given size: 0 at the
     * zone's inner border, rising linearly to 1 at the edge. A distance of 50 in a 200 zone gives
     * 0.75.
     */
    public final float computeEdgeProgress(float startPos, float edgeRatio) {
        final int edgeType = this.edgeType;
        if(edgeRatio == 0f) {
            return 0;
        }

        // edgeType is fixed to 1 in the constructor, so the branch for types 0 and 1 is the one
        // taken.
        if(edgeType != 0 && edgeType != 1) {
            if(edgeType == 2 && startPos < 0) {
                return startPos / -edgeRatio;
            }
            return 0;
        }

        if(startPos < edgeRatio) {
            // A negative distance lies beyond the edge; it counts as full progress only while
            // inAnimation is set with type 1.
            if(startPos >= 0) {
                return 1f - startPos / edgeRatio;
            }
            boolean inAnimation = this.inAnimation;
            if(inAnimation && edgeType == 1) {
                return 1;
            }
        }

        return 0;
    }

    public final void advanceAnimation() {
        if(this.animating) {
            this.inAnimation = false;
        }
        else {
            final ScrollState scroller = this.scroller;
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            // Elapsed time since startTimeMillis is held between 0 and maxElapsedMillis before the
            // distance is computed at the current animation time.
            int elapsedMillis = (int)(currentTime - scroller.startTimeMillis);
            int maxElapsedMillis = scroller.maxElapsedMillis;
            if(elapsedMillis > maxElapsedMillis) {
                elapsedMillis = maxElapsedMillis;
            }
            else if(elapsedMillis < 0) {
                elapsedMillis = 0;
            }

            scroller.elapsedMillis = elapsedMillis;
            final float distance = scroller.computeDistance(currentTime);
            scroller.distance = distance;
            scroller.lastTimeMillis = currentTime;
        }
    }

    // Whether the list can still scroll in the vertical direction of the current velocity.
    public final boolean canScrollInDirection() {
        final ScrollState scroller = this.scroller;
        // Gives the sign of velocityY as -1, 0 or 1. A zero velocity gives 0/0, which is NaN and
        // casts to 0, so the method returns false.
        int direction = ((int)(scroller.velocityY / Math.abs(scroller.velocityY)));
        Math.abs(scroller.velocityX);
        if(direction != 0) {
            final ListViewAdapterWrapper list = this.list;
            // An empty list has nothing to scroll.
            final int count = list.getCount();

            if(count != 0) {
                final int childCount = list.getChildCount();
                final int firstVisiblePosition = list.getFirstVisiblePosition();
                if(direction > 0) {
                    // There is room downward when items lie past the last visible child or the
                    // last child's bottom is below the list's height.
                    if(firstVisiblePosition + childCount < count || list.getChildAt(childCount - 1).getBottom() > list.getHeight()) {
                        return true;
                    }
                    return false;
                }

                else if(direction < 0) {
                    // There is room upward when earlier items are off screen or the first child
                    // starts above the top.
                    if(firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0) {
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // A disabled listener leaves all state alone and never consumes the event.
        final boolean enabled = this.enabled;
        if(!enabled) {
            return false;
        }

        // Action 0 is down, 1 up, 2 move and 3 cancel. Down and move compute velocities, up and
        // cancel settle the animation, and other actions are ignored. The loop body runs once, and
        // break only leads to the cancel path.
        while(true) {
            int action = motionEvent.getActionMasked();
            if(action != 0) {
                if(action != 1) {
                    if(action != 2) {
                        if(action != 3) {
                            return false;
                        }
                        break;
                    }
                }
                else {
                    this.advanceAnimation();
                    return false;
                }

            }

            else {
                // A down starts a new gesture, so the next start waits for the delay again.
                this.touchDown = true;
                this.scrollStarted = false;
            }
            int width = view.getWidth();
            final ListView lv = this.listView;
            float speedX = this.computeSpeed(0, motionEvent.getX(), width, lv.getWidth());
            float speedY = this.computeSpeed(1, motionEvent.getY(), view.getHeight(), lv.getHeight());
            ScrollState scroller = this.scroller;
            scroller.velocityX = speedX;
            scroller.velocityY = speedY;
            // Only the vertical direction is checked, and nothing starts while an animation is
            // already in progress.
            if(this.inAnimation || !this.canScrollInDirection()) {
                return false;
            }

            // The runnable is created once and reused for later starts.
            if(this.scrollRunnable == null) {
                this.scrollRunnable = new ScrollRunnable(3, this);
            }

            this.inAnimation = true;
            this.animating = true;
            int delay;
            // The first start of a gesture is posted on the list after delayMs with
            // postOnAnimationDelayed; otherwise the runnable runs at once. Every path returns
            // false, so the touch still reaches other handlers.
            if(!this.scrollStarted && (delay = this.delayMs) > 0) {
                ScrollRunnable scrollRunnable = this.scrollRunnable;
                ViewCompat.postOnAnimationDelayed(lv, scrollRunnable, delay);
                this.scrollStarted = true;
                return false;
            }

            this.scrollRunnable.run();
            this.scrollStarted = true;
            return false;
        }

        this.advanceAnimation();
        return false;
    }
}
