/*
 * Draws a red dot over the top-right corner of the CustomTextView text while showRedTip is set,
 * sized by the display density read at construction.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class RedTipTextView extends CustomTextView {
	Paint paint;
	private float density;
	private boolean showRedTip = false;

	public RedTipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		density = outMetrics.density;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);	
		paint.setAntiAlias(true);
	}
	
	public void setShowRedTip(boolean isShow) {
		showRedTip = isShow;
		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		if (showRedTip) {
			paint.setColor(0xFFFF0000);
			// A 4 dp radius centred 5 dp from the right and top edges leaves a 1 dp margin; at
			// density 3 the centre is (width - 15, 15) and the radius is 12.
			canvas.drawCircle(getWidth() - 5 * density, 5 * density, 4 * density, paint);
		}
    }
}
