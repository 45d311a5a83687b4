/*
 * Draws a filled vertical pill, a bar with rounded ends, in the colour from the stickColor
 * attribute, white by default.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.network.R;

/**
 * 信号图标
 */
public class SignalVerticalStickView extends View {
    private int color = Color.WHITE;
    private float viewWidth;
    private float viewHeight;
    Paint paint = new Paint();

    public SignalVerticalStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SignalVerticalStickView,
                    0, 0);
            try {
                color = a.getColor(R.styleable.SignalVerticalStickView_stickColor, Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        }

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        // Width is rounded down to an even number so both end caps use the integer radius r.
        // Height is raised to at least the width, which collapses the pill into a circle.
        int r = (int) (viewWidth / 2);
        viewWidth = r * 2;
        viewHeight = getHeight();
        if (viewHeight < viewWidth) {
            viewHeight = viewWidth;
        }

        int middleHeight = (int) (viewHeight - viewWidth);
        RectF oval3 = new RectF(0, 0, viewWidth, viewWidth);

        // Draws the upper half circle, sweeping from 180 to 360 degrees through the top. The
        // rectangle fills between the caps, and the lower half circle sits in the bottom
        // width-square. For example, 11 x 40 gives r 5, caps in y 0–10 and 30–40, and a rectangle
        // in y 5–35.
        canvas.drawArc(oval3, 180, 180, true, paint);
        if (middleHeight > 0) {
            Rect r2 = new Rect(0, r, (int) viewWidth, (int) (viewHeight - r));
            canvas.drawRect(r2, paint);
        }

        oval3 = new RectF(0, viewHeight - viewWidth, viewWidth, viewHeight);
        canvas.drawArc(oval3, 0, 180, true, paint);

    }

}
