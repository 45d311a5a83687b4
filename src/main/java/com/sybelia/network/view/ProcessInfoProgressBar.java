/*
 * Draws a column of segmentCount rounded horizontal bars stacked from the bottom, filling the
 * lower ones in proportion to currentSpeed over maxSpeed. onDraw builds two paths, one for the
 * filled bars and one for the rest, and paints each with its own Paint. setCurrentSpeed stores the
 * value and triggers the redraw.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProcessInfoProgressBar extends View {
    private float spacingRatio;//间隔宽度/每竖条的高度
    private int segmentCount;//竖条个数
    private long currentSpeed;//当前数值

    private long maxSpeed;//最大数值
    private Paint progressPaint;//已填充竖条画笔
    private Paint restPaint;//未填充竖条画笔

    public ProcessInfoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint = new Paint();
        restPaint = new Paint();
    }

    public void setCurrentSpeed(long currentSpeed) {
        this.currentSpeed = currentSpeed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path progressPath = new Path();
        Path restPath = new Path();
        // Solves height = n*w + (n-1)*spacingRatio*w for the bar thickness w; for example, height
        // 100, 5 bars and ratio 0.25 give w = 100 / 6, about 16.7.
        float segmentWidth = getMeasuredHeight() / (segmentCount + (segmentCount - 1) * spacingRatio);
        // The cast truncates toward zero, so 30 of 100 with 5 bars gives 1.5, which is one filled
        // bar. With maxSpeed 0 the float division gives Infinity, which fills every bar, or NaN
        // for 0/0, which casts to 0.
        int currentProgress = (int) ((currentSpeed * 1.0f / maxSpeed) * segmentCount);//当前进度
        for (int i = 0; i < segmentCount; i++) {
            if (i < currentProgress) {
                // Bar i has its bottom edge at height - i * (1 + spacingRatio) * w, so index 0
                // sits on the view's bottom and each next bar moves up by one thickness plus one
                // gap.
                progressPath.moveTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);
                progressPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);
                progressPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth);
                progressPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth);
                progressPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);

                // Two semicircles of diameter w round off the rectangle, which is inset by w/2 on
                // each side: the left one sweeps from 90 to 270 degrees and the right one from -90
                // to 90. forceMoveTo true starts each arc as its own contour instead of joining it
                // to the rectangle's outline.
                progressPath.arcTo(new RectF(0,
                        getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth,
                        segmentWidth, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth), 90, 180, true);
                progressPath.arcTo(new RectF(getMeasuredWidth() - segmentWidth,
                        getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth,
                        getMeasuredWidth(), getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth), -90, 180, true);
            } else {
                restPath.moveTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);
                restPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);
                restPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth);
                restPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth);
                restPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth);
                //Arc.arcTo 与 Rect的坐标系保持一致
                restPath.arcTo(new RectF(0,
                        getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth,
                        segmentWidth, getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth), 90, 180, true);
                restPath.arcTo(new RectF(getMeasuredWidth() - segmentWidth,
                        getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth - segmentWidth,
                        getMeasuredWidth(), getMeasuredHeight() - i * (1 + spacingRatio) * segmentWidth), -90, 180, true);
            }
        }
        progressPath.close();
        canvas.drawPath(progressPath, progressPaint);
        restPath.close();
        canvas.drawPath(restPath, restPaint);
    }
}
