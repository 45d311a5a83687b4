/*
 * Draws a ring with a white sweep gradient that fades toward transparent, and spins it by rotating
 * the whole view. onMeasure rebuilds the shader and stroke width for the measured size on the
 * inherited paint. playAnimation starts an endless one-second rotation, and stop cancels it.
 */
package com.sybelia.network.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

/**
 * 方法说明：旋转界面
 * 
 */
public class SpeedBoostCleanRote extends BaseView {
	private Shader sweepShader;
	private ValueAnimator rotationAnimator;

	public SpeedBoostCleanRote(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With null positions the five colors are spread evenly around the center, which gives a
		// tail running from clear to opaque white.
		sweepShader = new SweepGradient(measuredWidth / 2.0f, measuredHeight / 2.0f, new int[] { 0x00ffffff,
				0x00ffffff, 0x40ffffff, 0x80ffffff, 0xffffffff }, null);
		paint.setShader(sweepShader);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(measuredWidth / 40.0f);
		invalidate();
	}
	
	public void stop(){
		if(rotationAnimator!=null){
			rotationAnimator.cancel();
		}
	}
	
	public void playAnimation(){
		// Each call creates a new animator, and stop cancels only the one from the most recent
		// call.
		rotationAnimator = new ValueAnimator();
		rotationAnimator.setRepeatCount(Animation.INFINITE);
		rotationAnimator.setDuration(1000);
		rotationAnimator.setObjectValues("");
		rotationAnimator.setInterpolator(new LinearInterpolator());
		// The evaluator ignores the dummy object values and sets the view rotation as a side
		// effect: a fraction of 0.25 gives 90 degrees. The linear interpolator keeps the spin
		// speed even across each second.
		rotationAnimator.setEvaluator(new TypeEvaluator() {
			@Override
			public Object evaluate(float fraction, Object startValue,
					Object endValue) {
				setRotation(fraction * 360);
				return null;
			}
		});
		rotationAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(measuredWidth/2.0f, measuredWidth/2.0f, 62*density, paint);
	}

}
