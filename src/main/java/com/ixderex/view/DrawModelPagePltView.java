package com.ixderex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixderex.data.SpClassPoint;
import com.ixderex.data.SpPoint;
import com.ixderex.phonecut.R;

import java.util.List;

/**
 * Draws the cut lines of a plot, fitted into the view with the aspect kept.
 * The points lie in 0..maxX x 0..maxY; a pen-up point starts a line, pen-down points continue it.
 */
public class DrawModelPagePltView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // the lines in plot units, and fitted to the view
    private final Path pltPath = new Path();
    private final Path drawPath = new Path();
    private final Matrix matrix = new Matrix();
    private int maxX = 1;
    private int maxY = 1;

    public DrawModelPagePltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * context.getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Takes the layers to show. editable is always false: the view only shows the plot.
     */
    public void init(Context context, List<SpClassPoint> spClassPoints, int maxX, int maxY, boolean editable) {
        pltPath.reset();
        if (spClassPoints != null) {
            for (SpClassPoint spClassPoint : spClassPoints) {
                // every layer starts with the pen up
                boolean started = false;
                for (SpPoint point : spClassPoint.getPointList()) {
                    if (point.getPD() == 'D' && started) {
                        pltPath.lineTo(point.getX(), point.getY());
                    } else {
                        pltPath.moveTo(point.getX(), point.getY());
                        started = true;
                    }
                }
            }
        }
        this.maxX = Math.max(maxX, 1);
        this.maxY = Math.max(maxY, 1);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pltPath.isEmpty()) {
            return;
        }
        float margin = paint.getStrokeWidth();
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * margin;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * margin;
        if (width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min(width / maxX, height / maxY);
        float left = getPaddingLeft() + margin + (width - maxX * scale) / 2;
        float top = getPaddingTop() + margin + (height - maxY * scale) / 2;
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        pltPath.transform(matrix, drawPath);
        canvas.drawPath(drawPath, paint);
    }
}
