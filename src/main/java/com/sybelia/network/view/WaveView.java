/*
 * Draws an expanding ring over a faint white disc that fills the view's width. startWave builds
 * one ValueAnimator from a duration, a repeat count and a colour. On each frame its evaluator sets
 * the shared radius field and the paint colour, then requests a redraw, and onDraw renders both
 * circles from those fields. stopWave cancels a running animation, and setInnerRadius sets where
 * the ring starts.
 */
package com.sybelia.network.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {
    Paint paint;

    float width;
    float height;
    float innerRadius = 0;
    int radius = 0;

    private float density;


    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Density scales both the stroke width and the inner radius passed to setInnerRadius.
        density = metrics.density;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Stroke and fill share one Paint, so the style is set before each pass; the ring uses the
        // paint's current colour, which the evaluator sets on every animation frame.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(width / 2, height / 2, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x08ffffff);
        // The disc's radius is half the width, so it touches the left and right edges whatever the
        // height.
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
    }

    public void setInnerRadius(int size) {
        innerRadius = size * density;
    }

    ValueAnimator animator;

    public void startWave(int time, int times, int color, final float fadeLength) {
        if (animator == null) {
            // Channels are split once so each frame can rebuild the colour with a new alpha; for
            // 0x80FF0000, alpha is 128 and red 255.
            final int red = (color >> 16) & 0xff;
            final int green = (color >> 8) & 0xff;
            final int blue = color & 0xff;
            final int alpha = (color >> 24) & 0xff;
            animator = new ValueAnimator();
            animator.setDuration(time);
            // The repeat count counts extra runs, so times = 2 plays the wave three times.
            animator.setRepeatCount(times);
            // A single object value is enough because the evaluator only uses the fraction it
            // receives.
            animator.setObjectValues(new PointF(0f, 0f));
            animator.setInterpolator(new LinearInterpolator());
            // the evaluator only drives the ring's radius and fade; its return value is unused
            animator.setEvaluator(new TypeEvaluator<PointF>() {
                @Override
                public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
                    float size = Math.min(width / 2, height / 2);
                    // The radius grows linearly from innerRadius to size: with size 100 and
                    // innerRadius 20, s is 0.8, and fraction 0.5 gives 100 × 0.5 × 0.8 + 20 = 60.
                    float s = (size - innerRadius) / size;
                    radius = (int) (size * fraction * s + innerRadius);
                    // Alpha reaches zero when the fraction equals fadeLength; with alpha 255 and
                    // fadeLength 1, fraction 0.5 gives 127.
                    paint.setColor(Color.argb((int) (alpha * (1 - fraction / fadeLength)), red, green, blue));
                    postInvalidate();
                    return null;
                }
            });
            try {
                animator.start();
            } catch (Exception e) {

            }
        } else if (!animator.isRunning()) {
            animator.start();
        }

    }

    public void stopWave() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }


}
