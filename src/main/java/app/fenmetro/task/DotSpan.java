/*
 * Replaces the characters under this span with a row of filled circles. getSize reports a fixed
 * width and a line height of one dot, and draw paints one dot at each horizontal offset in the
 * list. Width, dot size and spacing are clamped to zero or more.
 */
package app.fenmetro.task;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;

public final class DotSpan extends ReplacementSpan {
    public final ArrayList points;
    public final int width;
    public final float dotSize;
    public final float dotSpacing;

    public DotSpan(ArrayList points, int width, float dotSize, float dotSpacing) {
        this.points = points;
        this.width = Math.max(width, 0);
        this.dotSize = Math.max(dotSize, 0f);
        this.dotSpacing = Math.max(dotSpacing, 0f);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the surrounding text, so its color, style and anti-alias flag
        // are saved here and restored after drawing.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        boolean oldAntiAlias = paint.isAntiAlias();

        paint.setColor(0xFF22C55E);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        float radius = dotSize * 0.5f;
        // Dots hang from the top of the line, with each centre half a dot below top; for example,
        // dotSize 8 and top 0 give radius 4 centred at y 4. Null offsets are skipped.
        float cy = top + dotSize * 0.5f;

        for (Float offset : ((java.util.ArrayList<Float>)points)) {
            if (offset == null) continue;
            canvas.drawCircle(x + offset, cy, radius, paint);
        }

        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
        paint.setAntiAlias(oldAntiAlias);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        if (fm != null) {
            // The span claims dotSize pixels above the baseline and none below; for example,
            // dotSize 7.6 rounds to ascent -8.
            int ascent = -Math.round(dotSize);
            fm.ascent = ascent;
            fm.descent = 0;
            fm.top = ascent;
            fm.bottom = 0;
        }
        return width;
    }
}
