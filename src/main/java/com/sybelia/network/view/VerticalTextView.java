/*
 * Shows TextView text turned a quarter turn. It swaps width and height while measuring and when
 * the frame is set, then rotates the canvas before the TextView draws, so the text reads along the
 * view's long side.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    // true: text runs top to bottom; false: bottom to top
    boolean rotated;

    // Measures with swapped specs so the rotated text fits
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /**
     * Swaps the frame's extents around its top-left corner, so a frame (0, 0, 100, 30) is passed
     * on as (0, 0, 30, 100).
     */
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return super.setFrame(left, top, bottom - top + left, right - left + top);
    }

    @Override
    public void draw(Canvas canvas) {
        // Translating before rotating keeps the text on screen: a 90 degree turn about the origin
        // would push it into negative x, and a -90 turn into negative y.
        if (rotated) {
            canvas.translate(getHeight(), 0f);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.draw(canvas);
    }

    protected VerticalTextView() {
        super(null);
    }

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
