/*
 * Draws a round badge: a filled inner disc, an optional full-size disc, then a check hook when
 * checked or an X when not. The size comes from the smaller of width and height less 2dp, unless
 * fixedSize is nonzero. Each setter stores its value and calls invalidate so onDraw uses it.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.R;

public class HookView extends View {

	/**
	 * When nonzero, it is taken as a dp diameter before the 2dp margin.
	 */
	private float fixedSize = 0;
	private Paint paint;
	private int strokeWidth;
	private int circleColor;
	private boolean circleHidden = false;
	private float circleSize;
	private int hookColor;
	private int forkColor;
	private float hookForkSize;
	private boolean checked = true;

	private float	 innerCircleRatio;
	private Context	context;
	private float viewWidth;
	private float viewHeight;
	private float density;

	public HookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.circleColor = getResources().getColor(R.color.result_hookview_color);
		// -1 is opaque white as an ARGB int.
		this.hookColor = -1;
		this.forkColor = -1;
		// The X's arm reach as a share of the inner radius.
		this.hookForkSize = 0.4F;
		this.innerCircleRatio = 0.7F;
		this.context=context;
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		//获取自定义属性
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HookView);
		this.circleHidden = a.getBoolean(R.styleable.HookView_circleHidden, false);
		// The attribute replaces the ratio set above; the default is the same 0.7.
		this.innerCircleRatio = a.getFloat(R.styleable.HookView_innerCircleRatio, 0.7F);
		a.recycle();

		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
	}

	public void hideCircle() {
		this.circleHidden = true;
		invalidate();
	}

	public void setState(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setCircleColor(int color) {
		this.circleColor = color;
		invalidate();
	}

	public void setInnerCircleRatio(float ratio) {
		// Ratios outside [0, 1] are ignored, and the old value is kept.
		if ((ratio >= 0.0D) && (ratio <= 1.0D)) {
			this.innerCircleRatio = ratio;
			invalidate();
		}
	}

	public void setHookColor(int color) {
		this.hookColor = color;
		invalidate();
	}

	public void setForkColor(int color) {
		this.forkColor = color;
		invalidate();
	}

	public void setPaintWidth(int width) {
		// The stored width is in dp, and onDraw scales it by density.
		this.strokeWidth = width;
		invalidate();
	}

	public void setHookForkSize(float size) {
		this.hookForkSize = size;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		// A 100×60 px view at density 2 gives circleSize 60 - 4 = 56.
		if (this.fixedSize != 0) {
			this.circleSize = (this.fixedSize - 2) * density;
		} else if (this.viewWidth > this.viewHeight) {
			this.circleSize = this.viewHeight - 2 * density;
		} else {
			this.circleSize = this.viewWidth - 2 * density;
		}

		this.paint.setColor(this.circleColor);
		this.paint.setStyle(Paint.Style.FILL);
		// The inner radius is ratio × circleSize / 2: with 0.7 and 56 that is 19.6.
		canvas.drawCircle(this.viewWidth / 2.0F, this.viewHeight / 2.0F, this.innerCircleRatio * this.circleSize / 2.0F, this.paint);
		this.paint.setStyle(Paint.Style.FILL);
		if (!this.circleHidden) {
			this.paint.setStrokeWidth(2 * density);
			this.paint.setColor(553648127);
			// The full-size disc is drawn after the inner one, so it covers it.
			canvas.drawCircle(this.viewWidth / 2.0F, this.viewHeight / 2.0F, this.circleSize / 2.0F, this.paint);
		}
		this.paint.setStyle(Paint.Style.STROKE);
		if (this.strokeWidth == 0) {
			// The default stroke is a twentieth of the size: 2.8 px for 56.
			this.paint.setStrokeWidth(this.circleSize / 20.0F);
		}else {
			this.paint.setStrokeWidth(strokeWidth*density);
		}

		if (this.checked) {
			this.paint.setColor(this.hookColor);
			Path path = new Path();
			// With r = ratio × circleSize (39.2), the hook starts 9r/56 (6.3) left of center,
			// bends at r/28 left and r/8 (4.9) down, and ends 3r/14 (8.4) right and r/8 up.
			path.moveTo(this.viewWidth / 2.0F - 9.0F * this.innerCircleRatio * this.circleSize / 56.0F, this.viewHeight / 2.0F);
			path.lineTo(this.viewWidth / 2.0F - this.innerCircleRatio * this.circleSize / 28.0F, this.viewHeight / 2.0F + this.innerCircleRatio * this.circleSize / 8.0F);
			path.lineTo(this.viewWidth / 2.0F + 3.0F * this.innerCircleRatio * this.circleSize / 14.0F, this.viewHeight / 2.0F - this.innerCircleRatio * this.circleSize / 8.0F);
			canvas.drawPath(path, this.paint);
		} else {
			// Half the inner diameter times hookForkSize gives the arm reach: 19.6 × 0.4 = 7.84;
			// the two diagonals form the X.
			float forkOffset = this.innerCircleRatio * this.circleSize / 2.0F * this.hookForkSize;
			this.paint.setColor(this.forkColor);
			canvas.drawLine(this.viewWidth / 2.0F - forkOffset, this.viewHeight / 2.0F - forkOffset, this.viewWidth / 2.0F + forkOffset, this.viewHeight / 2.0F + forkOffset, this.paint);
			canvas.drawLine(this.viewWidth / 2.0F - forkOffset, this.viewHeight / 2.0F + forkOffset, this.viewWidth / 2.0F + forkOffset, this.viewHeight / 2.0F - forkOffset, this.paint);
		}
	}
}
