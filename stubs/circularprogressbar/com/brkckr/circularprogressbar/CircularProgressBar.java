// Stand-in for CircularProgressBar (com.brkckr.circularprogressbar 1.0.1 API), written from this app's calls; not the library.
package com.brkckr.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws progressValue (0-100) as a clockwise arc from the top.
 */
public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progressValue;

    /**
     * Stroke width and colour are fixed here, and attrs goes only to View, while the library reads
     * its own progress attributes from attrs.
     */
    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    public void setProgressValue(float progressValue) {
        this.progressValue = Math.max(0, Math.min(100, progressValue));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90, 360 * progressValue / 100, false, paint);
    }
}
