/*
 * Draws an animated shield: a centered image over a child view that paints up to five translucent
 * white circles, whose look depends on the shared float phase. Phase below 1 grows three filled
 * rings outward. Phase 1 to 2 holds them steady while two outline rings spread out, and phase 2 to
 * 3 fades them inside-out. startAnimator chains a 300 ms image grow, a 5 s pulse, a 500 ms fade
 * and a 1.5 s posted delay that calls startAnimator again, while startProtectAnimator loops phase
 * from 1 to 2 until cancelled. All radii scale with shieldSize, which stays 0 until onMeasure sees
 * a nonzero size.
 */
package com.sybelia.network.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sybelia.network.R;

public class LockShieldView extends BaseLayout  {
    /**
     * Animation position read by ShieldRingView.onDraw; each animator writes it from its evaluator
     * and then invalidates ringView. Below 1 is the intro, 1 to 2 the pulse, and 2 and above the
     * fade.
     */
    float phase = 0;
    /**
     * Smaller of the measured width and height, set in onMeasure; every radius is given in units
     * of shieldSize / 500, so 188 units on a 500 px view is 188 px.
     */
    private int shieldSize;
    ImageView shieldImage;
    private ValueAnimator protectAnimator;
    ShieldRingView ringView;
    private ValueAnimator showAnimator;
    private ValueAnimator pulseAnimator;
    ValueAnimator fadeAnimator;
    Runnable restartTask;
    /**
     * Starts true and is cleared by the first onMeasure with a nonzero size, so sizes are computed
     * once per resetMeasure call.
     */
    private boolean measurePending = true;

    public LockShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring view is added before the image, so the image is drawn over the circles.
        ringView = new ShieldRingView(context);
        addView(ringView);

        shieldImage = new ImageView(context);
        shieldImage.setImageResource(R.drawable.big_shield);

        addView(shieldImage);

