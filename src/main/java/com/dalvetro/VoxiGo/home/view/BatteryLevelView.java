/*
 * Draws the battery icon from two values set by applyState: a display state and a level clamped to
 * 0..100. The invalidate call schedules onDraw, which works out the geometry again on every draw
 * from the view's size, padding and screen density. The paint and rectangle are reused across
 * draws, so onDraw sets colour, style and stroke before each shape.
 */
package com.dalvetro.VoxiGo.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import topbar.BatteryDisplayState;

/**
 * The earbuds' battery: an outline with a cap, filled to the level in green (red at 20 % and
 * below); without a level only the outline shows, without earbuds it is grey.
 */
public class BatteryLevelView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public BatteryDisplayState displayState = BatteryDisplayState.DISCONNECTED;
    public int level;

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyState(BatteryDisplayState state, int level) {
        displayState = state;
        // Clamping keeps the fill inside the body: 150 becomes 100 and -5 becomes 0.
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public BatteryDisplayState getDisplayState() {
        return displayState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 1.5f * density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The body is never taller than half its width: with 40 px of content width and 30 px of
        // content height, the height is min(30, 20) = 20 px.
        float height = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), width * 0.5f);
        float left = getPaddingLeft() + stroke;
        // The body is centred in the full view height, then moved in by one stroke so the outline,
        // which is drawn on its centre line, stays inside the view.
        float top = (getHeight() - height) / 2f + stroke;
        float capWidth = 2f * density;
        // Space on the right is left for the cap and for the stroke on both sides.
        bounds.set(left, top, left + width - capWidth - 2f * stroke, top + height - 2f * stroke);
        int outline = displayState == BatteryDisplayState.DISCONNECTED ? Color.GRAY : Color.DKGRAY;
        paint.setColor(outline);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(bounds, 2f * density, 2f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        // The cap is height / 3 tall, centred on the body, and sits just past its right edge.
        canvas.drawRect(bounds.right, bounds.centerY() - height / 6f, bounds.right + capWidth, bounds.centerY() + height / 6f, paint);
        // Only this state gets a fill; every other state shows just the outline and the cap.
        if (displayState == BatteryDisplayState.BATTERY_LEVEL) {
            paint.setColor(level <= 20 ? Color.RED : Color.rgb(0x12, 0xA5, 0x8C));
            float inset = 2f * stroke;
            // The fill is inset by two strokes and spans the inner width times level / 100: an
            // inner width of 40 px at level 50 fills 20 px.
            canvas.drawRect(bounds.left + inset, bounds.top + inset,
                    bounds.left + inset + (bounds.width() - 2f * inset) * level / 100f, bounds.bottom - inset, paint);
        }
    }
}
