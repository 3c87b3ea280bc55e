/*
 * Row layout that slides its content sideways to uncover an action view behind it. Child 0 is the
 * action view, and its width sets how far the row can open; child 1, captured in onFinishInflate,
 * is the content moved by translationX. A drag is claimed in onInterceptTouchEvent or onTouchEvent
 * once it passes the touch slop and is more horizontal than vertical. The content then follows the
 * finger within limits, and on release setRevealed snaps it open or shut and records the open
 * scene id in the adapter through the listener.
 */
package com.dalvetro.VoxiGo.controllers.fenmetro.view;

import app.audio.AudioRouteInfo;

import net.welrolor.request.SceneItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import fenmetro.ui.FenmeTroAdapter;
import fenmetro.ui.FenmeTroCardHolder;
import fenmetro.ui.SwipeListener;

/**
 * Scene 列表项左滑布局，滑动后露出底层的操作视图。
 */
public final class FenmeTroSwipeRevealLayout extends FrameLayout {

    /**
     * System touch slop in pixels; horizontal movement must exceed it before a drag counts as a
     * swipe.
     */
    public final int touchSlop;
    public View contentView;
    public float downX;
    public float downY;
    /**
     * Content offset at ACTION_DOWN, so a drag that starts on an open row continues from its open
     * position.
     */
    public float startTranslationX;
    public boolean swipeEnabled = true;
    /**
     * Set once a gesture is claimed as a swipe; onTouchEvent then moves the content directly and
     * decides open or shut on release.
     */
    public boolean isSwiping;
    public SwipeListener swipeListener;

    public FenmeTroSwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
    }

    /**
     * Uses the measured width of child 0, or its layout width before layout. MATCH_PARENT (-1) and
     * WRAP_CONTENT (-2) are clamped to 0, so such a row cannot open until measured.
     */
    private int getRevealWidth() {
        if (getChildCount() <= 0) return 0;
        View action = getChildAt(0);
        if (action.getWidth() > 0) return action.getWidth();
        LayoutParams lp = (LayoutParams) action.getLayoutParams();
        return lp != null ? Math.max(0, lp.width) : 0;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        // Disabling snaps the row shut at once, with no animation and no adapter update.
        if (!swipeEnabled) {
            setRevealed(false, false, false);
        }
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public final void setRevealed(boolean revealed, boolean animate, boolean notify) {
        if (contentView == null) return;
        float target = revealed ? -getRevealWidth() : 0f;
        // Cancels any running slide first so it cannot finish later and overwrite the new
        // position.
        contentView.animate().cancel();
        if (animate) {
            contentView.animate().translationX(target).setDuration(180L).start();
        } else {
            contentView.setTranslationX(target);
        }
        if (notify && swipeListener != null) {
            // 记录当前展开的条目，收起时清除
            AudioRouteInfo listener = (AudioRouteInfo) swipeListener;
            // The listener is cast to AudioRouteInfo: its second field is read as the SceneItem
            // giving the id, and its first as the card holder whose adapter keeps selectedSceneId.
            int itemId = ((SceneItem) listener.second).sceneId;
            FenmeTroAdapter holder = ((FenmeTroCardHolder) listener.first).adapter;
            if (revealed) {
                holder.selectedSceneId = itemId;
            } else if (holder.selectedSceneId == itemId) {
                holder.selectedSceneId = -1;
            }
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two children contentView stays null, which turns off swiping and makes
        // setRevealed do nothing.
        if (getChildCount() >= 2) {
            contentView = getChildAt(1);
        } else {
            contentView = null;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off or no content child, normal FrameLayout handling applies.
        if (!swipeEnabled || contentView == null) return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslationX = contentView.getTranslationX();
                isSwiping = false;
                // Not intercepting on DOWN lets child views still receive taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) <= touchSlop) return false;
                if (Math.abs(dx) <= Math.abs(dy)) return false;
                if (swipeListener != null && !((AudioRouteInfo) swipeListener).canSwipe()) {
                    return false;
                }
                isSwiping = true;
                // Stops the scrolling parent from taking the rest of the gesture as a scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || contentView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslationX = contentView.getTranslationX();
                isSwiping = false;
                // Returning true keeps this view receiving the later events of a touch that no
                // child consumed.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!isSwiping) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
                        return true;
                    }
                    if (swipeListener != null && !((AudioRouteInfo) swipeListener).canSwipe()) {
                        return false;
                    }
                    isSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The offset follows the finger from the start offset and is clamped to
                // [-revealWidth, 0]. With width 120 and an open start of -120, a 50px drag right
                // gives -70; any drag left stays at -120.
                float target = startTranslationX + dx;
                float clamped = Math.max(-getRevealWidth(), Math.min(0f, target));
                contentView.setTranslationX(clamped);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL share this path. With no swipe in progress, only UP calls
                // performClick.
                if (!isSwiping) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    return true;
                }
                isSwiping = false;
                if (contentView != null) {
                    int revealWidth = getRevealWidth();
                    // Snaps open once at least half the width is uncovered: with width 120, -60
                    // opens and -59 closes.
                    boolean shouldReveal = Math.abs(contentView.getTranslationX()) >= revealWidth * 0.5f;
                    setRevealed(shouldReveal, true, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
