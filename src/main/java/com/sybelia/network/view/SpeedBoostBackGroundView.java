/*
 * Draws three concentric translucent white rings around the view center, sized in
 * density-independent units through the display density.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 方法说明：加速时的背景界面
 * 
 */
public class SpeedBoostBackGroundView extends View {

	private Paint ringPaint;

	private float viewWidth;
	private float viewHeight;
	private float scale;

	public SpeedBoostBackGroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		scale = getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The size is read on every draw, so the rings stay centered after any resize.
		viewWidth = getWidth();
		viewHeight = getHeight();
		super.onDraw(canvas);
		// ringPaint and scale are assigned in the constructor.
		ringPaint.setStrokeWidth(32*scale);
		ringPaint.setColor(0x15ffffff);
		// The 32dp stroke centered at 96dp covers 80 to 112dp, the 2dp ring at 80dp sits on its
		// inner edge, and the 24dp stroke at 68dp spans 56 to 80dp, so the three bands touch.
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, 96*scale, ringPaint);

		ringPaint.setStrokeWidth(2*scale);
		ringPaint.setColor(0x60ffffff);
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, 80*scale, ringPaint);

		ringPaint.setStrokeWidth(24*scale);
		ringPaint.setColor(0x40ffffff);
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, 68*scale, ringPaint);

	}

}
