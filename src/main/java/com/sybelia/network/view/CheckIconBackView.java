/*
 * Draws a filled translucent circle in the center, with optional horizontal lines reaching out to
 * the left or right edge. An integer state set through setState chooses the lines. The state is
 * mirrored for right-to-left layouts before it is stored, and onDraw reads it on each redraw.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sybelia.network.utils.LocaleUtils;

public class CheckIconBackView extends View{

    private float viewWidth;
    private float viewHeight;
    private int state = 2;
    private int color = 0x10000000;

    private float baseSize = 40;
    private float iconSize;

    Paint paint = new Paint();

    float density;
    private Context context;

    public CheckIconBackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;

        // Below 320 dpi the base size is 35.5dp instead of 40dp. At density 2.0 the default gives
        // an 80px circle.
        if (displayMetrics.densityDpi < 320) {
            baseSize = 35.5f;
        }

        iconSize = baseSize * density;

        this.context = context;

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4 * density);
    }

    public void setState(int s) {
        if(!LocaleUtils.isLayoutReverse(context)) {
            state = s;
        }
        else{
            // mirror the state for right-to-left layouts
            switch (s) {
                // Only -1, 0 and 1 are handled here. In a right-to-left layout any other value
                // leaves the previous state unchanged.
                case -1:
                    state = 1;
                    break;
                case 0:
                    state = 0;
                    break;
                case 1:
                    state = -1;
                    break;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Falls back to the smaller side of the view when the computed size is zero.
        if (iconSize == 0) {
            if (viewWidth > viewHeight) {
                iconSize = viewHeight;
            } else {
                iconSize = viewWidth;
            }
        }
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, iconSize / 2, paint);
        // State -1 draws from the circle's right edge to the view's right edge, and 1 from the
        // view's left edge to the circle. 0 falls through and draws both. Any other value, such as
        // the initial 2, draws only the circle.
        switch(state) {
            case -1:
                canvas.drawLine(viewWidth / 2 + iconSize / 2, viewHeight / 2, viewWidth, viewHeight / 2, paint);
                break;
            case 0:
                canvas.drawLine(viewWidth / 2 + iconSize / 2, viewHeight / 2, viewWidth, viewHeight / 2, paint);
            case 1:
                canvas.drawLine(0, viewHeight / 2, viewWidth / 2 - iconSize / 2, viewHeight / 2, paint);
                break;
        }
    }
}
