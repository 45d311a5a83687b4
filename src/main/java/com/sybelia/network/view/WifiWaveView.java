/*
 * Runs a radar-like search effect on two child views that draw from this layout's fields. ArcView
 * draws four translucent white wedges that open upward and then pulse inward, and CircleView draws
 * a ring whose sweep-gradient stroke fills in and then spins. playAnimation starts two chains: a 3
 * s scan that builds the gradient and hands over to an endless rotation, and a 700 ms opening of
 * the wedges followed by an endless 1 s shrinking loop. Each ValueAnimator holds a single dummy
 * value, and its evaluator serves as a per-frame callback that updates shared fields and
 * invalidates a child. Positions use measuredWidth, measuredHeight and density from BaseLayout.
 */
package com.sybelia.network.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class WifiWaveView extends BaseLayout {

    /**
     * One square per ring, rebuilt by the animators; they stay null until playAnimation first
     * runs, and ArcView skips null entries.
     */
    RectF[] ringRects;
    Paint[] ringPaints;
    private Paint circlePaint;
    private Shader sweepShader;
    ArcView arcView;
    private CircleView circleView;
    /**
     * Opening angle shared by all wedges; it grows from 0 to 80 during the opening animator.
     */
    private float sweepAngle = 0;
    private int circleRadius = 96;
    private ValueAnimator ringAnimator;
    private ValueAnimator loopAnimator;
    private RotateAnimation rotateAnimation;
    private ValueAnimator scanAnimator;

    private boolean visible = true;

    /**
     * Radius in dp of the outermost ring; the rings are ringSize/4 apart.
     */
    float ringSize = 60;

    public WifiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringRects = new RectF[4];
        ringPaints = new Paint[4];
        for (int i = 0; i < ringPaints.length; i++) {
            ringPaints[i] = new Paint();
            ringPaints[i].setAntiAlias(true);
            ringPaints[i].setStyle(Paint.Style.FILL);
            ringPaints[i].setColor(0x20ffffff);
        }

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        // density comes from BaseLayout and is read after super() has run.
        circlePaint.setStrokeWidth(6 * density);

        arcView = new ArcView(context, attrs);
        circleView = new CircleView(context, attrs);

        addView(arcView);
        addView(circleView);
    }

    /**
     * Only ArcView.onDraw reads this flag, and nothing invalidates here, so a change shows at the
     * next frame or redraw.
     */
    public void setVisible(boolean b) {
        this.visible = b;
    }

    /**
     * Radius in dp of the scan ring; only CircleView needs to be redrawn.
     */
    public void setCircleRadius(int r) {
        circleRadius = r;
        circleView.invalidate();
    }

    // 搜索雷达动画效果函数
    public void playAnimation() {
        // A running scan is left alone. A finished or never-started one is rebuilt, and any
        // spinning rotation is cancelled first.
        if (scanAnimator == null || !scanAnimator.isRunning()) {
            if (rotateAnimation != null)
                rotateAnimation.cancel();
            scanAnimator = new ValueAnimator();
            scanAnimator.setDuration(3000);
            scanAnimator.setInterpolator(new LinearInterpolator());
            // With a single dummy value, evaluate() is called on every frame purely to rebuild the
            // gradient, and its return value is discarded.
            scanAnimator.setObjectValues("");
            scanAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {

                    // Sweep positions run clockwise from 3 o'clock. The stroke is transparent
                    // until f/4, half-opaque at f/2, opaque from 3f/4 to f, then cut to clear, so
                    // a bright tail grows round the ring. At f = 0.5 it is clear up to 45 degrees,
                    // opaque from 135 to 180, and clear beyond.
                    sweepShader = new SweepGradient(
                            measuredWidth / 2f, measuredHeight / 2f,
                            new int[]{0x00ffffff, 0x80ffffff, 0xffffffff, 0xffffffff, 0x00ffffff, 0x00ffffff},
                            new float[]{fraction / 4f, fraction / 2f, 3f * fraction / 4f, fraction, fraction, 1f}
                    );
                    circlePaint.setShader(sweepShader);
                    circleView.invalidate();
                    return null;
                }
            });
            scanAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // This also runs after a cancel. The gradient stays as its last frame left it,
                    // and the ring then spins once every 3 s.
                    startScanAnimation(3000);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            scanAnimator.start();
        }

        if (ringAnimator == null || !ringAnimator.isRunning()) {
            // The wedges restart only when neither the opening nor the loop is running, so calling
            // again while they pulse does nothing to them.
            if (loopAnimator == null || !loopAnimator.isRunning()) {
                sweepAngle = 0;
                // The step is truncated to whole pixels. Example at density 2: R is 120 and the
                // step 30, giving radii 0, 30, 60, 90 and alphas 255, 191, 127, 63, because alpha
                // falls linearly to 0 at R. Ring 0 is empty.
                int currentStepSize = (int) (ringSize * density / 4);
                for (int i = 0; i < ringRects.length; i++) {
                    ringPaints[i].setColor(Color.argb((int) (255 * ((ringSize * density) - (currentStepSize * i + 0)) / (ringSize * density)), 255, 255, 255));
                    // Every square is centred on (measuredWidth/2, measuredHeight/2 + R/2), so the
                    // wedges rise from a point half a radius below the centre.
                    ringRects[i] = new RectF(
                            measuredWidth / 2f - (currentStepSize * i + 0),
                            measuredHeight / 2f + ringSize * density / 2 - (currentStepSize * i + 0),
                            measuredWidth / 2f + (currentStepSize * i + 0),
                            measuredHeight / 2f + ringSize * density / 2 + (currentStepSize * i + 0)

                    );
                }

                ringAnimator = new ValueAnimator();
                ringAnimator.setDuration(700);
                ringAnimator.setObjectValues("");
                ringAnimator.setEvaluator(new TypeEvaluator() {
                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {

                        // Opens every wedge from 0 to 80 degrees, centred on straight up.
                        sweepAngle = 80 * fraction;
                        arcView.invalidate();
                        return null;
                    }
                });
                ringAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The loop is built only when the opening ends, so it starts with the full
                        // 80-degree sweep.
                        final float stepSize = ringSize * density / 4;
                        loopAnimator = new ValueAnimator();
                        loopAnimator.setObjectValues("");
                        loopAnimator.setInterpolator(new LinearInterpolator());
                        loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        loopAnimator.setDuration(1000);
                        loopAnimator.setEvaluator(new TypeEvaluator() {
                            @Override
                            public Object evaluate(float fraction, Object startValue, Object endValue) {

                                // Ring i shrinks from radius step*(i+1) to step*i on each repeat,
                                // so every repeat begins where the next ring ended and the wave
                                // looks continuous. With a step of 30, ring 3 goes from 120 (alpha
                                // 0) down to 90.
                                int currentStepSize = (int) ((1 - fraction) * stepSize);
                                for (int i = 0; i < ringRects.length; i++) {
                                    ringPaints[i].setColor(Color.argb((int) (255 * ((ringSize * density) - (stepSize * i + currentStepSize)) / (ringSize * density)), 255, 255, 255));
                                    ringRects[i] = new RectF(
                                            measuredWidth / 2f - (stepSize * i + currentStepSize),
                                            measuredHeight / 2f + ringSize * density / 2 - (stepSize * i + currentStepSize),
                                            measuredWidth / 2f + (stepSize * i + currentStepSize),
                                            measuredHeight / 2f + ringSize * density / 2 + (stepSize * i + currentStepSize)
                                    );
                                }

                                arcView.invalidate();
                                return null;
                            }
                        });
                        loopAnimator.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                ringAnimator.start();
            }
        }
    }

    /**
     * Cancelling an opening animator still calls its onAnimationEnd, which starts the loop or the
     * rotation; so the openings are cancelled first and what they started after them.
     */
    public void stop() {
        if (ringAnimator != null)
            ringAnimator.cancel();
        if (scanAnimator != null)
            scanAnimator.cancel();
        if (rotateAnimation != null)
            rotateAnimation.cancel();
        if (loopAnimator != null)
            loopAnimator.cancel();
    }

    /**
     * Each call builds a new rotation about the centre, taking t ms per turn, and replaces
     * whatever animation circleView had.
     */
    public void startScanAnimation(int t) {
        // 创建并设置 RotateAnimation
        rotateAnimation = new RotateAnimation(0, 360, measuredWidth / 2f, measuredHeight / 2f);
        rotateAnimation.setInterpolator(new LinearInterpolator());  // 不停顿
        rotateAnimation.setRepeatCount(ValueAnimator.INFINITE);  //  重复次数
        rotateAnimation.setDuration(t);  // 动画时间

        // 给 circleView 设置动画效果
        circleView.startAnimation(rotateAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The children redraw with the new measured centre. The rings and the gradient keep the
        // geometry they were last built with until their animators run again.
        arcView.invalidate();
        circleView.invalidate();
    }

    final class ArcView extends View {
        public ArcView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Each non-null ring is drawn as a pie slice spanning 270 ± sweepAngle/2, and only
            // while visible is true.
            if (visible)
                for (int i = 0; i < ringRects.length; i++) {
                    if (ringRects[i] != null)
                        canvas.drawArc(ringRects[i], 270 - sweepAngle / 2, sweepAngle, true, ringPaints[i]);
                }
        }
    }

    private final class CircleView extends View {
        public CircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until the first scan frame has built the shader.
            if (sweepShader != null) {
                canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, circleRadius * density, circlePaint);
            }
        }
    }
}
