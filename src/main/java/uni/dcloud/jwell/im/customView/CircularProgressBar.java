/*
 * Draws a ring that shows progress from 0 to 100. A faint white track circle goes down first, then
 * a solid white arc that starts at the top and sweeps clockwise. setProgress clamps the value and
 * redraws, and onDraw fits the ring into the largest square inside the padding.
 */
package uni.dcloud.jwell.im.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the progress, 0 to 100 (the download of a video).
 */
public class CircularProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 3dp stroke is converted to pixels with the screen density.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Only the progress arc gets round caps; the track is a closed circle.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        // Clamped into range, so -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the stroke's outer edge stays inside the
        // square instead of being cut off.
        float half = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Example: a 100×60 view with no padding gives size 60, left 20 and top 0. With a 6px
        // stroke the oval is then (23,3) to (77,57).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // -90 degrees is twelve o'clock; progress 25 sweeps 90 degrees, reaching three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
