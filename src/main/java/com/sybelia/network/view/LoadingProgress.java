/*
 * A self-animating spinner: each draw paints a thick ring and a 270° track, then a gradient arc
 * whose start advances 8° per frame. It then posts another invalidate, so it keeps redrawing. The
 * geometry is fixed in dp around the center found in onMeasure.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class LoadingProgress extends View {

	/**
	 * The arc's rotation in degrees, advanced by onDraw.
	 */
	int startAngle = 0;
	int sweepAngle = 270;

	private float centerX;
	private float centerY;
	private int measuredWidth;
	private float measuredHeight;
	private RectF outerRect;
	private float sweepFractionValue;
	private SweepGradient gradient;
	private RectF innerRect;
	private int fadeColor;
	private Paint ringPaint;
	private float density;
	private Paint arcPaint;

	public LoadingProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		ringPaint=new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		arcPaint=new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		centerX = measuredWidth / 2;
		centerY = measuredHeight / 2f;
		// The outer rect bounds the 78dp track; the inner rect bounds the 40dp spinning arc.
		outerRect = new RectF(centerX-78*density, centerY-78*density, centerX+78*density, centerY+78*density);
		innerRect = new RectF(centerX-40*density,centerY-40*density,centerX+40*density,centerY+40*density);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ringPaint.setColor(553648127);
		ringPaint.setStrokeWidth(40*density);
		// A 60dp radius with a 40dp stroke covers 40dp to 80dp from center.
		canvas.drawCircle(centerX,centerY,60*density,ringPaint);
		ringPaint.setStrokeWidth(4*density);
		ringPaint.setColor(553648127);
		// Canvas angles run clockwise from 3 o'clock, so 135° to 405° leaves the gap at the
		// bottom.
		canvas.drawArc(outerRect,135,270,false,ringPaint);
		sweepFractionValue = startAngle/360f ;
		// Alpha fades as the rotation grows: at 90° the fraction is 0.25, giving alpha 191.
		fadeColor = Color.argb((int) ((1-sweepFractionValue) * 255), 255,255,255);
		// Opaque white up to the fraction, then a sharp jump to transparent, fading back to
		// fadeColor at the end, so a hard edge sits at the startAngle direction.
		gradient=new SweepGradient(measuredWidth / 2, measuredHeight / 2f, new int[]{fadeColor, 0xFFFFFFFF, 0x00FFFFFF, fadeColor}, new float[]{0, sweepFractionValue, sweepFractionValue, 1});
		arcPaint.setShader(gradient);
		arcPaint.setStrokeWidth(2*density);
		canvas.drawArc(innerRect, startAngle , sweepAngle  , false, arcPaint);
		startAngle += 8;
		// 368 wraps to 8; 360 itself does not wrap, so the fade color reaches alpha 0 for one
		// frame.
		if(startAngle>360)
			startAngle-=360;
		// Queuing the next redraw from onDraw keeps the animation running with no timer.
		postInvalidate();
	}
}
