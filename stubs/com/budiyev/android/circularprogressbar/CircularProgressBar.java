// Stand-in for the circular-progress-bar library's view, which no registry here serves: a small
// view drawing the progress, out of the maximum, as an arc over a faint full circle.
package com.budiyev.android.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps progress clamped to 0..maximum, re-clamping when the maximum changes, and draws a ring
 * whose stroke is a tenth of the smaller side, sweeping clockwise from the top.
 */
public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maximum = 100f;
    private float progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(progress, maximum));
        invalidate();
    }

    public void setMaximum(float maximum) {
        this.maximum = maximum;
        setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(getPaddingLeft() + stroke / 2, getPaddingTop() + stroke / 2,
                getWidth() - getPaddingRight() - stroke / 2, getHeight() - getPaddingBottom() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawArc(oval, -90, maximum > 0 ? 360 * progress / maximum : 0, false, paint);
    }
}
