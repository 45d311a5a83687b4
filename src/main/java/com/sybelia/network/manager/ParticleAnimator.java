/*
 * Animates a bitmap breaking into coloured dots that drift, fall and fade within a rectangle. The
 * constructor samples the bitmap into particles; start invalidates the area, and the owning view
 * then calls draw from its drawing pass, which advances every particle by the animator's current
 * value and invalidates the view again, so frames keep coming until the animator stops.
 */
package com.sybelia.network.manager;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

@SuppressLint("NewApi")
public final class ParticleAnimator extends ValueAnimator {
    private static final float       driftSpeed  = DensityUtils.dp2Px(1);
    private static final float       fallSpeed   = DensityUtils.dp2Px(2);
    private static final Interpolator interpolator = new AccelerateInterpolator(0.6f);
    private static final float       maxRadius     = DensityUtils.dp2Px(20);
    private static final float       minRadius   = DensityUtils.dp2Px(5);

    /**
     * Read when each animator is constructed, so changing it affects only animators created
     * afterwards.
     */
    public static long duration    = 2304L;
    private Rect  bounds;

    private Paint    paint;
    private Particle[] particles;
    private Random random;
    private View   view;

    /**
     * Breaks bounds into a grid of particles, one per cell of maxRadius, each taking the colour of
     * the bitmap at its cell and a random size and fade window.
     */
    public ParticleAnimator(View view, Bitmap bitmap, Rect bounds) {
        // The value runs from 0 to 1.4; Particle.advance divides by 1.4 for timing but uses the
        // raw value for motion and the final fade.
        setFloatValues(0f, 1.4f);
        setInterpolator(interpolator);
        setDuration(duration);
        this.view = view;
        this.bounds = new Rect(bounds);
        paint = new Paint();
        random = new Random();
        // Example with maxRadius 40 px and bounds 200 by 100: 5 columns and 2 rows, 10 particles;
        // particle 7 is in column 2, row 1, centred at left + 100, top + 75.
        int columns = Math.max(1, (int) (bounds.width() / maxRadius));
        int rows = Math.max(1, (int) (bounds.height() / maxRadius));
        particles = new Particle[columns * rows];
        for (int i = 0; i < particles.length; i++) {
            Particle particle = new Particle();
            int column = i % columns;
            int row = i / columns;
            // The grid is scaled to the bitmap's own size, so the bitmap need not match bounds.
            particle.color = bitmap.getPixel(column * bitmap.getWidth() / columns,
                    row * bitmap.getHeight() / rows);
            particle.positionX = bounds.left + (column + 0.5f) * bounds.width() / columns;
            particle.positionY = bounds.top + (row + 0.5f) * bounds.height() / rows;
            particle.radius = minRadius + random.nextFloat() * (maxRadius - minRadius);
            particle.startFraction = random.nextFloat() * 0.2f;
            particle.endFraction = random.nextFloat() * 0.2f;
            particle.alpha = 1f;
            particles[i] = particle;
        }
    }

    public final boolean draw(Canvas canvas) {
        boolean bool = false;
        // Returns false and draws nothing unless the animator is started, which tells the view
        // whether to keep drawing.
        if (isStarted()) {
            Particle[] arrayOfParticle = particles;
            int j = arrayOfParticle.length;
            for (int i = 0; i < j; i++) {
                Particle particle = arrayOfParticle[i];
                particle.advance((Float) getAnimatedValue());
                if (particle.alpha > 0.0F) {
                    paint.setColor(particle.color);
                    paint.setAlpha((int) (Color.alpha(particle.color) * particle.alpha));
                    canvas.drawCircle(particle.positionX, particle.positionY, particle.radius, paint);
                }
            }
            // Invalidating the whole view on each drawn frame is what requests the next frame.
            view.invalidate();
            bool = true;
        }
        return bool;
    }

    @Override
    public final void start() {
        super.start();
        view.invalidate(bounds);
    }

    private final class Particle {
        int   color;
        float positionX;
        float positionY;
        float radius;
        float startFraction;
        float endFraction;
        float alpha;
        ParticleAnimator owner = ParticleAnimator.this;

        public final void advance(float value) {
            // Maps the value back to 0..1; a particle is hidden before startFraction and after 1 -
            // endFraction, both random in 0..0.2.
            float fraction = value / 1.4f;
            if ((fraction < startFraction) || (fraction > 1 - endFraction))
                alpha = 0;
            else {
                // Rescales to the particle's own window, holds full alpha up to 0.7, then fades
                // linearly to 0. Example: window 0.1 to 0.9 and overall fraction 0.82 gives 0.9,
                // so alpha is 1 - 0.2/0.3 ≈ 0.33.
                fraction = (fraction - startFraction) / (1 - endFraction - startFraction);
                float alpha2 = 0.7f;
                alpha = 1 - ((fraction >= alpha2) ? ((fraction - alpha2) / (1 - alpha2)) : 0f);
                // Moves accumulate every frame and scale with the value, so drift and fall speed
                // up as the run goes on; each frame's fall is up to a third of the bounds height
                // times the value.
                positionX += owner.random.nextInt(owner.bounds.width()) * value * (owner.random
                        .nextFloat() - 0.5f);
                positionY += owner.random.nextInt(owner.bounds.height() / 3) * value;
                // nextInt(2) is 0 or 1, so the radius shrinks by 0 or by value each frame.
                radius -= owner.random.nextInt(2) * value;
                // This can only lower the alpha computed above, so it never exceeds 1.
                alpha = Math.min(alpha, (1 - value) * (owner.random.nextFloat() + 1));
            }
        }
    }
}
