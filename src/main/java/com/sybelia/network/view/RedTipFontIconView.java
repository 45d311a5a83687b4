/*
 * Draws a dot badge near the top-right corner of the icon from FontIconView, optionally with a
 * white ring behind the red dot. Offsets and radii are in dp and are multiplied by the display
 * density read from the window manager at construction. Every setter stores its flags and offsets,
 * then calls invalidate().
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class RedTipFontIconView extends FontIconView {
	Paint paint;
	private float density;
	private boolean showRedTip = false;
	private boolean showWhiteTip;
    int tipOffsetX = 10;
    int tipOffsetY = 15;

	public RedTipFontIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		density = outMetrics.density;
		paint = new Paint();
		paint.setColor(0xFFFF0000);
		paint.setStyle(Paint.Style.FILL);	
		paint.setAntiAlias(true);
	}
		
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 5 dp white circle is drawn before the 4 dp red one at the same centre, leaving a 1
        // dp white ring; with width 100 px, density 2 and offsets 10 and 15, the centre is (80,
        // 30).
        if (showWhiteTip) {
        	paint.setColor(0xFFFFFFFF);
        	canvas.drawCircle(getWidth() - tipOffsetX * density, tipOffsetY * density, 5 * density,
                    paint);
		}
		if (showRedTip) {
			paint.setColor(0xFFFF0000);
			canvas.drawCircle(getWidth() - tipOffsetX * density, tipOffsetY * density, 4 * density, paint);
		}
    }
	
	/**
	 * This overload leaves showWhiteTip and the offsets as they were.
	 */
	public void setShowRedTip(boolean isShow) {
		showRedTip = isShow;
		invalidate();
	}

    public void setShowRedTip(boolean isShow, boolean isWhite) {
        showRedTip = isShow;
        showWhiteTip = isWhite;
        invalidate();
    }

    public void setShowRedTip(boolean isShowRedTip, int offsetX, int offsetY) {
        this.tipOffsetX = offsetX;
        this.tipOffsetY = offsetY;
        this.showRedTip = isShowRedTip;
        invalidate();
    }

    public void setShowRedTip(boolean isShowRedTip, boolean isShowWhiteTip, int offsetX, int offsetY) {
        this.tipOffsetX = offsetX;
        this.tipOffsetY = offsetY;
        this.showRedTip = isShowRedTip;
        this.showWhiteTip = isShowWhiteTip;
        invalidate();
    }
}
