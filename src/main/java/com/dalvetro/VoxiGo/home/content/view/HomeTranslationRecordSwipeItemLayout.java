/*
 * Lets a row's content child slide left to reveal an actions child, by up to the actions' width.
 * onInterceptTouchEvent takes over the gesture only for a clearly horizontal drag, and
 * onTouchEvent moves the content with the finger. On release the row snaps open or closed, and the
 * result is reported through the listener. The listener is cast to RecordAction, which updates its
 * adapter's openedId so the adapter knows which row is open.
 */
package com.dalvetro.VoxiGo.home.content.view;

import app.records.RecordAction;
import app.records.SavedTranslationAdapter;
import app.records.SwipeStateListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import com.dalvetro.VoxiGo.R;

public final class HomeTranslationRecordSwipeItemLayout extends FrameLayout {
    /**
     * Platform touch slop in pixels; smaller movements are never treated as a swipe.
     */
    public final int touchSlop;
    public View contentView;
    public View actionView;
    public float downX;
    public float downY;
    /**
     * Translation at touch-down, so a drag can start from an already open row.
     */
    public float startTranslationX;
    public boolean swiping;
    public boolean swipeEnabled = true;
    public SwipeStateListener swipeStateListener;

    public HomeTranslationRecordSwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Turns off clipping to this layout's bounds and padding so translated children are not
        // clipped.
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        if (!enabled) {
            // Disabling swiping closes the row at once, without animation.
            this.setOpen(false, false);
        }

    }

    public void setOnSwipeStateChangeListener(SwipeStateListener listener) {
        this.swipeStateListener = listener;
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        this.contentView = this.findViewById(R.id.record_swipe_content);
        this.actionView = this.findViewById(R.id.record_swipe_actions);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Child views are looked up again here if onFinishInflate has not found them yet.
        if (this.contentView == null) {
            this.contentView = this.findViewById(R.id.record_swipe_content);
        }

        if (this.actionView == null) {
            this.actionView = this.findViewById(R.id.record_swipe_actions);
        }

        // Swiping needs the content view and an actions view with non-zero width; without them,
        // touch handling falls back to FrameLayout.
        if (this.swipeEnabled && this.contentView != null && !(this.getActionWidth() <= 0.0F)) {
            switch (event.getActionMasked()) {
                // ACTION_DOWN records the start but returns false, so children still get taps.
                case 0:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.startTranslationX = this.contentView.getTranslationX();
                    this.swiping = false;
                    return false;
                // ACTION_MOVE: for example dx 20 and dy 15 counts as horizontal, since 20 > 1.2 ×
                // 15 = 18 (given the slop is below 20). requestDisallowInterceptTouchEvent then
                // stops the list from scrolling during the swipe.
                case 2:
                    float dx = event.getX() - this.downX;
                    float dy = event.getY() - this.downY;
                    // Take over only clearly horizontal drags beyond the touch slop.
                    if (!(Math.abs(dx) <= (float) this.touchSlop) && !(Math.abs(dx) <= Math.abs(dy) * 1.2F)) {
                        this.swiping = true;
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }

                    return false;
                default:
                    return super.onInterceptTouchEvent(event);
            }
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (this.contentView == null) {
            this.contentView = this.findViewById(R.id.record_swipe_content);
        }

        if (this.actionView == null) {
            this.actionView = this.findViewById(R.id.record_swipe_actions);
        }

        View content = this.contentView;
        if (this.swipeEnabled && content != null && !(this.getActionWidth() <= 0.0F)) {
            boolean open;
            switch (event.getActionMasked()) {
                case 0:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.startTranslationX = content.getTranslationX();
                    this.swiping = false;
                    // Returns true on ACTION_DOWN so this view receives the rest of the gesture.
                    return true;
                // ACTION_UP and ACTION_CANCEL give scroll handling back to the parent and snap the
                // row. It stays open once dragged past 35% of the actions width. Example: width
                // 120 gives a threshold of 42, so a release at -70 opens the row and one at -30
                // closes it.
                case 1:
                case 3:
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    open = false;
                    if (Math.abs(content.getTranslationX()) > this.getActionWidth() * 0.35F) {
                        open = true;
                    }

                    this.setOpen(open, true);
                    SwipeStateListener listener = this.swipeStateListener;
                    if (listener != null) {
                        // The listener must be a RecordAction; any other SwipeStateListener throws
                        // ClassCastException here. When its flag is true, the adapter is not
                        // touched.
                        RecordAction action = (RecordAction) listener;
                        SavedTranslationAdapter adapter = action.owner;
                        if (!action.flag) {
                            long recordId = action.record.recordId;
                            if (open) {
                                adapter.openedId = recordId;
                            } else if (adapter.openedId == recordId) {
                                adapter.openedId = -1L;
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }

                    this.swiping = false;
                    return true;
                case 2:
                    float dx = event.getX() - this.downX;
                    float dy = event.getY() - this.downY;
                    // Until the drag counts as horizontal, moves return false and the content does
                    // not move.
                    if (!this.swiping) {
                        if (!(Math.abs(dx) <= (float) this.touchSlop) && !(Math.abs(dx) <= Math.abs(dy) * 1.2F)) {
                            this.swiping = true;
                            this.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            return false;
                        }
                    }

                    float newTranslationX = this.startTranslationX + dx;
                    // Clamped to between -actionWidth and 0, so only left swipes move it. Example:
                    // width 120, open at -120, dragging right by 50 gives -70.
                    content.setTranslationX(Math.max(-this.getActionWidth(), Math.min(0.0F, newTranslationX)));
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        } else {
            return super.onTouchEvent(event);
        }
    }

    public final float getActionWidth() {
        View actions = this.actionView;
        if (actions == null) {
            return 0.0F;
        } else {
            int width = actions.getWidth();
            // Falls back to the measured width before the first layout, when getWidth is still 0.
            return (float) (width > 0 ? width : actions.getMeasuredWidth());
        }
    }

    public final void setOpen(boolean open, boolean animate) {
        float targetX;
        if (open) {
            targetX = -this.getActionWidth();
        } else {
            targetX = 0.0F;
        }

        View content = this.contentView;
        if (content != null) {
            // Cancels any running animation so it cannot overwrite the new target.
            content.animate().cancel();
            if (animate) {
                content.animate().translationX(targetX).setDuration(160L).start();
            } else {
                content.setTranslationX(targetX);
            }

        }
    }

}
