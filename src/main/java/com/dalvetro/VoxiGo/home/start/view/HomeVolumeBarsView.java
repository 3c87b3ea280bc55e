/*
 * Draws 17 bottom-aligned rounded bars whose heights follow barLevels, weighted so the middle bar
 * reads tallest. Sizes are set in dp and converted with density. onMeasure asks for 17 bars plus
 * 16 gaps across and 18dp down, plus padding. Callers write barLevels and idleLevel directly and
 * call invalidate. onDraw clamps each weighted level to 0–1 and keeps a minimum bar height.
 */
package com.dalvetro.VoxiGo.home.start.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetro.VoxiGo.R;

import java.util.Arrays;

import text.StringUtils;

import util.ColorUtils;

/**
 * 首页开始录音按钮内置的 17 柱音量条 View。
 */
public class HomeVolumeBarsView extends View {

    public static final int DEFAULT_STATE=0;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();
    /**
     * These initializers call getResources during construction. This runs after the View super
     * constructor, so resources are available.
     */
    public final float barWidth = 3 * getResources().getDisplayMetrics().density;
    public final float barGap = 4 * getResources().getDisplayMetrics().density;
    public final float viewHeight = 18 * getResources().getDisplayMetrics().density;
    public final float minBarHeight = 4 * getResources().getDisplayMetrics().density;

    /** 每根柱子的音量值，绘制时限制在 0~1。*/
    public final float[] barLevels = new float[17];
    public float idleLevel = 0.16f;

    public HomeVolumeBarsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(ColorUtils.getColor(context, R.color.colorPrimary));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Fills every bar with the 0.16 idle level; the next line assigns the same value again.
        Arrays.fill(barLevels, idleLevel);
        idleLevel = 0.16f;
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With density 2, each bar is 6px and each gap 8px, so the width is 17*6 + 16*8 = 230px
        // plus horizontal padding.
        int desiredWidth = Math.round(getPaddingLeft() + getPaddingRight() + barWidth * 17 + barGap * (16));
        int desiredHeight = Math.round(getPaddingTop() + getPaddingBottom() + viewHeight);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float drawableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when padding leaves no vertical space.
        if (drawableHeight <= 0) {
            return;
        }

        // 条形高度按可用高度比例映射，始终保留最小可见高度。

        float visibleMinHeight = Math.min(minBarHeight, drawableHeight);
        // Half the bar width makes the bar ends fully rounded.
        float radius = barWidth  * 0.5f;
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();

        for (int i = 0; i < 17; i++) {

            // 中间柱子系数最高，向两侧递减到 0.76。
            float barLevel=(0.76f + 0.24f * (1f - Math.abs(i - 8) / 8f)) * barLevels[i];

            // The weight is 1.0 at i = 8, 0.88 at i = 4 and 0.76 at i = 0 or 16. At idle level
            // 0.16, the middle bar gets 0.16 and the end bars 0.1216, clamped by safeUnitLevel
            // before mapping to a height.
            float barHeight = StringUtils.mapValue(drawableHeight, visibleMinHeight,
                    safeUnitLevel(barLevel), visibleMinHeight);
            // Bars step by barWidth + barGap. At density 2, bar 16 starts 224px right of the left
            // padding.
            float startX = left + i * (barWidth + barGap);
            // Bars grow upward from the bottom padding edge.
            float topY = bottom - barHeight;

            barRect.set(startX, topY, startX + barWidth, bottom);
            canvas.drawRoundRect(barRect, radius, radius, barPaint);
        }
    }

    private float safeUnitLevel(float level) {
        // NaN or infinite levels become 0. Other values are clamped, so 1.3 becomes 1 and -0.2
        // becomes 0.
        if (Float.isNaN(level) || Float.isInfinite(level)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, level));
    }

}
