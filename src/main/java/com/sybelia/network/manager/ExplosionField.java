/*
 * View that draws each ParticleAnimator in its list on every onDraw, doing nothing while the list
 * is null. It also holds an ExplosionListener set through setOnExplosionListener, and that
 * interface has no methods.
 */
package com.sybelia.network.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;

@SuppressLint("NewApi")
public class ExplosionField extends View {
    private ExplosionListener listener;
    private List<ParticleAnimator> particles;
    public ExplosionField(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // particles is never assigned here, so onDraw skips drawing until the list is set.
        if (particles == null) {
            return;
        }
        for(ParticleAnimator mParticle:particles){
            mParticle.draw(canvas);
        }
    }

    public void setOnExplosionListener(ExplosionListener listener) {
        this.listener = listener;
    }


    public interface ExplosionListener {
    }


}
