/*
 * Draws a status badge: a rounded container with two centred dots, a 12dp outer one and a 9dp
 * inner one, each backed by its own GradientDrawable so colours can be set through the public
 * drawable fields. Two public AnimatorSet fields hold running dot animations. resetViews cancels
 * them and restores the resting look, and it also runs on detach.
 */
package com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.view;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 会话状态控件，展示双层圆点。
 */
public final class SentenceTestSessionStateView extends FrameLayout {

    public final GradientDrawable containerBackground = new GradientDrawable();
    public final View outerDot;
    public final GradientDrawable outerDotBackground = new GradientDrawable();
    public final View innerDot;
    public final GradientDrawable innerDotBackground = new GradientDrawable();

    /**
     * Cancelled and nulled by resetViews. They must be cancelled before the dot properties are
     * reset, or a running animation would overwrite those values on its next frame.
     */
    public AnimatorSet outerAnimator;
    public AnimatorSet innerAnimator;

    public SentenceTestSessionStateView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setClipChildren(false);
        setClipToPadding(false);
        containerBackground.setShape(GradientDrawable.RECTANGLE);
        setBackground(containerBackground);
        outerDot = new View(context);
        outerDotBackground.setShape(GradientDrawable.OVAL);
        outerDot.setBackground(outerDotBackground);
        addView(outerDot, new LayoutParams(dpToPx(12), dpToPx(12), Gravity.CENTER));
        innerDot = new View(context);
        innerDotBackground.setShape(GradientDrawable.OVAL);
        innerDot.setBackground(innerDotBackground);
        addView(innerDot, new LayoutParams(dpToPx(9), dpToPx(9), Gravity.CENTER));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 9dp is 13.5 and rounds
     * to 14px; at density 2, 12dp gives 24px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the shorter side turns the rectangle into a pill, or into a circle when square: a
        // 40x24 view gets radius 12.
        containerBackground.setCornerRadius(Math.min(w, h) * 0.5f);
        outerDotBackground.setCornerRadius(Math.min(outerDot.getWidth(), outerDot.getHeight()) * 0.5f);
        innerDotBackground.setCornerRadius(Math.min(innerDot.getWidth(), innerDot.getHeight()) * 0.5f);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the animators before detaching so they stop updating a view that is no longer
        // shown.
        resetViews();
        super.onDetachedFromWindow();
    }

    public final void resetViews() {
        if (outerAnimator != null) {
            outerAnimator.cancel();
            outerAnimator = null;
        }
        if (innerAnimator != null) {
            innerAnimator.cancel();
            innerAnimator = null;
        }
        // Resting look: the outer dot at 55% opacity behind a fully opaque inner dot, both
        // unscaled.
        outerDot.setAlpha(0.55f);
        outerDot.setScaleX(1f);
        outerDot.setScaleY(1f);
        innerDot.setAlpha(1f);
        innerDot.setScaleX(1f);
        innerDot.setScaleY(1f);
    }
}
