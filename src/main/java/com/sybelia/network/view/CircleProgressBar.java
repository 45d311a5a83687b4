/*
 * Draws a ring progress indicator: a translucent full track circle, with an opaque round-capped
 * arc over it whose sweep is progress out of 100. Progress is either set directly by
 * setProgressAnim or driven by a ValueAnimator from startCustomAnimation. Each animator update
 * writes the progress field and invalidates, so onDraw reads the current value. At most one
 * animator lives at a time: setProgressAnim, a new start and detaching from the window all cancel
 * the old one first.
 */
package com.sybelia.network.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows a progress of 0 to 100 as an arc over a faint full circle, e.g. the countdown
 * around the splash screen's skip button. The arc starts at startAngle (degrees, 0 = 3 o'clock,
 * -90 = 12 o'clock) and grows clockwise or counter-clockwise.
 */
public class CircleProgressBar extends View {

    private static final int MAX_PROGRESS = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float progress = 0;
    private boolean clockwise = true;
    private int startAngle = -90;
    private long animationDuration = 1000L;
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The stroke is 2dp in pixels, e.g. 6px at density 3, and both paints share it.
        float strokeWidth = 2 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0x4DFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFFFFFF);
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Sets the progress (0 to 100) shown now; a running animation is stopped. The next
     * startCustomAnimation runs from this value to 100.
     */
    public void setProgressAnim(int progress) {
        stopAnimation();
        // Clamped to the ring's range, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public int getProgress() {
        // Truncates the float that the animator writes, e.g. 37.8 reads as 37.
        return (int) progress;
    }

    public void setAnimationDuration(long duration) {
        // Read only when startCustomAnimation builds an animator, so a running animation keeps its
        // old duration.
        this.animationDuration = duration;
    }

    /**
     * Fills the ring from the current progress to 100 over the animation duration.
     */
    public void startCustomAnimation() {
        stopAnimation();
        // The animation starts from the current progress, so a partly filled ring continues
        // instead of resetting. At 100 it runs its full duration with no visible change.
        animator = ValueAnimator.ofFloat(progress, MAX_PROGRESS);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Dropping the reference lets the next start build a fresh animator; cancel stops
            // further update callbacks.
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled here so the animator stops invalidating a view that is no longer shown.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so half its width is inset to keep it inside
        // the view.
        float inset = progressPaint.getStrokeWidth() / 2;
        // The ring uses the largest square inside the padding, centred on the longer axis.
        // Example: 200x100 with no padding gives size 100, left 50 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(arcRect, trackPaint);
        // Example: progress 25 gives a 90-degree sweep. It is negated when counter-clockwise, so
        // the arc grows the other way from startAngle.
        float sweep = 360f * progress / MAX_PROGRESS;
        canvas.drawArc(arcRect, startAngle, clockwise ? sweep : -sweep, false, progressPaint);
    }
}
