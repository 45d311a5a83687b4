/*
 * Draws a progress indicator in one of two styles read from XML attributes: style 1 is a
 * 270-degree stroked arc, and any other value is a rounded horizontal bar. The constructor reads
 * the colors, widths and flags once and configures the shared paint. onMeasure derives the arc
 * geometry from the measured width. setCurrentProgress clamps the value, computes the fraction and
 * the current color, notifies the listener and requests a redraw, which onDraw renders from those
 * fields.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.R;

/**
 * 方法说明： 自定义进度条
 * 
 */
public class SmartProgressBar extends View {

	private Paint paint;

	private int centerX;
	private int centerY;
	private float strokeWidth;
	private float trackWidth;
	private float radius;// 半径
	/**
	 * Canvas angles run clockwise from three o'clock, so starting at 135 and sweeping 270 ends at
	 * 405 (that is, 45), which leaves the gap centered at the bottom.
	 */
	private float startAngle = 135;// 开始角度
	private float sweepAngle = 270;// 扫描结束角度
	private RectF arcBounds;// 区域
	private int progressBgColor;// 背景颜色
	private int progressColor;// 正常进度条颜色
	private int warningColor;// 警告颜色
	private boolean roundCap;// 圆角
	private boolean warnOnComplete;// 进度条到底部变颜色
	private int style;// 样式
	private long maxProgress = 100;// 初始最大进度
	private long currentProgress = 0;// 初始当前进度
	/**
	 * Stays 0, which is fully transparent, until setCurrentProgress first runs, so the foreground
	 * does not show before then.
	 */
	private int currentColor;// 当前颜色
	private float viewWidth;
	private float viewHeight;
	private float progressFraction;
	private float density;
	private StateListener stateListener;// 当前状态

	/**
	 * Called from setCurrentProgress on the caller's thread with the chosen color and the clamped
	 * fraction, which lies in 0..1 for non-negative progress.
	 */
	public interface StateListener {
		public void getState(int currnetColor, float fraction);
	}

	public SmartProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dMetrics);
		density = dMetrics.density;

		/* 样式获取 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartProgressBar);
		// warningLevel is never read here.
		progressBgColor = a.getColor(R.styleable.SmartProgressBar_progressBgColor, getResources().getColor(R.color.progress_bg_default_color));
		progressColor = a.getColor(R.styleable.SmartProgressBar_progressColor, getResources().getColor(R.color.progress_default_color));
		warningColor = a.getColor(R.styleable.SmartProgressBar_warningColor, Color.YELLOW);
		// getDimension returns pixels, and the fallback of 6 is used as is, so it means 6 raw
		// pixels rather than 6dp.
		strokeWidth = a.getDimension(R.styleable.SmartProgressBar_strokeWidth, 6);
		trackWidth = a.getDimension(R.styleable.SmartProgressBar_trackWidth, 6);
		roundCap = a.getBoolean(R.styleable.SmartProgressBar_roundCap, false);
		warnOnComplete = a.getBoolean(R.styleable.SmartProgressBar_warnOnComplete, false);
		style = a.getInt(R.styleable.SmartProgressBar_progressStyle, 0);
		a.recycle();

		/* 画笔 */
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// Only style 1 strokes; style 0 and any unknown value fill, and the cap and join set below
		// only affect stroked drawing.
		switch (style) {

		case 1:
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			break;
		case 0:
		default:
			paint.setStyle(Paint.Style.FILL);
		}
		if (roundCap) {
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		centerX = (int) viewWidth / 2;
		centerY = (int) viewWidth / 2;
		// Subtracting trackWidth keeps the foreground stroke, which is centered on the circle,
		// inside the view: a width of 200 with trackWidth 6 gives radius 97 and bounds from 3 to
		// 197.
		radius = (int) (viewWidth - trackWidth) / 2;
		arcBounds = new RectF((centerX - radius), (centerY - radius), (centerX + radius), (centerY + radius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (style) {
		case 0:
			paint.setColor(progressBgColor);
			canvas.drawRoundRect(new RectF(0, 0, viewWidth, viewHeight), viewHeight / 4, viewHeight / 4, paint);
			RectF rectF = null;
			// A filled width under a tenth of the height is drawn only in the middle half (from
			// height/4 to 3·height/4). For example, with width 300 and height 20, progress 0 of
			// 100 gives width 0, which is under 2, so the thin bar is drawn; progress 5 gives 15,
			// which is drawn at full height.
			if ((viewWidth * currentProgress / maxProgress) < viewHeight / 10) {
				rectF = new RectF(0, viewHeight / 4, viewWidth * currentProgress / maxProgress, viewHeight / 4 * 3);
			} else {

				rectF = new RectF(0, 0, viewWidth * currentProgress / maxProgress, viewHeight);
			}
			paint.setColor(currentColor);
			canvas.drawRoundRect(rectF, viewHeight / 4, viewHeight / 4, paint);
			break;
		case 1:
			paint.setColor(progressBgColor);
			// The background arc uses strokeWidth and the foreground uses trackWidth, so the two
			// can differ in thickness around the same bounds.
			paint.setStrokeWidth(strokeWidth);
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
			paint.setColor(currentColor);
			paint.setStrokeWidth(trackWidth);
			// The arc style reads progressFraction rather than currentProgress, so it only changes
			// through setCurrentProgress.
			canvas.drawArc(arcBounds, startAngle, sweepAngle * progressFraction, false, paint);
			break;
		default:
			break;
		}

	}

	/**
	 * Only stores the maximum; the fraction and color are recomputed on the next
	 * setCurrentProgress, while the bar style uses the new maximum on the next draw.
	 */
	public void setMaxProgress(long max) {
		maxProgress = max;
		invalidate();
	}

	public void setCurrentProgress(long current) {
		// Values above the maximum are clamped: with a maximum of 100, setCurrentProgress(150)
		// stores 100 and a fraction of 1.0.
		if (current > maxProgress) {
			current = maxProgress;
		}
		currentProgress = current;
		progressFraction = ((float) current / maxProgress);
		// The warning color applies only at full progress: with warnOnComplete on, 99 of 100
		// (0.99) keeps progressColor, and 100 of 100 switches to warningColor.
		if (warnOnComplete && !(progressFraction < 1)) {
			currentColor = warningColor;
		} else {
			currentColor = progressColor;
		}
		if (stateListener != null) {
			stateListener.getState(currentColor, progressFraction);
		}
		invalidate();
	}

}
