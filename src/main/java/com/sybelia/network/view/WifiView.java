/*
 * Draws a signal indicator made of arcCount nested arcs that open upward, the innermost being a
 * filled wedge. The innermost `state` arcs are coloured with fillColor and the rest with
 * backColor. The geometry comes from wide, which is set in dp by setWide or taken from the view's
 * width. It is recomputed in both onMeasure and onDraw, and it is always square because side
 * equals wide.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class WifiView extends View {

    private final int maxSize = 80;
    private int state = 0;
    private int backColor = Color.GRAY;
    private int fillColor = Color.GREEN;
    private float density;
    private float wide;
    private float side;

    private int arcCount = 4;
    RectF[] rects;
    Paint paint;
    private boolean visible = true;

    public WifiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        WindowManager wm3 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm3 = new DisplayMetrics();
        wm3.getDefaultDisplay().getMetrics(dm3);
        density = dm3.density;
        rects = new RectF[arcCount];
    }


    public void setWide(float w) {
        wide = w * density;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() is 0 before the first layout, so wide may still be 0 here and onDraw repeats
        // the check. Once wide is non-zero it is kept, so later size changes do not alter it.
        if (wide == 0) wide = getWidth();
        side = wide;
        for (int i = 0; i < arcCount; i++) {
            if (i != (arcCount - 1)) {
                // Ring i is inset from each edge by wide*i/(2n) plus wide/n/8, which is half the
                // stroke width wide/n/4, so the outer stroke stays inside. Example with wide 200
                // and n 4: the rings run 6.25..193.75, 31.25..168.75 and 56.25..143.75, with a
                // stroke of 12.5.
                rects[i] = new RectF(
                        wide * i / (arcCount * 2 + 0f) + wide / arcCount / 8f,
                        side * i / (arcCount * 2 + 0f) + wide / arcCount / 8f,
                        wide * (arcCount * 2 - i) / (arcCount * 2 + 0f) - wide / arcCount / 8f,
                        side * (arcCount * 2 - i) / (arcCount * 2 + 0f) - wide / arcCount / 8f

                );
            } else {
                // The innermost rect gets no extra inset because it is filled, not stroked; in the
                // example above it runs 75..125.
                rects[i] = new RectF(
                        wide * i / (arcCount * 2 + 0f),
                        side * i / (arcCount * 2 + 0f),
                        wide * (arcCount * 2 - i) / (arcCount * 2 + 0f),
                        side * (arcCount * 2 - i) / (arcCount * 2 + 0f)

                );
            }

            paint.setStrokeWidth(wide / arcCount / 4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (wide == 0) wide = getWidth();
        side = wide;
        for (int i = 0; i < arcCount; i++) {
            if (i != (arcCount - 1)) {
                rects[i] = new RectF(
                        wide * i / (arcCount * 2 + 0f) + wide / arcCount / 8f,
                        side * i / (arcCount * 2 + 0f) + wide / arcCount / 8f,
                        wide * (arcCount * 2 - i) / (arcCount * 2 + 0f) - wide / arcCount / 8f,
                        side * (arcCount * 2 - i) / (arcCount * 2 + 0f) - wide / arcCount / 8f

                );
            } else {
                rects[i] = new RectF(
                        wide * i / (arcCount * 2 + 0f),
                        side * i / (arcCount * 2 + 0f),
                        wide * (arcCount * 2 - i) / (arcCount * 2 + 0f),
                        side * (arcCount * 2 - i) / (arcCount * 2 + 0f)

                );
            }

            paint.setStrokeWidth(wide / arcCount / 4);
        }
        // Only the pass where j equals state draws anything, so a state outside 0..arcCount draws
        // nothing at all.
        for (int j = 0; j <= arcCount; j++) {
            if (j == state) {
                boolean fill;
                for (int i = 0; i < arcCount; i++) {
                    if (i == (arcCount - 1)) {
                        // The last, smallest rect is filled as a pie wedge through the centre; the
                        // others are stroked arcs.
                        paint.setStyle(Paint.Style.FILL);
                        fill = true;
                    } else {
                        paint.setStyle(Paint.Style.STROKE);
                        fill = false;
                    }
                    // The innermost `state` arcs take fillColor. With n 4 and state 2, the test i
                    // > 1 colours indices 2 and 3; state 0 colours none and state 4 colours all
                    // four.
                    if (i > (arcCount - j - 1)) paint.setColor(fillColor);
                    else paint.setColor(backColor);
                    // A start of 230 and a sweep of maxSize (80) cover 230 to 310 degrees, centred
                    // on straight up.
                    canvas.drawArc(rects[i], 230, maxSize, fill, paint);
                }
            }
        }
    }

    /**
     * The colour setters don't call invalidate, so a change shows at the next redraw, for example
     * after setState.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public void setNUMBER(int number) {
        this.arcCount = number;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }
}
