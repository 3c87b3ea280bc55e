// Stand-in for the SwipeBackLayout library, which no registry serves: only the members the app calls.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content and lets a horizontal drag that starts at a tracked edge slide it
 * away; released past the threshold (a fraction of the width) the activity finishes, otherwise the
 * content slides back.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private final int edgeSize;
    private int trackedEdges = EDGE_LEFT;
    private float scrollThreshold = 0.3f;
    private boolean enableGesture = true;
    private Activity activity;
    private View content;
    private int draggingEdge;
    private float downX;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = Math.round(20 * context.getResources().getDisplayMetrics().density);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        trackedEdges = edgeFlags;
    }

    public void setScrollThresHold(float threshold) {
        if (threshold >= 1.0f || threshold <= 0f) {
            throw new IllegalArgumentException("Threshold value should be between 0 and 1.0");
        }
        scrollThreshold = threshold;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Moves the activity's content view into this layout, which takes its place in the decor.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    private int edgeAt(float x) {
        if ((trackedEdges & EDGE_LEFT) != 0 && x <= edgeSize) {
            return EDGE_LEFT;
        }
        if ((trackedEdges & EDGE_RIGHT) != 0 && x >= getWidth() - edgeSize) {
            return EDGE_RIGHT;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableGesture || content == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingEdge = edgeAt(event.getX());
            downX = event.getX();
        }
        return draggingEdge != 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture || content == null || draggingEdge == 0) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - downX;
        float offset = draggingEdge == EDGE_LEFT ? Math.max(0f, dx) : Math.min(0f, dx);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
                draggingEdge = 0;
                // Past the threshold the activity finishes at once, with the content left where
                // the finger let go. The library instead slides the content fully off the screen
                // first, and a fling in the closing direction also finishes it. The library also
                // draws an edge shadow. None of this happens here.
                if (getWidth() > 0 && Math.abs(offset) / getWidth() > scrollThreshold) {
                    activity.finish();
                } else {
                    content.setTranslationX(0f);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                draggingEdge = 0;
                content.setTranslationX(0f);
                return true;
            default:
                return true;
        }
    }
}
