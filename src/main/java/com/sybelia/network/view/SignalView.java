/*
 * Draws a row of barCount vertical bars of rising height, coloring bars below level with fillColor
 * and the rest with backColor. setState changes the level and redraws; the other setters take
 * effect at the next draw.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 信号强度view
 */
public class SignalView extends View {
    Paint paint = new Paint();
    private float viewWidth;
    private float viewHeight;
    private int barCount = 3;
    private float signalSize = 0;
    private final float aspectRatio = 1.5f;
    private final float barWidthRatio = 8f / 9f;
    private final float barOffsetRatio = 1f / 3f;
    private int level = 0;
    private int backColor = Color.GRAY;
    private int fillColor = Color.GREEN;

    public SignalView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Size and stroke are fixed on the first draw and kept afterwards, even if the view or
        // barCount changes. The meter fits a 1.5:1 box whose width is signalSize, limited by the
        // view's height when height is the tighter side.
        if (signalSize == 0) {
            if (viewWidth / aspectRatio > viewHeight) {
                signalSize = viewHeight * aspectRatio;
            } else {
                signalSize = viewWidth;
            }
            // Each bar gets a slot of signalSize/barCount and a stroke of 9/17 of that slot.
            paint.setStrokeWidth(signalSize / barCount / (barWidthRatio + 1));
        }
        for (int i = 0; i < barCount; i++) {
            if (i < level) {
                paint.setColor(fillColor);
            } else {
                paint.setColor(backColor);
            }
            // Bar i is centred half a stroke into its slot and rises from the box's bottom edge.
            // For a 90 x 90 view: signalSize is 90, the slot is 30, the stroke is about 15.9, the
            // bottom is at y 75, and the tops are at 55, 35 and 15, giving heights of 20, 40 and
            // 60.
            canvas.
                    drawLine(
                            viewWidth / 2 - signalSize / 2 + signalSize / barCount / (barWidthRatio + 1) / 2 + (signalSize
                                    / barCount * i),
                            viewHeight / 2 + (signalSize / aspectRatio / 2),
                            viewWidth / 2 - signalSize / 2 + signalSize / barCount / (barWidthRatio + 1) / 2 + (signalSize
                                    / barCount * i),
                            viewHeight / 2 + (signalSize / aspectRatio / 2) -
                                    (signalSize / aspectRatio * barOffsetRatio)
                                    - (signalSize / aspectRatio / (barCount - 1) * (1f - barOffsetRatio) * i),
                            paint);
        }
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public void setNUMBER(int number) {
        this.barCount = number;
    }

    public void setState(int level) {
        this.level = level;
        invalidate();
    }
}
