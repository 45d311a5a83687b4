/*
 * Horizontal bar that paints its whole bounds in a background color. Over that it draws a progress
 * rectangle from the left edge, sized by currentProgress as a share of maxProgress. Colors are
 * read from XML attributes once, at construction. setProgress stores the value and requests a
 * redraw, while setMaxProgress only stores its value until the next draw.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.network.R;

public class BatteryProgressBar extends View {

    private float maxProgress = 10000;
    private float defaultProgress = 500;
    private float currentProgress = 0;
    private final int progressColor;
    private final int backgroundColor;

    private boolean enabled = true;

    public BatteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                R.styleable.BatteryProgressBar);

        // Missing attributes fall back to the progress_bg_default_color and progress_default_color
        // resources.
        backgroundColor = styledAttrs.getColor(R.styleable.BatteryProgressBar_progressBgColor
                , getResources().getColor(R.color.progress_bg_default_color));
        progressColor = styledAttrs.getColor(R.styleable.BatteryProgressBar_progressColor
                , getResources().getColor(R.color.progress_default_color));

        styledAttrs.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        RectF rf = new RectF(0, 0, width, height);
        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        canvas.drawRect(rf, paint);


        Paint paint2 = new Paint();
        paint2.setColor(progressColor);
        // The fill width scales linearly: on a 200px bar with the default maximum of 10000, a
        // progress of 2500 gives a 50px rectangle. Values are used as given, with no clamping to
        // the range 0 to maxProgress.
        RectF rf2 = new RectF(0, 0, width * currentProgress / maxProgress, height);
        canvas.drawRect(rf2, paint2);
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(float progress) {
        this.currentProgress = progress;
        invalidate();
    }

    public float getProgress() {
        return defaultProgress;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }
}
