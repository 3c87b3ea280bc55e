/*
 * Draws a pill-shaped bar: a rounded track in trackColor, then either one fill covering the
 * progress share of the width or, when segmented and segments exist, coloured rectangles laid side
 * by side from the left. Everything is clipped to the rounded track outline, so square segment
 * edges and the fill follow the rounded ends. Each setter stores its value and calls invalidate,
 * so onDraw uses the new state on the next frame.
 */
package com.dalvetro.VoxiGo.controllers.settings.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import progress.ProgressSegment;

public final class SettingsMembershipProgressView extends View {
    /**
     * Shared by every draw; flag 1 is Paint.ANTI_ALIAS_FLAG. onDraw changes its colour and style,
     * so each step sets what it needs before drawing.
     */
    public final Paint paint;
    public final RectF rect;
    public final Path path;
    /**
     * Segment mode applies only while segments is non-empty; with an empty list the bar falls back
     * to the progress fill even when this is true.
     */
    public boolean segmented;
    public List segments;
    /**
     * Kept within 0 to 1 by setProgress.
     */
    public float progress;
    public int fillColor;
    public int trackColor;

    public SettingsMembershipProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint(1);
        this.rect = new RectF();
        this.path = new Path();
        // Starts as an empty list so onDraw never reads null before setSegments is called.
        this.segments = Collections.emptyList();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        // A view with zero width or height draws nothing beyond what the superclass draws.
        if (!(width <= 0.0F) && !(height <= 0.0F)) {
            float radius = height * 0.5F;
            this.rect.set(0.0F, 0.0F, width, height);
            this.path.reset();
            this.path.addRoundRect(this.rect, radius, radius, Path.Direction.CW);
            // Saves the canvas so the clip set next is undone by the restore at the end of
            // whichever branch runs.
            canvas.save();
            canvas.clipPath(this.path);
            this.paint.setColor(this.trackColor);
            canvas.drawRoundRect(this.rect, radius, radius, this.paint);
            if (this.segmented && !this.segments.isEmpty()) {
                float offset = 0.0F;
                int segmentCount = this.segments.size();

                for (int index = 0; index < segmentCount; ++index) {
                    ProgressSegment segment = (ProgressSegment) this.segments.get(index);
                    float segmentWidth;
                    // The last segment takes whatever width remains.
                    if (index == segmentCount - 1) {
                        segmentWidth = Math.max(0.0F, width - offset);
                    } else {
                        // Segments before the last take floor(fraction × width), and a negative
                        // fraction counts as zero. Example: width 300 with fractions 0.25, 0.5 and
                        // 0.4 gives 75 and 150, and the last segment fills the remaining 75
                        // whatever its own fraction.
                        float scaled = Math.max(0.0F, segment.fraction) * width;
                        segmentWidth = (float) Math.floor(scaled);
                    }

                    // A zero-width segment is skipped and offset does not move.
                    if (!(segmentWidth <= 0.0F)) {
                        float right = offset + segmentWidth;
                        this.rect.set(offset, 0.0F, right, height);
                        this.paint.setColor(segment.color);
                        canvas.drawRect(this.rect, this.paint);
                        offset = right;
                    }
                }

                this.rect.set(0.0F, 0.0F, width, height);
                // Stroke width 0 draws a hairline outline in whatever colour the paint last held.
                // The style goes back to FILL afterwards because the same paint is reused on the
                // next draw.
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(0.0F);
                canvas.drawRoundRect(this.rect, radius, radius, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                canvas.restore();
            } else {
                // Example: progress 0.4 on a 250 px bar fills 100 px from the left, with rounded
                // ends.
                float left = width * this.progress;
                if (left <= 0.0F) {
                    canvas.restore();
                } else {
                    this.rect.set(0.0F, 0.0F, left, height);
                    this.paint.setColor(this.fillColor);
                    canvas.drawRoundRect(this.rect, radius, radius, this.paint);
                    canvas.restore();
                }
            }
        }
    }

    public void setTrackColor(int color) {
        this.trackColor = color;
        this.invalidate();
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        this.invalidate();
    }

    public void setProgress(float value) {
        // Clamps the value to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0.0F, Math.min(1.0F, value));
        this.invalidate();
    }

    public void setSegmented(boolean enabled) {
        this.segmented = enabled;
        this.invalidate();
    }

    public void setSegments(List<ProgressSegment> segments) {
        // Copies the list so later changes by the caller do not affect drawing. A null list throws
        // from the ArrayList constructor.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.invalidate();
    }
}
