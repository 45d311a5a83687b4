/*
 * Animates a number rising in a TextView, redrawing the text on every animator frame. Callers
 * configure it through the chained withNumber and setDuration setters, optionally register an
 * OnEndListener with setOnEnd, then call start. The integer path counts from zero up to the target
 * and appends "MB". The float path formats each frame with format and unit, and when repeating is
 * set it follows the first run with a second float run ending in suffix. Every path calls the end
 * listener from the update callback once the animated fraction reaches 1.
 */
package com.sybelia.network.powerApp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RiseNumberTextView extends TextView {
    /**
     * Callback fired when a count-up reaches its final frame.
     */
    public static interface OnEndListener {
        public void onEndFinish();
    }

    /**
     * isRunning compares this against 1, and start skips launching a new animator while it equals
     * 1; each final frame resets it to 0.
     */
    int animationState = 0;
    String unit = "M";
    float startFloat;
    float endFloat;
    boolean repeating;
    /**
     * Animation length in milliseconds. The repeat pass halves this field itself, so later runs
     * also use the halved value.
     */
    long duration = 1500L;
    String suffix;
    private int targetNumber;
    private int startNumber;
    private float targetFloat;
    private float initialFloat;
    RiseNumberTextView.OnEndListener endListener = null;
    /**
     * Pattern used by the float paths; with "%.1f" a value of 3.456 is shown as "3.5".
     */
    String format = "%.1f";
    private boolean useFloat = false;

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunning() {
        return this.animationState == 1;
    }

    public void start() {
        if (useFloat) {
            if (!isRunning()) {

                ValueAnimator animator = ValueAnimator.ofFloat(this.initialFloat, this.targetFloat);
                animator.setDuration(this.duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The animated value is turned into a string and parsed back to a float
                        // before formatting, then unit is appended; for example 2.0 with unit "M"
                        // gives "2.0M".
                        setText(String.format(RiseNumberTextView.this.format, Float.parseFloat(valueAnimator.getAnimatedValue().toString())) + RiseNumberTextView.this.unit);
                        // A fraction of 1 marks the final frame, so the end listener runs once per
                        // completed animation from inside the update callback.
                        if (valueAnimator.getAnimatedFraction() >= 1.0f) {
                            animationState = 0;
                            if (RiseNumberTextView.this.endListener != null) {
                                endListener.onEndFinish();
                            }
                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Only when repeating is set. The second pass covers startFloat to
                        // endFloat rather than the first pass's range, and its own final frame
                        // calls the end listener again, once per pass.
                        if (repeating) {
                            // Run a second, twice as fast pass from startFloat to endFloat
                            duration /= 2L;
                            ValueAnimator repeatAnimator = ValueAnimator.ofFloat(startFloat, endFloat);
                            repeatAnimator.setDuration(duration);
                            repeatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    setText(String.format(RiseNumberTextView.this.format, Float.parseFloat(valueAnimator.getAnimatedValue().toString())) + suffix);
                                    if (valueAnimator.getAnimatedFraction() >= 1.0f) {
                                        animationState = 0;
                                        if (RiseNumberTextView.this.endListener != null) {
                                            endListener.onEndFinish();
                                        }
                                    }
                                }
                            });
                            repeatAnimator.start();
                        }
                    }
                });
                animator.start();
            }
        } else {
            if (!isRunning()) {
                // Integer path: after withNumber(250) this animates from 0 to 250 and shows values
                // such as "125MB" midway.
                ValueAnimator animator = ValueAnimator.ofInt(this.startNumber, this.targetNumber);
                animator.setDuration(this.duration);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        setText(valueAnimator.getAnimatedValue().toString() + "MB");
                        if (valueAnimator.getAnimatedFraction() >= 1.0f) {
                            animationState = 0;
                            if (RiseNumberTextView.this.endListener != null) {
                                endListener.onEndFinish();
                            }
                        }
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Sets the target and resets the start to zero, returning this so calls can be chained before
     * start.
     */
    public RiseNumberTextView withNumber(int number) {
        this.targetNumber = number;
        this.startNumber = 0;
        return this;
    }

    public RiseNumberTextView setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Replaces any previous listener; passing null disables the callback, because every call site
     * checks for null.
     */
    public void setOnEnd(RiseNumberTextView.OnEndListener listener) {
        this.endListener = listener;
    }
}
