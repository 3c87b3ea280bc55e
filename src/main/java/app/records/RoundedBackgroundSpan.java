/*
 * Draws a text range over a filled rounded rectangle, in its own background and text colours.
 * getSize reserves the text width plus horizontal padding on each side, and draw fills that width
 * between top and bottom inset by the vertical padding, then draws the text one padding to the
 * right.
 */
package app.records;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public final class RoundedBackgroundSpan extends ReplacementSpan {

    public final int backgroundColor;
    public final int textColor;
    public final float cornerRadiusPx;
    public final float horizontalPaddingPx;
    public final float verticalPaddingPx;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float cornerRadiusPx,
            float horizontalPaddingPx, float verticalPaddingPx) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.cornerRadiusPx = cornerRadiusPx;
        this.horizontalPaddingPx = horizontalPaddingPx;
        this.verticalPaddingPx = verticalPaddingPx;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
            int baseline, int bottom, Paint paint) {
        // A copy keeps the fill colour and style off the paint used for the text.
        Paint backgroundPaint = new Paint(paint);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        float textWidth = paint.measureText(text, start, end);
        // Matches getSize: text 40px wide with 6px padding gives a box from x to x + 52.
        RectF background = new RectF(
                x,
                top + verticalPaddingPx,
                x + textWidth + (horizontalPaddingPx * 2f),
                bottom - verticalPaddingPx);
        canvas.drawRoundRect(background, cornerRadiusPx, cornerRadiusPx, backgroundPaint);

        int previousTextColor = paint.getColor();
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + horizontalPaddingPx, baseline, paint);
        // The text paint is shared with the layout, so its colour is put back.
        paint.setColor(previousTextColor);
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fontMetricsInt) {
        float textWidth = paint.measureText(text, start, end);
        return Math.round(textWidth + (horizontalPaddingPx * 2f));
    }
}
