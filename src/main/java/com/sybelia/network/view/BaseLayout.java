/*
 * FrameLayout base that caches the screen density and a white anti-aliased paint when it is built.
 * It records its measured size after each measure pass, so subclasses can use these values in
 * pixel layout and drawing.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BaseLayout extends FrameLayout {
    protected float measuredWidth;
    protected float measuredHeight;

    protected float density;
    protected Paint paint;

    public BaseLayout(Context context) {
        super(context);
        initView(context);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Density converts dp to pixels; at 2.0, for example, 10dp is 20px.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These fields stay 0 until the first measure pass and are floats for drawing math.
        measuredWidth = this.getMeasuredWidth();
        measuredHeight = this.getMeasuredHeight();
    }
}
