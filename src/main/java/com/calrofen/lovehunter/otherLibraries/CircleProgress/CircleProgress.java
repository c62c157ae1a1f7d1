/*
 * Draws a spinning progress indicator. The constructor sets up two stroke paints of equal width.
 * startAnim runs an endless linear 0 to 360 animator that stores the angle and invalidates the
 * view. onDraw then paints a full ring and a quarter-circle arc starting at that angle. stopAnim
 * drops the animator and is called both before a new start and on detach.
 */
package com.calrofen.lovehunter.otherLibraries.CircleProgress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.calrofen.lovehunter.R;

/**
 * Indeterminate progress: an arc turning round a faint ring. startAnim() starts it; it stops when
 * the view leaves the window.
 */
public class CircleProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float angle;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp in pixels, e.g. 12 px at density 3.0.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.circle_progress_ring));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.circle_progress_arc));
    }

    public void startAnim() {
        // Cancelling first keeps a second call from leaving an older animator running beside the
        // new one.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so taking off twice the stroke width keeps the whole
        // stroke inside the padded area; a view too small for that draws nothing.
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        // Centres the square: with a 100x100 view, no padding and a 12 px stroke, size is 76 and
        // left and top are both 12.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawOval(bounds, ringPaint);
        // Subtracting 90 moves the 0 degree start from 3 o'clock to 12 o'clock; the arc spans 90
        // degrees.
        canvas.drawArc(bounds, angle - 90, 90, false, arcPaint);
    }
}
