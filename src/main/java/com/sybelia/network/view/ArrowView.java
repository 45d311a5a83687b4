/*
 * Draws two stacked, downward-pointing chevrons centered in the view. onMeasure builds both paths
 * and stroke widths, and onDraw only strokes them, so drawing needs a measure pass first.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
    private float viewWidth;
    private float viewHeight ;

    float arrowSize;

    Path upPath;
    Path downPath;

    private Paint upPaint;
    private Paint downPaint;

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        upPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        upPaint.setStyle(Paint.Style.STROKE);
        downPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        downPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The size is 85% of the height unless the width is the limiting side. For a 100 by 100
        // view, 142 exceeds 100, so arrowSize is 85 and the stroke is 8.5.
        if (viewWidth*1.42f > viewHeight) {
            arrowSize = viewHeight/20f * 17;
        } else {
            arrowSize = viewWidth/20f * 17;
        }


        upPaint.setStrokeWidth(arrowSize/10);
        downPaint.setStrokeWidth(arrowSize/10);
        upPath = new Path();
        // With those numbers the upper chevron runs from (7.5, 7.5) down to the center (50, 50)
        // and up to (92.5, 7.5). The lower one is shifted half a size down and has its point at
        // (50, 92.5).
        upPath.moveTo(viewWidth / 2 - arrowSize/2, viewHeight/2 - arrowSize/2);
        upPath.lineTo(viewWidth / 2, viewHeight/2);
        upPath.lineTo(viewWidth / 2 + arrowSize/2 , viewHeight/2 - arrowSize/2);
        downPath = new Path();
        downPath.moveTo(viewWidth / 2 - arrowSize/2, viewHeight / 2);
        downPath.lineTo(viewWidth / 2, viewHeight / 2 + arrowSize/2);
        downPath.lineTo(viewWidth / 2 + arrowSize/2, viewHeight / 2 );

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(upPath, upPaint);
        canvas.drawPath(downPath, downPaint);
    }
}
