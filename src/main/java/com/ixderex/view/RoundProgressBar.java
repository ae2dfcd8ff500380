/*
 * Draws a circular progress indicator: a grey track ring, an arc in the primary colour sweeping
 * clockwise from 12 o'clock for the completed share, and the whole-number percentage centred
 * inside. setMax and setProgress only store a value and request a redraw. onDraw takes one
 * snapshot of both values and derives the percentage, the arc and the label from it. onMeasure
 * asks for a 100 dp square within the parent's measure specs.
 */
package com.ixderex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixderex.phonecut.R;

/**
 * A ring that fills with the progress, the percentage in the middle.
 * setMax and setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
    /**
     * Preferred edge length in dp, converted to pixels with the screen density in onMeasure.
     */
    private static final int DEFAULT_SIZE_DP = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Pixels per dp, read once in the constructor; it scales the 8 dp ring, the 20 dp text and the
     * preferred size.
     */
    private final float density;
    /**
     * Values are not checked when written; onDraw handles a max of zero or less and progress
     * outside 0..max.
     */
    private volatile int max = 100;
    private volatile int progress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Both paints get the same stroke width so the arc lies exactly on the track.
        float ringWidth = 8 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.line));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    public void setMax(int max) {
        this.max = max;
        // postInvalidate rather than invalidate, because this may run off the UI thread.
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounds to the nearest pixel: at density 2.0 this gives 200.5, which truncates to 200.
        int size = (int) (DEFAULT_SIZE_DP * density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each volatile field is read once, so the check and the division use the same pair even
        // if another thread writes mid-draw.
        int curMax = max;
        int curProgress = progress;
        int percent = 0;
        if (curMax > 0) {
            // Progress is clamped to 0..max, and the long multiply keeps progress * 100 from
            // overflowing int. For example, 37 of 200 gives 3700 / 200 = 18 (truncated), and 250
            // of 200 gives 100.
            percent = (int) (Math.min(Math.max(curProgress, 0), curMax) * 100L / curMax);
        }

        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        // Largest centred square, inset by half the stroke so the stroke's outer edge touches it.
        // For example, a 300×200 view with a 16 px stroke gives an oval from (58, 8) to (242,
        // 192).
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawOval(oval, ringPaint);
        // With useCenter false only the arc is stroked, with no wedge; 25 percent sweeps 90
        // degrees.
        canvas.drawArc(oval, -90, 360f * percent / 100, false, progressPaint);

        // baseline so that the digits sit in the middle
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(percent + "%", getWidth() / 2f, y, textPaint);
    }
}
