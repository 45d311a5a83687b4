/*
 * Draws three concentric, translucent white rings centered across the width. The center sits 115dp
 * from the top, half of the 230dp diameter, whatever the view's height.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class CheckBackGroundView extends View {

    private float width;
    private float diameter;
    private Paint paint;

    private float density;

    public CheckBackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        diameter = 230 * density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        // The rings are sized to meet. The 32dp ring at radius 96 spans 80 to 112dp, the 2dp line
        // sits at 80dp, and the 24dp ring at radius 68 spans 56 to 80dp. The outer edge at 112dp
        // stays inside the 230dp box.
        paint.setStrokeWidth(32 * density);
        paint.setColor(0x15ffffff);
        canvas.drawCircle(width / 2, diameter / 2, 96 * density, paint);

        paint.setStrokeWidth(2 * density);
        paint.setColor(0x60ffffff);
        canvas.drawCircle(width / 2, diameter / 2, 80 * density, paint);

        paint.setStrokeWidth(24 * density);
        paint.setColor(0x40ffffff);
        canvas.drawCircle(width / 2, diameter / 2, 68 * density, paint);

    }
}
