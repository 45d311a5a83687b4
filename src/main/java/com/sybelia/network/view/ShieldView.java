/*
 * Plays a two-stage shield animation. First, a shield image from the layout grows and fades in
 * over one second; then a ring behind it fills in as a sweeping arc and rotates without end.
 * playAnimation runs the first stage through a ValueAnimator. When that ends, a worker thread
 * rebuilds the ring's shaders every 10 ms and posts redraws, then posts startScanAnimation to the
 * UI thread. Paints, shaders, centre and the visible flag are fields shared by that thread and
 * RingView.onDraw.
 */
package com.sybelia.network.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sybelia.network.R;

/**
 * 盾牌动画view
 */
public class ShieldView extends FrameLayout {
    /**
     * Taken from each measure pass; it is 0 until the first pass, which places the centre and
     * pivot at the left edge.
     */
    private float viewWidth;
    private float viewHeight;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint glowPaint;
    private float density;
    RotateAnimation scanAnimation;
    Shader scanShader;
    Shader glowShader;
    Context baseContext;
    private ImageView shieldImage;
    private boolean visible = true;
    private RingView ringView;

    /**
     * Does not invalidate, so the change shows only on RingView's next redraw.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draws the two gradient rings; it stays blank until playAnimation() has built both shaders
     * and while visible is true.
     */
    private final class RingView extends View {

        public RingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Stays blank until the worker has set both shaders. The glow disc is drawn second
            // with radius 93dp, so it covers the inner half of the stroke ring that spans 93 to
            // 99dp.
            if (scanShader != null && glowShader != null && visible) {
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, 96 * density, strokePaint);
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, 93 * density, glowPaint);
            }
        }
    }

    public ShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Fixed at 230dp rather than measured, so the ring's vertical centre ignores the view's
        // actual height.
        viewHeight = 230 * density;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6 * density);
        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL);
        // Children from XML are not yet attached while the constructor runs, so this lookup may be
        // null; playAnimation() looks it up again.
        shieldImage = (ImageView) findViewById(R.id.shield_imageview);
        ringView = new RingView(context, attrs);

        // Added before the inflater attaches the XML children, so RingView takes index 0 and draws
        // beneath the shield image.
        addView(ringView);
        this.baseContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Each call builds a new endless linear rotation, one full turn per time ms. Only the latest
     * is kept, so stop cancels just that one.
     */
    public void startScanAnimation(int time) {
        scanAnimation = new RotateAnimation(0, 360, viewWidth / 2,
                viewHeight / 2);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setDuration(time);
        ringView.startAnimation(scanAnimation);

    }

    public void playAnimation() {

        final Thread scanThread = new Thread() {
            @Override
            public final void run() {

                // There are 301 steps from 0 to 300, each after a 10 ms sleep, so the sweep takes
                // about three seconds.
                float sp = 0;
                while (sp <= 300) {
                    try {
                        Thread.sleep(10);
                        int colors[] = new int[]{0x00ffffff, 0x80ffffff, 0xffffffff, 0xffffffff, 0x00ffffff, 0x00ffffff};

                        // Stops scale with sp/300, so the lit arc grows clockwise from angle zero.
                        // At sp 150 they are 0.125, 0.25, 0.375, 0.5, 0.5 and 1: the arc brightens
                        // toward its front at half a turn, then cuts to transparent.
                        float postion[] = new float[]{sp / 300 / 4, sp / 300 / 2, sp * 3 / 300 / 4, sp / 300, sp / 300, 1};
                        // 0xffffff has no alpha byte, so g0 and g1 are fully transparent; the glow
                        // shows only faintly near the arc's front.
                        int g0 = 0xffffff;
                        int g1 = 0xffffff;
                        int g2 = 0x40ffffff;
                        int g3 = 0x60ffffff;
                        int g4 = 0x00ffffff;
                        int g5 = 0x00ffffff;
                        int ggs[] = new int[]{g0, g1, g2, g3, g4, g5};
                        scanShader = new SweepGradient(viewWidth / 2, viewHeight / 2,
                                colors, postion);
                        glowShader = new SweepGradient(viewWidth / 2, viewHeight / 2,
                                ggs, postion);
                        strokePaint.setShader(scanShader);
                        glowPaint.setShader(glowShader);
                        ringView.postInvalidate();
                        sp = sp + 1;
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                        // An interruption ends the thread without posting the rotation.
                        return;
                    }
                }

                ringView.post(new Runnable() {

                    @Override
                    public void run() {
                        startScanAnimation(3000);

                    }
                });
            }
        };
        // Nothing reads the animated value. The evaluator is called each frame with the fraction
        // only to scale and fade the shield from 0 to 1.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(1000);
        valueAnimator.setObjectValues("");
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {

            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so the worker starts whenever the grow-in
                // stops.
                scanThread.start();
            }

            @Override
            public final void onAnimationCancel(Animator animation) {

            }

            @Override
            public final void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setEvaluator(new TypeEvaluator() {

            @Override
            public final Object evaluate(float x, Object a, Object o) {
                shieldImage.setScaleX(x);
                shieldImage.setScaleY(x);
                shieldImage.setAlpha(x);
                return null;
            }
        });
        // Repeats the constructor's early lookup; it must run before start() because the evaluator
        // uses shieldImage.
        if (shieldImage == null)
            shieldImage = (ImageView) findViewById(R.id.shield_imageview);

        valueAnimator.start();
    }

    public void stop() {
        if (scanAnimation != null)
            scanAnimation.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
    }
}