        paint.setColor(0x15ffffff);
    }


    /**
     * Loops phase linearly from 1 to 2 every 2000 ms until cancelled, keeping onDraw in its
     * steady-ring branch with outline rings spreading out; the animator is built on the first call
     * and only restarted afterwards.
     */
    public void startProtectAnimator() {
        if (protectAnimator == null) {
            protectAnimator = new ValueAnimator();
            protectAnimator.setDuration(2000);
            // The single empty-string value only gives the animator something to run over; the
            // evaluator serves as a per-frame callback and its null result is ignored.
            protectAnimator.setObjectValues("");
            protectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            protectAnimator.setInterpolator(new LinearInterpolator());
            protectAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    phase = 1+fraction;
                    ringView.invalidate();
                    return null;
                }
            });
        }
        protectAnimator.start();
    }

    /**
     * Resets the image to half alpha and 0.8 scale, then runs show, pulse and fade in turn through
     * onAnimationEnd listeners. The fade's end posts restartTask, which calls this method again,
     * so the cycle repeats until stopAnimator. Each animator and listener is created on first use
     * and reused by later cycles.
     */
    public void startAnimator() {
        shieldImage.setAlpha(0.5f);
        shieldImage.setScaleX(0.8f);
        shieldImage.setScaleY(0.8f);

        if (showAnimator == null) {
            showAnimator = new ValueAnimator();
            showAnimator.setDuration(300);
            showAnimator.setObjectValues("");
            showAnimator.setInterpolator(new LinearInterpolator());
            showAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // Over 300 ms alpha rises from 0.5 to 1 and scale from 0.8 to 1.0; at fraction
                    // 0.5 alpha is 0.75 and scale 0.9.
                    shieldImage.setAlpha(0.5f + fraction / 2);
                    shieldImage.setScaleX(0.8f + fraction / 5);
                    shieldImage.setScaleY(0.8f + fraction / 5);
                    return null;
                }
            });

            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pulseAnimator == null)
                    {
                        pulseAnimator = new ValueAnimator();
                        pulseAnimator.setObjectValues("");
                        pulseAnimator.setDuration(5000);
                        pulseAnimator.setInterpolator(new LinearInterpolator());
                        pulseAnimator.setEvaluator(new TypeEvaluator() {
                            @Override
                            public Object evaluate(float fraction, Object startValue, Object endValue) {
                                // The first fifth (1000 ms) drives phase 0 to 1 for the intro
                                // rings. The remaining 4000 ms run two 2000 ms sweeps of phase 1
                                // to 2 through the 0.4 modulus, e.g. fraction 0.7 gives 1 + 0.1 *
                                // 2.5 = 1.25.
                                if (fraction <= 0.2f) {
                                    phase = 5.0f * fraction;
                                } else {
                                    phase = 1 + (fraction - 0.2f) % 0.4f * 2.5f;
                                }
                                ringView.invalidate();
                                return null;
                            }
                        });
                        pulseAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // fade, then repeat
                                if (fadeAnimator == null)
                                {
                                    fadeAnimator = new ValueAnimator();
                                    fadeAnimator.setDuration(500);
                                    fadeAnimator.setObjectValues("");
                                    fadeAnimator.setInterpolator(new LinearInterpolator());
                                    fadeAnimator.setEvaluator(new TypeEvaluator() {
                                        @Override
                                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                                            // Phase runs 2 to 3 for the fade branch. In the first
                                            // half the image drops to alpha 0.5 and scale 0.8, the
                                            // state startAnimator sets, so the next cycle starts
                                            // without a jump.
                                            phase = 2 + fraction;
                                            shieldImage.setAlpha(fraction < 0.5f ? 1.0f - fraction : 0.5f);
                                            shieldImage .setScaleX(fraction < 0.5f ? (1.0f - 0.4f * fraction) : 0.8f);
                                            shieldImage.setScaleY(fraction < 0.5f ? (1.0f - 0.4f * fraction) : 0.8f);
                                            ringView.invalidate();
                                            return null;
                                        }
                                    });

                                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            if (restartTask == null) {
                                                restartTask = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startAnimator();
                                                    }
                                                };
                                            }
                                            // The pause is posted on the image view and held in a
                                            // field, so stopAnimator can remove it from the same
                                            // view.
                                            shieldImage.postDelayed(restartTask, 1500);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    });
                                }

                                fadeAnimator.start();

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                    pulseAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        showAnimator.start();
    }



    /**
     * Cancelling a started animator also calls its onAnimationEnd, which here starts the next
     * stage. Cancelling show, pulse and fade in that order, then removing the posted restart,
     * stops each stage that the previous cancel set off.
     */
    public void stopAnimator() {
        if (showAnimator != null)
            showAnimator.cancel();
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        if (fadeAnimator != null) fadeAnimator.cancel();
        if (restartTask != null) shieldImage.removeCallbacks(restartTask);
        if (protectAnimator != null) protectAnimator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the repeating protect loop is cancelled here; the show, pulse and fade chain and
        // its posted restart are stopped through stopAnimator.
        if (protectAnimator != null) protectAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void resetMeasure() {
        // Makes the next onMeasure with a nonzero size recompute shieldSize, the stroke width and
        // the image size.
        measurePending = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Skipping zero sizes keeps shieldSize from becoming 0 and leaves measurePending set for a
        // later pass.
        if (!measurePending || measuredWidth == 0 || measuredHeight == 0) return;
        measurePending = false;
        shieldSize = (int) (measuredWidth > measuredHeight ? measuredHeight : measuredWidth);
        paint.setStrokeWidth(2 * density);

        // The image side is shieldSize / 3.5, centered; e.g. a 700 x 1000 measure gives shieldSize
        // 700 and a 200 x 200 image.
        FrameLayout.LayoutParams lvParam = new FrameLayout.LayoutParams((int) (shieldSize / 3.5f), (int) (shieldSize / 3.5f));
        lvParam.gravity = Gravity.CENTER;
        shieldImage.setLayoutParams(lvParam);
    }

    /**
     * Inner view that shares the outer paint, phase, shieldSize and measured size, and centers
     * every circle on the outer view's measured center.
     */
    final class ShieldRingView extends View {
        public ShieldRingView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Intro: each ring starts at the radius of the one inside it and grows outward while
            // fading in. The inner 112 ring fades in over phase 0 to 0.3, the middle grows from
            // 112 to 154 over 0.3 to 0.6, and the outer from 154 to 188 over 0.6 to 1. Alpha tops
            // out at 32 of 255.
            if (phase < 1.0f) {
                float deltaR;
                if (phase < 0.6) {
                    deltaR = 0;
                } else {
                    // e.g. phase 0.8 gives deltaR 0.5, a radius of (154 + 17) * shieldSize / 500
                    // and alpha 16.
                    deltaR = (phase - 0.6f) * 2.5f;
                }
                paint.setColor(Color.argb((int) (deltaR * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, (154 + 34 * deltaR) * shieldSize / 500, paint);

                if (phase > 0.6f) {
                    deltaR = 1;
                } else if (phase < 0.3f) {
                    deltaR = 0;
                } else {
                    deltaR = (phase - 0.3f) * 3;
                }
                paint.setColor(Color.argb((int) (deltaR * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, (112 + 42 * deltaR) * shieldSize / 500, paint);

                paint.setColor(Color.argb((int) ((phase > 0.3 ? 1 : phase * 3) * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, (112 * shieldSize / 500.0f), paint);
            } else if (phase < 2.0f) {
                // Steady state: three filled circles at the full radii 188, 154 and 112 with alpha
                // 0x20 (32).
                paint.setColor(0x20ffffff);
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 188 * shieldSize / 500.0f, paint);
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 154 * shieldSize / 500.0f, paint);
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 112 * shieldSize / 500.0f, paint);

                // Outline rings need STROKE with the width set in onMeasure. The style goes back
                // to FILL afterwards because the shared paint draws filled circles on the next
                // frame.
                paint.setStyle(Paint.Style.STROKE);
                // Each outline ring lives for 0.5 of phase, starting at radius 188 and growing 124
                // units per phase unit while its alpha falls from 48 to 0; e.g. phase 1.3 shows
                // only the second ring, at 200.4 units with alpha 38.
                if (phase > 1.4 && phase < 1.9) {

                    paint.setColor(Color.argb((int) (96 * (1.9 - phase)), 255, 255, 255));
                    canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 188 * shieldSize / 500.0f + (phase - 1.4f) * 124 * shieldSize / 500, paint);
                }

                if (phase > 1.2 && phase < 1.7) {
                    paint.setColor(Color.argb((int) (96 * (1.7 - phase)), 255, 255, 255));
                    canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 188 * shieldSize / 500.0f + (phase - 1.2f) * 124 * shieldSize / 500, paint);
                }
                paint.setStyle(Paint.Style.FILL);
            } else {
                // Fade: the rings vanish inside-out, the reverse of the intro. The inner ring goes
                // from alpha 28 to 0 over phase 2 to 2.3, the middle over 2.3 to 2.6 and the outer
                // over 2.6 to 3.
                paint.setColor(Color.argb((int) ((phase < 2.6 ? 1 : (3 - phase) * 2.5) * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 188 * shieldSize / 500.0f, paint);
                paint.setColor(Color.argb((int) ((phase > 2.6f ? 0 : (phase < 2.3 ? 1 : (2.6 - phase) * 3)) * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 154 * shieldSize / 500.0f, paint);
                paint.setColor(Color.argb((int) ((phase > 2.3 ? 0 : (2.3 - phase) * 3) * 32), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, 112 * shieldSize / 500.0f, paint);

            }
        }
    }

}
