/*
 * Draws a vertical bar that fills from the bottom in proportion to progress over maxProgress, then
 * lays a translucent white gradient strip over the fill. Callers set maxProgress before
 * setProgress, since setProgress checks against the current maximum and only an accepted value
 * calls invalidate() to redraw.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.network.utils.AppUtils;

public class PowerBoostProgressBar extends View {
	private float shimmerStart;
	private float maxProgress;
	private int color;
	private float progress;

	public PowerBoostProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        RectF rectF = new RectF(0, 0, height, width);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.transparent));
        canvas.drawRoundRect(rectF, AppUtils.dpToPx(getContext(), 8), AppUtils.dpToPx(getContext(), 8), paint);

        paint = new Paint();
        paint.setColor(color);
        // Fill top is (maxProgress - progress) * height / maxProgress from the top, so the fill
        // matches the progress fraction; with maxProgress 0 the division yields
        // infinity or NaN.
        canvas.drawRect(new RectF(0, (maxProgress - progress) * height / maxProgress, width, height), paint);

        float shimmerW = AppUtils.dpToPx(getContext(), 32);
        float shimmerEnd = shimmerStart + shimmerW;
        // The strip end is capped at the fill's extent, progress * height / maxProgress; for
        // example, progress 25 of 100 on a 200 px view caps it at 50.
        if (shimmerEnd >= progress * height / maxProgress) {
            shimmerEnd = height * progress / maxProgress;
        }

        int color1 = Color.argb(0, 255, 255, 255);
        // The end color is white at alpha (int) (0.4 * 255) = 102, and the start color is fully
        // transparent, so the strip fades in from shimmerStart toward shimmerEnd.
        int color2 = Color.argb((int) (0.4 * 255), 255, 255, 255);
        LinearGradient linearGradient = new LinearGradient(shimmerStart, width, shimmerEnd, width, color1, color2, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setShader(linearGradient);
        canvas.drawRect(new RectF(shimmerStart, 0, shimmerEnd, width), paint);
	}
	
	public float getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(float maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(float progress) {
		// A value above maxProgress is dropped silently: the old progress stays and no redraw is
		// requested.
		if (progress <= maxProgress) {
			this.progress = progress;
			invalidate();
		}
	}
	
	public float getProgress() {
		return progress;
	}

}
