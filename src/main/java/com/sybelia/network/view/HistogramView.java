/*
 * Draws rounded bars with day-of-month labels under a dashed guide line. setTrafficData turns
 * totals into heights relative to the largest total and formats a label for each entry, and onDraw
 * places entries 0 to 6 in fixed dp slots from right to left. barHeights and labels are cleared
 * and appended together, so they always have the same length.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.R;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class HistogramView extends View{
	
	private Paint barPaint;
	private Paint labelPaint, linePaint;
	private long maxTraffic = -1;
	private float density;
	private float viewHeight;
	private float viewWidth;

	private List<Float> barHeights = new ArrayList<Float>();
	private List<String> labels = new ArrayList<String>();
	private Context context;


	public HistogramView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		initPaints(context);
	}

	
	public HistogramView(Context context) {
		super(context);
		initPaints(context);
	}
	
	private void initPaints(Context context)
	{
		this.context = context;
		LocaleUtils.init(this.context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
		
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xffd9d9d9);
		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		barPaint.setStrokeWidth(6*density);
		barPaint.setColor(0xffaa1122);
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(12*density);
		labelPaint.setColor(0xff828C9B);
		
		
		this.labelPaint.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "product-sans.ttf"));
	}
	
	protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.viewWidth = this.getMeasuredWidth();
        this.viewHeight = this.getMeasuredHeight();
     
    }
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Path localPath = new Path();
        // Dashed guide 36 dp down, just below the bars' base at 35 dp, with 3 dp dashes and gaps.
        localPath.moveTo(0, 36*density);
        localPath.lineTo(viewWidth, 36*density);
        DashPathEffect localDashPathEffect = new DashPathEffect(new float[] { 3*density, 3*density }, 1);  
        this.linePaint.setPathEffect(localDashPathEffect);  
        canvas.drawPath(localPath, this.linePaint);
        
        for (int i = this.labels.size() - 1; i >= 0; i--)

        {
        	// Entry 6 takes the leftmost slot and entry 0 the rightmost.
        	int j = 6 - i;
        	// Bars above half the largest total use the normal colour, the rest grey.
        	if(barHeights.get(i) > 0.5)
        	{
        		barPaint.setColor(getResources().getColor(R.color.data_usage_flow_normal));
        	}
        	else
        	{
        		barPaint.setColor(getResources().getColor(R.color.data_usage_flow_gray));
        	}
        	
            // Slot j starts at (46j + 20) dp: 20 dp for j = 0, 296 dp for j = 6; each bar is 6 dp
            // wide.
            int left = (int)(((20 * (j * 2 + 1)) + (j * 6)) * density);
            int top = (int)(35*density);
            // bottom holds the y of the bar's upper end, 32·(1 - h) dp: 0 for a full bar, 27.2 dp
            // for the 0.15 minimum, while top (35 dp) is the base.
            float bottom = 32*(1-barHeights.get(i)) * density;
            Path barPath = new Path();
            barPath.moveTo(left, top);
            barPath.lineTo(left+6*density, top);
            barPath.lineTo(left+6*density, bottom+3*density);
            // The curve through (left + 3, bottom) rounds the upper end between the sides, which
            // stop 3 dp lower.
            barPath.quadTo(left+3*density, bottom, left, bottom+3*density);
            barPath.close();
            // Zero entries draw no bar, but their label is still drawn at 52 dp, centred on the
            // bar.
            if(barHeights.get(i) != 0){

            	canvas.drawPath(barPath, barPaint);
            }
            canvas.drawText(labels.get(i), left + 3*density,52*density, labelPaint);
        }
		
		
	}
	public void setTrafficData(List<Long> datasum, List<Integer> retimes)
	{
		// A null list leaves the previous data in place.
		if(datasum == null || retimes == null) return;
		
		barHeights.clear();
		labels.clear();
		
		// datasum must be non-empty and at least as long as retimes, since it is indexed by
		// retimes' positions.
		maxTraffic = datasum.get(0);
		for(long j = 0; j < datasum.size(); j++)
		{
			long sum = datasum.get((int) j);
			if( maxTraffic < sum)
			{
				maxTraffic = sum; 
			}
		}
		
		
		for(int i = 0; i < retimes.size(); i++)
		{
			// If every total is 0, each entry takes this branch, so the division by maxTraffic
			// never sees 0.
			if(datasum.get(i) == 0)
			{
				barHeights.add(0f);
			}
			else
			{
				// With a largest total of 1000, 100 gives 0.1, raised to 0.15 so it stays visible,
				// and 600 gives 0.6.
				float v = (float)datasum.get(i)/maxTraffic;
				if(v < 0.15){
					v = 0.15f;
				}
				
				barHeights.add(v);
			}
			
			
			long time = DateUtils.getCalculateTimeInMillis(retimes.get(i));
			// Label is the two-digit day of month of the time DateUtils computes from the retimes
			// value, in the current locale.
			String label = DateUtils.formatDate(time,"dd",LocaleUtils.get().getCurrentLocale());
			labels.add(label);
		}
		
		postInvalidate();
	}
}
