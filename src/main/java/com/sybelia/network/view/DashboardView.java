/*
 * Draws a speed dial: a labelled arc whose filled part and triangular pointer follow a sweep
 * angle, with the current speed as text underneath. Angles use the canvas convention of degrees
 * clockwise from the positive x axis, so the default 270° sweep runs from 135° through 270° at the
 * top to 405°. setProgrsee maps a rate onto that sweep, and onDraw reads progressAngle, the three
 * offsets and animDegree, which playAnimation counts down on a background thread so the hub,
 * pointer, labels and track grow into view.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.utils.AppUtils;

public class DashboardView extends View
{
	/**
	 * Set in onMeasure as a 192 dp square centred horizontally with its top at 19 dp, so its
	 * centre lies 115 dp down, the same point as centerY (230 dp / 2).
	 */
	RectF arcBounds;
	
    int centerX;
    int centerY;
    private float density;
    private float viewWidth;
   
    int sliceCount = 9;
	private float dialSize;
	/**
	 * pointerOffset, hubRadiusOffset and tailOffset are subtracted from the pointer length, hub
	 * radius and pointer base; they start equal to 50, 7 and 3 dp, so playAnimation grows each
	 * shape by shrinking its offset.
	 */
	private float pointerOffset;
	private float hubRadiusOffset;
	private float tailOffset;

    private int maxDegree = 270;

    /**
     * Absolute canvas angle of the pointer; 270 - maxDegree/2 is the left end of the sweep, 135
     * for the default.
     */
    private float progressAngle = 270 - maxDegree/2; 

    /**
     * Value at the right end of the dial; slice label i shows maxSize >> (sliceCount - i), so with
     * 9 slices the first nonzero label is maxSize/256.
     */
    private long maxSize = 1024*1024*50; 
    /**
     * Starts at the full sweep and is counted down by playAnimation(); labels and the background
     * arc appear as it shrinks.
     */
    private float animDegree = maxDegree;

    private Context context;

    private boolean visible = true;
    private long speed;
    
    
    
    private Paint paint = new Paint();


    public DashboardView(Context context, AttributeSet paramAttributeSet) 
    {
        super(context, paramAttributeSet);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.CENTER);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        dialSize = density*230;
        
        
        this.context = context;
        

        pointerOffset = density*50;
        hubRadiusOffset = density*7;
        tailOffset = density*3;
    }

    public void setVisible(boolean v)
    {
        this.visible = v;
    }

    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        centerX = (int) (viewWidth/2);
        // centerY comes from the fixed dialSize, not the measured height, so the dial stays at the
        // top of the view whatever height it gets.
        centerY = (int) (dialSize/2);
        arcBounds = new RectF(viewWidth/2-density*(48*2), density*19,
        		viewWidth/2+density*(48*2), density*(19+192));
        
    }
    
    /**
     * Converts a point at distance totalLength and the given angle around (centerX, centerY) to
     * canvas coordinates; each branch equals centerX + cos·r, centerY + sin·r with y growing
     * downward. For 135° and r = 10 the second branch uses 45°, giving about (centerX - 7.07,
     * centerY + 7.07). The last branch also covers angles past 360, such as 405°.
     */
    public float[] getCoordinatePoint(int totalLength, float angle) 
    {
        float[] coordinatePoint = new float[2];
        if (angle < 90) 
        {
            double cx = Math.cos(Math.toRadians(angle))* totalLength + centerX;
            double cy = Math.sin(Math.toRadians(angle))* totalLength + centerY;
            coordinatePoint[0] = (float) cx;
            coordinatePoint[1] = (float) cy;
        } 
        else if (angle == 90) 
        {
            coordinatePoint[0] = centerX;
            coordinatePoint[1] = centerY + totalLength;
        } 
        else if (angle > 90 && angle < 180) 
        {
            angle = 180 - angle;
            double cx1 = Math.cos(Math.toRadians(angle)) * totalLength;
            cx1 = (double) centerX - cx1;
            double cy = Math.sin(Math.toRadians(angle)) * totalLength + centerY;
            coordinatePoint[0] = (float) cx1;
            coordinatePoint[1] = (float) cy;
        } 
        else if (angle == 180) 
        {
            coordinatePoint[0] = centerX - totalLength;
            coordinatePoint[1] = centerY;
        } 
        else if (angle > 180 && angle < 270) 
        {
            angle = angle - 180;
            double cx2 = Math.cos(Math.toRadians(angle)) * totalLength;
            cx2 = centerX - cx2;
            double cy = Math.sin(Math.toRadians(angle)) * totalLength;
            cy = centerY - cy;
            coordinatePoint[0] = (float) cx2;
            coordinatePoint[1] = (float) cy;
        } 
        else if (angle == 270) 
        {
            coordinatePoint[0] = centerX;
            coordinatePoint[1] = centerY - totalLength;
        } 
        else 
        {
            angle = 360 - angle;
            double cx2 = Math.cos(Math.toRadians(angle)) * totalLength;
            cx2 += centerX;
            double cy = Math.sin(Math.toRadians(angle)) * totalLength;
            cy = centerY - cy;
            coordinatePoint[0] = (float) cx2;
            coordinatePoint[1] = (float) cy;
        }
        return coordinatePoint;
    }

    public void setMaxSize(long maxSize)
    {
        this.maxSize = maxSize;
        try
        {
            invalidate();
        } 
        catch (Exception ex)
        {
            // postInvalidate() queues the redraw through the view's message loop and works from
            // any thread.
            postInvalidate();
        }
    }
    
    public void setMaxDegree(int maxDegree)
    {
    	this.maxDegree = maxDegree;
        // Moves the pointer back to the new sweep's left end.
        this.progressAngle = 270 - maxDegree/2;
    	try
        {
            invalidate();
        } 
        catch (Exception ex)
        {
            postInvalidate();
        }
    }

    public void setProgrsee(long bytesPerSecond) 
    {
    	speed = bytesPerSecond;
        bytesPerSecond = bytesPerSecond * 8;
       
        float v = 0;
        // Below maxSize >> (sliceCount - 1) the fraction grows linearly up to 1/sliceCount; above
        // it, the log scale from maxSize >> sliceCount to maxSize gives each doubling another
        // 1/sliceCount. With 9 slices both formulas give 1/9 at the threshold, and maxSize/16
        // gives ln 32 / ln 512 = 5/9, 150° into the sweep.
        if(bytesPerSecond > maxSize >> (sliceCount-1))
        {
        	v = (float)((Math.log(bytesPerSecond) - Math.log(maxSize >> sliceCount)) 
                     / (Math.log(maxSize) - Math.log(maxSize >> sliceCount)));
        }
        else
        {
        	v = (float)(bytesPerSecond + 0.f)
        		/(maxSize >> (sliceCount-1)) 
        		/sliceCount; 
        }
        // Rates above maxSize are clamped to the right end.
        this.progressAngle = Math.min(v, 1f)*maxDegree + 270 - maxDegree/2;

        postInvalidate();
    }
    
    public void setDegree(float degree) 
    {
        // degree is measured from the left end of the sweep and is not clamped.
        this.progressAngle = 270 + degree - maxDegree/2;
        postInvalidate();
    }

    public void setSliceCount(int sliceCount)
    {
        this.sliceCount = sliceCount;
        postInvalidate();
    }

    /**
     * Stages run in order after a 500 ms wait: the hub grows 2 px every 10 ms, then the pointer
     * lengthens 5 px and its base 1 px every 20 ms, then animDegree falls 5 every 15 ms; each step
     * posts a redraw.
     */
    public void playAnimation() 
    {
        new Thread() 
        {
            public final void run() 
            {
                try 
                {
                    Thread.sleep(500L);

                    while (DashboardView.this.hubRadiusOffset > 0.0F) 
                    {
                        DashboardView.this.hubRadiusOffset -= 2.0F;
                        Thread.sleep(10L);
                        postInvalidate();
                    }

                    while (DashboardView.this.pointerOffset > 0.0F) 
                    {
                        DashboardView.this.pointerOffset -= 5.0F;
                        if (DashboardView.this.tailOffset > 0) 
                        {
                            DashboardView.this.tailOffset -= 1;
                        }
                        Thread.sleep(20L);
                        postInvalidate();
                    }

                    while (DashboardView.this.animDegree > 0.0F) 
                    {
                        DashboardView.this.animDegree -= 5.0F;
                        Thread.sleep(15L);
                        postInvalidate();
                    }
                    // From 270 in steps of 5 the loop stops at exactly 0; this makes animDegree
                    // negative so the last label, whose reveal threshold is 0 under a strict <, is
                    // drawn.
                    DashboardView.this.animDegree -= 0.0001;
                    Thread.sleep(15L);
                    postInvalidate();
                } 
                catch (InterruptedException ex) 
                {
                    ex.printStackTrace();
                }
            }
        }
        .start();
    }

    protected void onDraw(Canvas canvas) 
    {
        if (visible) 
        {
        	paint.setColor(0xffffffff);
        	paint.setStyle(Paint.Style.FILL);
        	
        	int anglePerSlice = maxDegree / sliceCount;

        	float text_bottom = 200*density;
        	paint.setTextSize(16*density);
        	if(speed > 0)
        	{
        		canvas.drawText(AppUtils.formatSpeed(speed), centerX, text_bottom, paint);
        	}
            
	        Path mPointerPath = new Path();
	        // Before playAnimation runs, the tip radius is 0 and the base radius 1 dp, so the
	        // pointer is almost invisible.
	        float[] pointerPoint = getCoordinatePoint((int) (density*4-tailOffset), progressAngle + 90);
	        mPointerPath.moveTo(pointerPoint[0], pointerPoint[1]);
	        pointerPoint = getCoordinatePoint((int) (50*density - pointerOffset), this.progressAngle);
	        mPointerPath.lineTo(pointerPoint[0], pointerPoint[1]);
	        pointerPoint = getCoordinatePoint((int) (density*4-tailOffset), this.progressAngle - 90);
	        mPointerPath.lineTo(pointerPoint[0], pointerPoint[1]);
	        mPointerPath.close();
	        
	        canvas.drawPath(mPointerPath, paint);
	        canvas.drawCircle(centerX, centerY, density*7-hubRadiusOffset, paint);

	        paint.setStrokeWidth(2*density);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(8*density);
        	float allAngle = maxDegree / sliceCount;
        	for (int i = 0; i <= sliceCount; i++) 
        	{
        		// Label i appears once animDegree drops below (sliceCount - i) slices, so labels
        		// appear left to right as the countdown runs.
        		if( animDegree < (sliceCount-i)*allAngle){
        	        float a = 270+i*anglePerSlice - maxDegree/2;
                    float[] points = getCoordinatePoint((int) (80*density), a);
                    String text;
                    if(i == 0)
                    	text = AppUtils.formatFileSize(0);
                    else
                    	text = AppUtils.formatFileSize(maxSize >> (sliceCount-i));
                    canvas.drawText(text, points[0], points[1], paint);
        		}
            }
           
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density*6);
            // Opaque part from the sweep's left end to the pointer.
            canvas.drawArc(arcBounds, 270-maxDegree/2, progressAngle-270 + maxDegree/2, false, paint);
            
            paint.setColor(0x80ffffff);
            // Half-transparent track from the pointer to the right end, shortened by animDegree so
            // it extends as the countdown runs.
            canvas.drawArc(arcBounds, progressAngle, 270+maxDegree/2-progressAngle - animDegree, false, paint);
        }
    }
}
