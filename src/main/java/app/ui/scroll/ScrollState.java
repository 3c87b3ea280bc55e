package app.ui.scroll;

import android.view.animation.AnimationUtils;

/**
 * The timing of one edge scroll: its speed ramps up over rampMillis from startTimeMillis and, once
 * stopped at lastTimeMillis, ramps down over elapsedMillis. velocityX and velocityY are the target
 * speeds in pixels per millisecond.
 */
public final class ScrollState {
    public long startTimeMillis;
    public long lastTimeMillis;
    public long deltaMillis;
    public int rampMillis;
    public int maxElapsedMillis;
    public int elapsedMillis;
    public float distance;
    public float velocityX;
    public float velocityY;
    public int deltaX;
    public int deltaY;

    public final void start() {
        startTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        lastTimeMillis = -1L;
        deltaMillis = startTimeMillis;
        distance = 0.5f;
        deltaX = 0;
        deltaY = 0;
    }

    public final boolean isFinished() {
        return lastTimeMillis > 0 && AnimationUtils.currentAnimationTimeMillis() > lastTimeMillis + elapsedMillis;
    }

    /**
     * The speed factor at time: rising from 0 to 0.5 over the ramp-up, then from 1 - distance to 1
     * over the ramp-down after a stop.
     */
    public final float computeDistance(long time) {
        if (time < startTimeMillis) {
            return 0.0f;
        }
        if (lastTimeMillis < 0 || time < lastTimeMillis) {
            return 0.5f * EdgeScrollTouchListener.clamp((time - startTimeMillis) / (float) rampMillis, 0.0f, 1.0f);
        }
        return (1.0f - distance) + distance * EdgeScrollTouchListener.clamp((time - lastTimeMillis) / (float) elapsedMillis, 0.0f, 1.0f);
    }

    /** Sets deltaX and deltaY to the pixels to scroll since the last call. */
    public final void computeScrollDelta() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        float value = computeDistance(now);
        float scale = -4.0f * value * value + 4.0f * value;
        long elapsed = now - deltaMillis;
        deltaMillis = now;
        deltaX = (int) (elapsed * scale * velocityX);
        deltaY = (int) (elapsed * scale * velocityY);
    }
}
