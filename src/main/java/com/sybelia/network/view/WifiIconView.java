/*
 * Draws a fan-shaped signal icon: a pale full wedge with an opaque wedge inside it, whose radius
 * follows a level from 0 to 100, plus a small mark near the centre whose shape and colours depend
 * on a style number. Sizes are in dp, scaled by the display density read once in the constructor.
 * unitSize is both the wedge radius and the unit for every mark coordinate. setLevel turns the
 * level and the current iconWidth and iconHeight into the two wedge rectangles, setStyle picks the
 * colours, and onDraw paints the wedges and then the mark.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class WifiIconView extends View {
    private float iconHeight;
    private float iconWidth;
    /**
     * Wedge radius in dp, and the base unit (R below, once scaled by density) for all mark
     * coordinates.
     */
    private float unitSize = 15.0f;
    /**
     * Styles 1 to 3 also pick a mark in onDraw. Style 4 draws the wedges only. Any other value
     * keeps the current colours and draws no mark.
     */
    private int style;
    /**
     * arcs[0] is the full-size background wedge and arcs[1] is the level wedge; setLevel builds
     * both.
     */
    private RectF[] arcs;
    private Paint fillPaint, strokePaint;
    private Paint[] arcPaints;
    /**
     * Opening angle of both wedges, centred on straight up.
     */
    private float sweepAngle = 85.0f;
    private float density;

    public WifiIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm3 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm3 = new DisplayMetrics();
        wm3.getDefaultDisplay().getMetrics(dm3);
        density = dm3.density;
        iconWidth = 72 * density;
        iconHeight = 56 * density;

        arcs = new RectF[2];
        arcPaints = new Paint[2];
        fillPaint = new Paint();
        strokePaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        arcPaints[0] = new Paint();
        arcPaints[1] = new Paint();
        arcPaints[0].setAntiAlias(true);
        arcPaints[0].setStyle(Paint.Style.FILL);
        arcPaints[1].setAntiAlias(true);
        arcPaints[1].setStyle(Paint.Style.FILL);

        // fillPaint lines are twice as wide as strokePaint lines (3 dp against 1.5 dp with
        // unitSize 15). A shape drawn first with fillPaint and then again with strokePaint
        // therefore keeps a 0.75 dp white rim on each side.
        fillPaint.setStrokeWidth(unitSize / 5 * density);
        strokePaint.setStrokeWidth(unitSize / 10 * density);
        // setLevel reads the paints, iconWidth and iconHeight, so it must run after they are set;
        // style 3 and level 55 are the defaults.
        setStyle(3);
        setLevel(55);
    }

    public void setStyle(int s) {
        style = s;
        switch (style) {
            case 1:
                fillPaint.setColor(0xffffffff);
                strokePaint.setColor(0xffa7cc32);
                // The background wedge uses alpha 0x40 of the level wedge's colour, so the
                // unfilled part shows as a faint trace.
                arcPaints[0].setColor(0x40a7cc32);
                arcPaints[1].setColor(0xffa7cc32);
                break;
            case 2:
                fillPaint.setColor(0xffffffff);
                strokePaint.setColor(0xffffffff);
                arcPaints[0].setColor(0x40fab533);
                arcPaints[1].setColor(0xfffab533);
                break;
            case 3:
                fillPaint.setColor(0xffffffff);
                strokePaint.setColor(0xff5385ff);
                arcPaints[0].setColor(0x405385ff);
                arcPaints[1].setColor(0xff5385ff);
                break;
            // Style 4 changes only the wedge colours and keeps whatever colours fillPaint and
            // strokePaint already had.
            case 4:
                arcPaints[0].setColor(0x40ffffff);
                arcPaints[1].setColor(0xffffffff);
                break;
        }
        invalidate();
    }

    /**
     * Only iconWidth changes here. The wedge rectangles keep their old centre until setLevel is
     * called again, while the mark moves at once because onDraw reads iconWidth directly.
     */
    public void setWidth(int width) {
        iconWidth = width * density;
        invalidate();
    }

    public void setLevel(int level) {
        // The level is clamped to 0..100 so arcs[1] never outgrows arcs[0]; level 0 gives an empty
        // rectangle and no visible level wedge.
        if (level > 100) level = 100;
        if (level < 0) level = 0;
        // Both squares are centred at (iconWidth/2, iconHeight/2 + R/2), so the wedge tip sits
        // half a radius below the view centre. Example at density 2: R is 30 px and the centre is
        // (72, 71), so arcs[0] is (42, 41, 102, 101) and level 55 gives arcs[1] as (55.5, 54.5,
        // 88.5, 87.5).
        arcs[0] = new RectF(
                iconWidth / 2 - unitSize * density,
                iconHeight / 2 + unitSize * density / 2 - unitSize * density,
                iconWidth / 2 + unitSize * density,
                iconHeight / 2 + unitSize * density / 2 + unitSize * density
        );
        arcs[1] = new RectF(
                iconWidth / 2 - level * unitSize * density / 100,
                iconHeight / 2 + unitSize * density / 2 - level * unitSize * density / 100,
                iconWidth / 2 + level * unitSize * density / 100,
                iconHeight / 2 + unitSize * density / 2 + level * unitSize * density / 100
        );
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < arcs.length; i++) {
            // drawArc angles run clockwise from 3 o'clock, so 270 is straight up and each wedge
            // spans 227.5 to 312.5 degrees as a pie slice through the centre. The background is
            // drawn first so the level wedge covers it.
            if (arcs[i] != null)
                canvas.drawArc(arcs[i], 270 - sweepAngle / 2, sweepAngle, true, arcPaints[i]);
        }

        switch (style) {
            case 1:
                // The paint styles are reset here because case 3 below leaves strokePaint set to
                // FILL.
                fillPaint.setStyle(Paint.Style.FILL);
                strokePaint.setStyle(Paint.Style.STROKE);

                // Each white shape drawn with the wider fillPaint is redrawn with strokePaint on
                // top, which gives coloured strokes with a white outline. Every shape starts on
                // the vertical line x = iconWidth/2 + R/3.
                canvas.drawLine(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 - 7 * unitSize * density / 40,
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 + unitSize * density / 15 + 3 * unitSize * density / 40,
                        fillPaint);
                canvas.drawLine(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 - unitSize * density / 13 + 3 * unitSize * density / 40,
                        iconWidth / 2 + unitSize * density / 2 + unitSize * density / 20,
                        iconHeight / 2 - unitSize * density / 13 + 3 * unitSize * density / 40,
                        fillPaint);
                // A white disc of radius R/4 lies under a coloured ring of radius R/8.
                canvas.drawCircle(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 + 3 * unitSize * density / 8 - unitSize * density / 20,
                        unitSize * density / 4, fillPaint);

                canvas.drawLine(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 - unitSize * density / 5 + 3 * unitSize * density / 40,
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 + unitSize * density / 10 + 3 * unitSize * density / 40,
                        strokePaint);
                // This coloured line ends R/20 short of the white one beneath it, so the white rim
                // also shows at its end.
                canvas.drawLine(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 - unitSize * density / 13 + 3 * unitSize * density / 40,
                        iconWidth / 2 + unitSize * density / 2,
                        iconHeight / 2 - unitSize * density / 13 + 3 * unitSize * density / 40,
                        strokePaint);
                canvas.drawCircle(
                        iconWidth / 2 + unitSize * density / 3,
                        iconHeight / 2 + 3 * unitSize * density / 8 - unitSize * density / 20,
                        unitSize * density / 8, strokePaint);
                break;
            case 2:
                // Style 2 draws two coloured segments on the centre line, with no white underlay.
                // The short one runs from 2R/5 to 3R/10 above centre, and the longer one from R/5
                // above to R/4 below.
                canvas.drawLine(
                        iconWidth / 2,
                        iconHeight / 2 - 2 * unitSize * density / 5,
                        iconWidth / 2,
                        iconHeight / 2 - 3 * unitSize * density / 10,
                        strokePaint);
                canvas.drawLine(
                        iconWidth / 2,
                        iconHeight / 2 - unitSize * density / 5,
                        iconWidth / 2,
                        iconHeight / 2 + unitSize * density / 4,
                        strokePaint);
                break;
            case 3:
                // The head is the body grown by 3R/60 on the left and right and by R/20 at top and
                // bottom; with R = 30 px that leaves a 1.5 px white border around the coloured
                // body.
                RectF head = new RectF(
                        iconWidth / 2 + 10 * unitSize * density / 60,
                        iconHeight / 2 + 3 * unitSize * density / 20,
                        iconWidth / 2 + 42 * unitSize * density / 60,
                        iconHeight / 2 + 11 * unitSize * density / 20
                );
                RectF body = new RectF(
                        iconWidth / 2 + 13 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 5,
                        iconWidth / 2 + 39 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 2
                );
                // The neck spans x from 19R/60 to 33R/60, and y from the centre to R/4 below it.
                // The two verticals sit at those same x values and run from R/10 to R/5 below
                // centre, joining the arc to the top of the body.
                RectF neck = new RectF(
                        iconWidth / 2 + 19 * unitSize * density / 60,
                        iconHeight / 2,
                        iconWidth / 2 + unitSize * density / 3 + 13 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 4
                );
                // The arc is drawn with fillPaint in STROKE style, since FILL would fill the
                // half-oval; the paint is then set back to FILL for the lines and head.
                fillPaint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(neck, 180, 180, false, fillPaint);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawLine(
                        iconWidth / 2 + 19 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 10,
                        iconWidth / 2 + 19 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 5,
                        fillPaint
                );
                canvas.drawLine(
                        iconWidth / 2 + 33 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 10,
                        iconWidth / 2 + 33 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 5,
                        fillPaint
                );
                canvas.drawRect(head, fillPaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(neck, 180, 180, false, strokePaint);
                // strokePaint is left in FILL so the drawRect below fills the body with colour;
                // case 1 resets it before its own drawing.
                strokePaint.setStyle(Paint.Style.FILL);
                canvas.drawLine(
                        iconWidth / 2 + 19 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 10,
                        iconWidth / 2 + 19 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 5,
                        strokePaint
                );
                canvas.drawLine(
                        iconWidth / 2 + 33 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 10,
                        iconWidth / 2 + 33 * unitSize * density / 60,
                        iconHeight / 2 + unitSize * density / 5,
                        strokePaint
                );
                canvas.drawRect(body, strokePaint);
                break;
        }
    }
}
