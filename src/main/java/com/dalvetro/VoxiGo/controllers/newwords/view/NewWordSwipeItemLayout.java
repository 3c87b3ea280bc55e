/*
 * A list row container that lets the user drag its content child to the left to reveal an action
 * child, then snaps open or closed on release. onInterceptTouchEvent watches each gesture and
 * claims it once it becomes a mostly horizontal drag beyond the touch slop. onTouchEvent then
 * moves the content's translationX, clamped between minus the action width and zero, and on
 * release animates it fully open or closed. With a listener set, a release also stores the open
 * row's key in NewWordListAdapter.swipedKey, or an empty string when closed, and refreshes the
 * list only if that key changed. Both handlers re-find the child views lazily and fall back to
 * default handling while there is no content view or the action has no width.
 */
package com.dalvetro.VoxiGo.controllers.newwords.view;

import app.payment.CallbackHandler;

import app.newwords.callbacks.NewWordListAdapter;

import app.records.SwipeStateListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dalvetro.VoxiGo.R;

public final class NewWordSwipeItemLayout extends FrameLayout {
    public View contentView;
    public View actionView;
    /**
     * Touch-down coordinates in this layout's space; MOVE events measure dx and dy from them.
     */
    public float downX;
    public float downY;
    /**
     * Content offset at touch-down, so a drag on an already open row continues from its open
     * position instead of from zero.
     */
    public float startTranslationX;
    /**
     * True from the moment a drag qualifies as horizontal until release; lets onTouchEvent skip
     * the slop test once it has passed.
     */
    public boolean swiping;
    public final int touchSlop;
    public SwipeStateListener swipeStateListener;

    public NewWordSwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setClipChildren(false);
        setClipToPadding(false);
        // Scaled to the device density, so the minimum drag distance is the same physical length
        // on every screen.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(R.id.v_item_new_word_content);
        actionView = findViewById(R.id.v_item_new_word_delete);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Looked up again here in case a touch arrives while onFinishInflate's lookups are still
        // null.
        if (contentView == null) {
            contentView = findViewById(R.id.v_item_new_word_content);
        }
        if (actionView == null) {
            actionView = findViewById(R.id.v_item_new_word_delete);
        }
        // With no content view or a zero-width action there is nothing to reveal, so touches are
        // handled as in a plain FrameLayout.
        if (contentView == null || getActionWidth() <= 0) {
            return super.onInterceptTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            startTranslationX = contentView.getTranslationX();
            swiping = false;
            // DOWN is never intercepted so children still receive taps; only the start state is
            // recorded for later MOVE events.
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Example with a slop of 16: dx 30, dy 20 passes, because 30 > 16 and 30 > 24; dx 30,
            // dy 30 fails, because 30 <= 36.
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Only a mostly horizontal drag beyond the touch slop counts as a swipe
            if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) * 1.2f) {
                return false;
            }
            swiping = true;
            // Stops the parent list from intercepting later events, so a small vertical drift
            // cannot turn the swipe into a scroll.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Returning true sends the rest of the gesture to this layout's onTouchEvent and
            // cancels it for the child.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView == null) {
            contentView = findViewById(R.id.v_item_new_word_content);
        }
        if (actionView == null) {
            actionView = findViewById(R.id.v_item_new_word_delete);
        }
        View targetView = contentView;
        if (targetView == null || getActionWidth() <= 0) return super.onTouchEvent(event);
        View view = targetView;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            startTranslationX = view.getTranslationX();
            swiping = false;
            // Consuming DOWN is required to receive the following MOVE and UP events when no child
            // took the touch.
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // When the gesture was intercepted, swiping is already true; on a direct touch the
            // same slop and direction test runs here first.
            if (!swiping) {
                if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) * 1.2f) return false;
                swiping = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Example with an action width of 200: starting at -200 with dx +50 gives -150; dx -80
            // gives -280, clamped to -200; dragging right from 0 stays at 0.
            float translation = startTranslationX + dx;
            float min = -getActionWidth();
            view.setTranslationX(Math.max(min, Math.min(0f, translation)));
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            float translationX = view.getTranslationX();
            // Snap open once dragged past 35% of the action width
            boolean open = Math.abs(translationX) > getActionWidth() * 0.35f;
            animateOpen(open, true);
            if (swipeStateListener != null) {
                // The listener must be a CallbackHandler whose owner is a NewWordListAdapter and
                // whose value is a String key; anything else throws ClassCastException here.
                CallbackHandler handler = (CallbackHandler) swipeStateListener;
                NewWordListAdapter listAdapter = (NewWordListAdapter) handler.owner;
                String openKey;
                if (open) {
                    openKey = (String) handler.value;
                } else {
                    openKey = "";
                }
                // The key is rewritten and the list refreshed only when the value differs, so
                // releases that leave the state unchanged cause no rebind.
                if (!listAdapter.swipedKey.equals(openKey)) {
                    listAdapter.swipedKey = openKey;
                    listAdapter.notifyDataSetChanged();
                }
            }
            swiping = false;
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnSwipeStateChangeListener(SwipeStateListener listener) {
        swipeStateListener = listener;
    }

    /**
     * getWidth is 0 before layout, so the measured width is the fallback; a result of 0 turns
     * swiping off in both touch handlers.
     */
    public final float getActionWidth() {
        if (actionView == null) return 0f;
        int width = actionView.getWidth();
        if (width > 0) return width;
        return actionView.getMeasuredWidth();
    }

    /**
     * Any running animation is cancelled first so it cannot keep moving the view after the new
     * target is set; the non-animated path jumps straight there.
     */
    public final void animateOpen(boolean open, boolean animated) {
        float target = open ? -getActionWidth() : 0f;
        View animView = contentView;
        if (animView == null) return;
        animView.animate().cancel();
        if (animated) {
            animView.animate()
                    .translationX(target)
                    .setDuration(160L)
                    .start();
        } else {
            animView.setTranslationX(target);
        }
    }
}
