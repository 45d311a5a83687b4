/*
 * Draws ten twinkling four-pointed stars scattered around the view center. A background thread
 * calls postInvalidate every 30ms while not paused. Each onDraw both paints the stars whose age
 * lies inside their lifetime and advances every star by one tick, so the twinkle speed follows the
 * redraw rate. startStarsTwinkle and stopStarsTwinkle toggle the shared paused flag, and nothing
 * is painted while it is set.
 */
package com.sybelia.network.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 方法说明：星星闪烁的背景
 * 
 */
public class StarView extends View {

	private boolean paused = true;
	Thread twinkleThread;

	private static final int[] starColors = { 0xff157fa0, 0xff4babc9, 0xffa5cdd6 };
	private Star[] stars = new Star[10];
	private float viewWidth;
	private float viewHeight;
	final class Star {
		int lifetime = 20;
		int age;
		int currentSize = 10;
		int color;
		float baseSize;
		float centerX;
		float centerY;
		float twinkleAlpha;

		public Star() {
			reset();
		}

		public final void upDate() {
			if (age > 0) {
				// The alpha rises and falls linearly over the lifetime: age 5 of 20 gives 1 − |0.5
				// − 1| = 0.5, age 10 gives 1 and age 15 gives 0.5. With a baseSize of 12, age 5
				// gives a size of 7.
				twinkleAlpha = 1 - Math.abs(2 * age / (float) lifetime - 1);
				currentSize = (int) (baseSize * twinkleAlpha + 1);
			}
			age++;
		}

		public final void reset() {
			color = starColors[(int) (Math.random() * starColors.length)];
			// Reads the view size, which is why stars are only created in onDraw after the width
			// and height are set; a width of 600 gives base sizes from 10 to 30.
			baseSize = (float) (Math.random() * viewWidth / 30 + viewWidth / 60);				
			// Keeps the star center within a circle of radius viewWidth/2 − baseSize/2 around the
			// view center.
			float offset = (float) (Math.random() * (viewWidth/2-baseSize/2));
			float anglex = (float) (Math.random() * 360);
			centerX =  (float) (viewWidth/2 -Math.cos(anglex)*offset);
			centerY =  (float) (viewHeight/2 -Math.sin(anglex)*offset);
			// A random negative start age, down to −99, staggers when each star first appears.
			age = (int) (-Math.random() * 100);

		}
	}

	private Path starPath = new Path();

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	Paint paint = new Paint();

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		viewWidth = getWidth();
		viewHeight = getHeight();

		if (paused) {
			super.onDraw(canvas);
		} else {
			int i = 0;
			while (i < stars.length) {
				if (stars[i] == null) {
					stars[i] = new Star();
				}

				// Only ages 1 to 19 are painted; the age-0 tick just computes the first size.
				if (stars[i].age > 0 && stars[i].age < stars[i].lifetime) {
					starPath.reset();

					// The outer tips sit at currentSize and the inner corners at currentSize/3
					// (integer division), alternating around the center.
					starPath.moveTo(stars[i].centerX, stars[i].centerY
							- stars[i].currentSize);
					starPath.lineTo(stars[i].centerX - stars[i].currentSize
							/ 3, stars[i].centerY - stars[i].currentSize / 3);
					starPath.lineTo(stars[i].centerX - stars[i].currentSize,
							stars[i].centerY);
					starPath.lineTo(stars[i].centerX - stars[i].currentSize
							/ 3, stars[i].centerY + stars[i].currentSize / 3);
					starPath.lineTo(stars[i].centerX, stars[i].centerY
							+ stars[i].currentSize);
					starPath.lineTo(stars[i].centerX + stars[i].currentSize
							/ 3, stars[i].centerY + stars[i].currentSize / 3);
					starPath.lineTo(stars[i].centerX + stars[i].currentSize,
							stars[i].centerY);
					starPath.lineTo(stars[i].centerX + stars[i].currentSize
							/ 3, stars[i].centerY - stars[i].currentSize / 3);
					starPath.close();

					paint.setColor(stars[i].color);
					canvas.drawPath(starPath, paint);
				}

				stars[i].upDate();
				// The star is skipped at age 20 and reset at age 21.
				if (stars[i].age > stars[i].lifetime) {
					stars[i].reset();
				}
				i++;

			}

		}
	}

	public void startStarsTwinkle() {
		paused = false;
		// A running thread is reused; a new one starts only when none exists or the previous one
		// has ended.
		if (twinkleThread == null || !twinkleThread.isAlive()) {
			twinkleThread = new Thread() {
				@SuppressWarnings("static-access")
				@Override
				public void run() {
					try {
						while (!paused) {
							sleep(30);
							postInvalidate();
						}
						// One last redraw after pausing, so the paused branch clears the stars.
						postInvalidate();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			};
			twinkleThread.start();
		}
	}

	public void stopStarsTwinkle() {
		paused = true;
		invalidate();
	}

}
