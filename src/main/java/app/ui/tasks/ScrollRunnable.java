package app.ui.tasks;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ListViewCompat;

import app.ui.scroll.EdgeScrollTouchListener;
import app.ui.scroll.ScrollState;

/**
 * One frame of an edge scroll (kind 3): it scrolls the list by the distance due since the last
 * frame and posts itself again until the scroll ends or the list cannot move further.
 */
public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final EdgeScrollTouchListener owner;

    public ScrollRunnable(int kind, EdgeScrollTouchListener owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        EdgeScrollTouchListener listener = owner;
        if (!listener.inAnimation) {
            return;
        }
        ScrollState scroller = listener.scroller;
        if (listener.animating) {
            listener.animating = false;
            scroller.start();
        }
        if (scroller.isFinished() || !listener.canScrollInDirection()) {
            listener.inAnimation = false;
            return;
        }
        // The first frame after a down cancels the touch the list itself is tracking.
        if (listener.touchDown) {
            listener.touchDown = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            listener.listView.onTouchEvent(cancel);
            cancel.recycle();
        }
        scroller.computeScrollDelta();
        ListViewCompat.scrollListBy(listener.listView, scroller.deltaY);
        ViewCompat.postOnAnimation(listener.listView, this);
    }
}
