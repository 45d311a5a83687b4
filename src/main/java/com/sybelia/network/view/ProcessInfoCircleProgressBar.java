/*
 * Draws a 270-degree ring gauge: a thinner background track with a progress arc on top, each given
 * rounded ends by small filled shapes. setProgess turns a value into a sweep angle and a color,
 * and onMeasure sizes the ring to the smaller side of the view. onDraw reuses the shared paint and
 * switches its stroke width, color and style between steps, so the draw order decides what
 * overlaps.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.sybelia.network.R;

public class ProcessInfoCircleProgressBar extends BaseView {
    private float maxValue = 100;
    private float sweepAngle = 0;

    private int trackColor = 0x40FFFFFF;
    private int progressColor;
    private int typeColor = getResources().getColor(R.color.process_info_green);
    private float strokeWidth = 6 * density;
    float strokeRatio = 0.6666667f;
    private float diameter;


    public void setTypeColor(int mTypeColor) {
        this.typeColor = mTypeColor;
    }

    /**
     * 设置值 最大值为100
     *
     * @param value
     */
    public void setProgess(float value) {
        // Maps the value into 0..270 degrees; with maxValue 100, a value of 50 sweeps 135 degrees.
        // The color switches at 60% and at 90% of maxValue.
        sweepAngle = value / maxValue * 270;
        if (value < maxValue * 0.6) {                  //默认颜色
            progressColor = typeColor;
        } else if (value < maxValue * 0.9) {
            progressColor = 0xFFF5A623;
        } else {
            progressColor = 0xFFF55223;
        }
        invalidate();
    }

    public ProcessInfoCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Subtracting the stroke width keeps half a stroke inside each edge; a 100x80 view at
        // density 2 has a stroke of 12 and a diameter of 68.
        diameter = (measuredHeight > measuredWidth ? measuredWidth : measuredHeight) - strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = new RectF((measuredWidth - diameter) / 2, (measuredHeight - diameter) / 2,
                (measuredWidth + diameter) / 2, (measuredHeight + diameter) / 2);
        paint.setStrokeWidth(strokeWidth * strokeRatio);
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.STROKE);
        // The arc starts at 135 degrees and spans 270, leaving the gap centred at the bottom,
        // because canvas angles run clockwise with y pointing down.
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setStyle(Paint.Style.FILL);

        // 小圆底
        float[] xy = getPointOnArc(0);
        canvas.drawCircle(xy[0], xy[1], strokeWidth / 2 * strokeRatio, paint);
        // 大圆底
        xy = getPointOnArc(270);
        float radius = strokeWidth / 2 * strokeRatio;
        canvas.drawArc(new RectF(xy[0] - radius, xy[1] - radius, xy[0] + radius, xy[1] + radius), 43, 182, true, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(oval, 135, sweepAngle, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // 小圆
        xy = getPointOnArc(0);
        canvas.drawCircle(xy[0], xy[1], strokeWidth / 2, paint);
        // 大圆
        xy = getPointOnArc(sweepAngle);
        canvas.drawCircle(xy[0], xy[1], strokeWidth / 2, paint);
    }

    /**
     * Returns the point on the ring's centre line at angle degrees past the 135-degree start: 0
     * gives the lower-left end, and 270 gives 405, reduced to 45, the lower-right end.
     */
    private float[] getPointOnArc(float angle) {
        float[] result = new float[2];
        float arc = 135 + angle;
        if (arc > 360) arc %= 360;
        result[0] = (float) (measuredWidth / 2f + Math.cos(arc / 180 * Math.PI) * diameter / 2);
        result[1] = (float) (measuredHeight / 2f + Math.sin(arc / 180 * Math.PI) * diameter / 2);
        return result;
    }
}
