/*
 * Fills the lower part of the view as water, with the level set by setProgress. Two translucent
 * sine waves, half a wave length apart, roll across its surface. onVisibleChanged sets the view's
 * visibility and starts or stops a repeating linear ValueAnimator that sweeps phase from 0 to 1
 * every two seconds. Each update invalidates the view, and onDraw rebuilds both wave paths from
 * phase and progress. The animator is created once and reused: stopping only cancels it, and
 * detaching from the window stops it too.
 */
package com.sybelia.network.view.battery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Water level of the quick-charging page: the area below progress percent of the view height is
 * filled, and two sine waves roll across its surface while the wave is shown
 * (onVisibleChanged(VISIBLE)). Not the ripple view.WaveView of the home page.
 */
public class WaveView extends View {

    private static final int FRONT_COLOR = 0x6642d3a8;
    private static final int BACK_COLOR = 0x3342d3a8;

    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path frontPath = new Path();
    private final Path backPath = new Path();

    /** 0..100, share of the height covered by water */
    private int progress = 0;
    /** 0..1, horizontal shift of the waves as a share of one wave length */
    private float phase = 0f;
    private ValueAnimator waveAnimator;

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setColor(FRONT_COLOR);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(BACK_COLOR);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * VISIBLE shows the water and starts the rolling waves; any other value stops the waves and
     * hides the view.
     */
    public void onVisibleChanged(int visibility) {
        setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startWave();
        } else {
            stopWave();
        }
    }

    private void startWave() {
        // Built lazily on the first show and kept across hide and show cycles.
        if (waveAnimator == null) {
            waveAnimator = ValueAnimator.ofFloat(0f, 1f);
            waveAnimator.setDuration(2000);
            waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
            waveAnimator.setRepeatMode(ValueAnimator.RESTART);
            waveAnimator.setInterpolator(new LinearInterpolator());
            waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        // The guard keeps repeated VISIBLE calls from restarting a running wave from phase 0.
        if (!waveAnimator.isStarted()) {
            waveAnimator.start();
        }
    }

    private void stopWave() {
        if (waveAnimator != null) {
            // The animator is kept for reuse, and phase keeps its last value until the next start.
            waveAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopWave();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // At zero progress nothing is drawn, so no wave ripples along the bottom edge.
        if (width <= 0 || height <= 0 || progress <= 0) {
            return;
        }
        // the surface line sits at progress percent from the bottom
        float level = height - height * progress / 100f;
        // Example: height 400 gives level 300 at 25 percent. Amplitude grows with height up to a
        // 24px cap: 400 gives 10, 1200 gives 24.
        float amplitude = Math.min(height / 40f, 24f);
        // The back wave is shifted half a period, so its crests sit over the front wave's troughs.
        // It is drawn first so the front wave overlays it.
        buildWave(backPath, width, height, level, amplitude, phase + 0.5f);
        buildWave(frontPath, width, height, level, amplitude, phase);
        canvas.drawPath(backPath, backPaint);
        canvas.drawPath(frontPath, frontPaint);
    }

    private void buildWave(Path path, int width, int height, float level, float amplitude, float shift) {
        path.reset();
        // The path starts at the bottom-left corner, follows the surface and returns through the
        // bottom-right corner. Filling it covers everything below the wave.
        path.moveTo(0, height);
        // One full sine period spans the view width, so phase moving 0 to 1 shifts the wave by
        // exactly one period and each RESTART loops seamlessly.
        float waveLength = width;
        // The surface is sampled every 4px. When the width is not a multiple of 4, the last sample
        // stops short and the line to (width, height) closes the gap.
        for (int x = 0; x <= width; x += 4) {
            // Example: at x = width / 4 with shift 0, the angle is pi / 2 and sin is 1, so the
            // point lies one amplitude below the level, because y grows downward.
            double angle = 2 * Math.PI * (x / waveLength + shift);
            path.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        path.lineTo(width, height);
        path.close();
    }
}
