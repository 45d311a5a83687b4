/*
 * Draws a single round-capped arc of 270 degrees, open at the bottom, in a square taken from the
 * measured width. The stroke width starts at 6dp and can be replaced by the progressWidth XML
 * attribute or by setProgressWidth. setColor sets the color from a resource id. onMeasure computes
 * the rectangle that onDraw strokes, so a measure pass must come before drawing.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.R;

public class CircleProgress extends View{

    private Paint paint;
    private float width;
    private float height;

    private int centerX;
    private int centerY;
    private float radius;

    private RectF arcRect;

    private float progressWidth ;
    /**
     * Holds a color resource id, not a color value; it is resolved through getResources() whenever
     * it is applied.
     */
    private int colorRes = R.color.data_usage_flow_normal;

    // start draw degree
    private float startAngle = 135;
    // sweep degree
    private float sweepAngle = 270;

    public CircleProgress(Context context) {
        super(context);
        initView(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Circle progress stroke width
     * @param width
     */
    public void setProgressWidth(int width){
        progressWidth = width;
        // Only the paint's stroke changes here. arcRect keeps the radius from the last measure
        // pass, and no redraw is requested.
        if(paint != null){
            paint.setStrokeWidth(progressWidth);
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        progressWidth =  6 * displayMetrics.density;

        if(attrs != null) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.CircleProgress, 0, 0);
            try {
                // The 6dp default is kept when the attribute is absent.
                progressWidth = styledAttrs.getDimension(R.styleable.CircleProgress_progressWidth, progressWidth);
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // free resources
                styledAttrs.recycle();
            }
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(colorRes));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();

        // Both center coordinates come from the width. The radius subtracts the stroke so the
        // centered stroke stays inside: for a 200px width and a 12px stroke, the radius is 94 and
        // the rectangle spans 6 to 194.
        centerX = (int)(width/2);
        centerY = (int)(width/2);
        radius = (int)((width-progressWidth)/2) ;
        arcRect = new RectF(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Angles run clockwise from three o'clock. Starting at 135 (lower left) and sweeping 270
        // ends at 45 (lower right), which leaves the bottom gap. With useCenter false only the
        // outline is stroked.
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);

    }

    /**
     * set circle color resource
     * @param colorRes
     */
    public void setColor(int colorRes){
        this.colorRes = colorRes;
        if(paint != null) {
            paint.setColor(getResources().getColor(colorRes));
        }
        // postInvalidate lets this also be called from a thread other than the UI thread.
        postInvalidate();
    }
}
