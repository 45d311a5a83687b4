/*
 * Draws a speed gauge made of a dim ring, a triangular pointer from the center, and a 270-degree
 * arc split into a white segment, a green segment and a dim remainder. setDegrees stores the two
 * target sweeps. initAnimation runs a background thread that first grows the pointer, then widens
 * the white and green arcs one degree at a time. The thread calls postInvalidate after every step,
 * so onDraw repaints from the shared fields, and the listener is told once both arcs are done.
 */
package com.sybelia.network.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.R;

/**
 * 方法说明：自定义控件
 * 
 */
public class SpeedBoostView extends View {

	private Paint paint;

	private int centerX;
	private int centerY;
	private float density;
	private float viewWidth;
	private float viewHeight;
	private float startAngle;// 开始角度
	private RectF arcBounds;// 区域
	private float targetFirst;
	private float targetSecond;
	private AnimationListener animationListener;

	private float pointerLength;
	private int totalSweep = 270;

	public SpeedBoostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With totalSweep at 270 the gauge starts at 135 degrees, so it is symmetric around the
		// top (270) and ends at 405, that is, 45.
		startAngle = 270 - (totalSweep / 2);
		init(context);
	}

	public void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);

		// 获取屏幕信息
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dMetrics);
		density = dMetrics.density;
		// Only a starting value; onMeasure overwrites it with the measured width.
		viewWidth = wm.getDefaultDisplay().getWidth();

	}


	/**
	 * 获取坐标
	 * 
	 * @param radius
	 *            半径
	 * @param ang
	 *            角度
	 * @return 坐标点数组 [x=?,y=?]
	 */
	public float[] getCoordinatePoint(int radius, float ang) {
		// For angles from 0 to 360, every branch yields (centerX + r·cos a, centerY + r·sin a)
		// with y pointing down, which matches Canvas arc angles. For example, a = 135 takes the
		// second branch with 45 degrees and gives (centerX − 0.707r, centerY + 0.707r), the lower
		// left. Angles past 360 fall into the last branch, which gives the same result.
		float[] point = new float[2];
		double arcAngle = Math.toRadians(ang); // 将角度转换为弧度
		if (ang < 90) {
			point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
			point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
		} else if (ang == 90) {
			point[0] = centerX;
			point[1] = centerY + radius;
		} else if (ang > 90 && ang < 180) {
			arcAngle = Math.PI * (180 - ang) / 180.0;
			point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
			point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
		} else if (ang == 180) {
			point[0] = centerX - radius;
			point[1] = centerY;
		} else if (ang > 180 && ang < 270) {
			arcAngle = Math.PI * (ang - 180) / 180.0;
			point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
			point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
		} else if (ang == 270) {
			point[0] = centerX;
			point[1] = centerY - radius;
		} else {
			arcAngle = Math.PI * (360 - ang) / 180.0;
			point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
			point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
		}
		return point;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		centerX = (int) viewWidth / 2;
		centerY = (int) viewHeight / 2;
		// The arc radius is 78dp, which is the length the pointer reaches at the end of its growth
		// loop.
		arcBounds = new RectF((centerX - density * 78), (centerY - density * 78), (centerX + density * 78), (centerY + density * 78));
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x20ffffff);
		paint.setStrokeWidth(40 * density);
		canvas.drawCircle(centerX, centerY, 60 * density, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(centerX, centerY, 7 * density, paint);
		// While useAnimatedOffset is true, the pointer follows the end of the white arc.
		if (useAnimatedOffset) {
			drawOffset = animatedSweep;
		}
		
		Path trianglePath = new Path();
		// The base points of the triangle lie 4dp from the center, 90 degrees to either side of
		// the pointer direction, and the tip lies pointerLength dp along it; radii are truncated
		// to int.
		float[] ponit1 = getCoordinatePoint((int) (4 * density), startAngle + 90 + drawOffset);
		trianglePath.moveTo(ponit1[0], ponit1[1]);
		float[] ponit2 = getCoordinatePoint((int) (pointerLength * density), startAngle + drawOffset);
		trianglePath.lineTo(ponit2[0], ponit2[1]);
		float[] ponint3 = getCoordinatePoint((int) (4 * density), startAngle - 90+drawOffset);
		trianglePath.lineTo(ponint3[0], ponint3[1]);
		trianglePath.close();
		canvas.drawPath(trianglePath, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.WHITE);
		canvas.drawArc(arcBounds, startAngle, animatedSweep, false, paint);
		paint.setColor(getResources().getColor(R.color.process_info_green));
		canvas.drawArc(arcBounds, startAngle + animatedSweep, animatedSweepSecond, false, paint);
		paint.setColor(0x20ffffff);
		
		// The three arcs always add up to totalSweep: with a white sweep of 100 and a green sweep
		// of 49, the remainder covers 121 degrees starting at 384.
		canvas.drawArc(arcBounds, startAngle+animatedSweep+animatedSweepSecond, totalSweep-animatedSweep-animatedSweepSecond, false, paint);

	}

	/**
	 * The thread's loop tests read these targets on every step, so set them before calling
	 * initAnimation.
	 */
	public void setDegrees(float first, float second) {
		targetFirst = first;
		targetSecond = second;
	}

	private float animatedSweepSecond;
	private float animatedSweep;
	private float drawOffset;
	private boolean useAnimatedOffset = true;

	public void initAnimation() {
		Thread animationThread = new Thread() {
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				int i = 1;
				// Runs 78 steps of one dp each, about 2ms apart; an interrupt here only skips that
				// sleep, and the loop goes on.
				while (i <= 78) {
					try {
						sleep(2);
						pointerLength = pointerLength+1;
						postInvalidate();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
				}

				// 被中断时停止剩余动画，且不通知结束
				try {
					i = 0;
					// The first loop runs ceil(targetFirst) steps starting from 0, and the second
					// starts its counter at 1, so setDegrees(100, 50) ends with sweeps of 100 and
					// 49.
					while (i < targetFirst) {
						sleep(2);
						animatedSweep += 1;
						postInvalidate();
						i++;
					}
					i = 1;
					while (i < targetSecond) {
						sleep(2);
						animatedSweepSecond += 1;
						postInvalidate();
						i++;
					}
					// endAnimation runs on this background thread, not on the UI thread.
					if (animationListener != null) {
						animationListener.endAnimation();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		};
		// Nothing resets pointerLength or the sweeps, so a second call continues from the current
		// values.
		animationThread.start();
	}

	public void setOnAnimationListener(AnimationListener listener) {
		animationListener = listener;
	}

	public interface AnimationListener {
		public void endAnimation();
	}
}
