/*
 * Draws a filled triangle pointing up that marks the current page under a row of pageCount equal
 * slots. setState and setPageCount store values and redraw, and the triangle moves to the centre
 * of the slot for the position. Slots are mirrored in right-to-left layouts.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.sybelia.network.utils.LocaleUtils;

public class VriangleView extends BaseView {
    private float position;

    private int pageCount = 2;

    private boolean reverse = false;

    public VriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#6085F2"));
        paint.setStyle(Paint.Style.FILL);
        reverse = LocaleUtils.isLayoutReverse(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With width 300 and pageCount 2, each slot is 150 wide and page 0's apex sits at x = 75.
        float vSize = measuredWidth / pageCount;
        float h = measuredHeight;
        float halfVH = vSize / 2;

        // in right-to-left layouts the pages are counted from the other side
        float v = reverse ? pageCount - position - 1 : position;
        // A fractional position such as 0.5 during a swipe puts the apex halfway between two slot
        // centres; in right-to-left layouts with 2 pages, position 0 maps to slot 1.
        float offset = vSize * v;

        Path path = new Path();
        // The base spans h on each side of the apex, so the triangle is as tall as the view and
        // twice that wide at the bottom.
        path.moveTo(halfVH + offset + h, h);
        path.lineTo(halfVH + offset - h, h);
        path.lineTo(halfVH + offset, 0);
        path.close();

        canvas.drawPath(path, paint);
    }

    public void setState(float position) {
        this.position = position;
        invalidate();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }
}
