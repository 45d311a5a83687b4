/*
 * Draws a daily traffic line chart. setData copies the values, replaces null or negative ones with
 * 0, records the maximum and requests a redraw. onDraw rebuilds every point on each pass: it maps
 * each day into fixed dp margins and scales heights by that maximum. It then strokes a smoothed
 * curve over a tinted area and adds dots and labels. dailyTraffic and maxTraffic are the only
 * shared state, and setData always updates them together.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.network.R;
import com.sybelia.network.utils.FileSizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Month curve above the ranking list: one point per day of this month, oldest first, heights
 * as fractions of the busiest day. The busiest day is labelled with its traffic and the first and
 * last days with their day numbers.
 */
public class CurveChartView extends View {

    private Paint linePaint, fillPaint, dotPaint, gridPaint, labelPaint;
    private float density;
    /**
     * Holds only cleaned values: never null and never negative.
     */
    private final List<Long> dailyTraffic = new ArrayList<Long>();
    /**
     * A value of 0 means the list is empty or all zeros; the curve then lies on the baseline and
     * no maximum label is drawn.
     */
    private long maxTraffic = 0;

    public CurveChartView(Context context) {
        super(context);
        initPaints(context);
    }

    public CurveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CurveChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        int curveColor = context.getResources().getColor(R.color.data_usage_flow_normal);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(curveColor);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(curveColor);
        // Alpha 48 out of 255 makes the area under the curve a faint tint of the line colour.
        fillPaint.setAlpha(48);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(curveColor);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xffd9d9d9);
        // Dashes and gaps are both 3dp long.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{3 * density, 3 * density}, 1));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(11 * density);
        labelPaint.setColor(0xff828C9B);
    }

    /**
     * @param daily one value per day of the month, oldest first
     */
    public void setData(List<Long> daily) {
        dailyTraffic.clear();
        maxTraffic = 0;
        if (daily != null) {
            for (Long value : daily) {
                long v = value == null || value < 0 ? 0 : value;
                dailyTraffic.add(v);
                if (v > maxTraffic) {
                    maxTraffic = v;
                }
            }
        }
        // postInvalidate lets setData be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The margins leave 16dp at each side, 24dp on top for the maximum label and 20dp below
        // for the day labels.
        float left = 16 * density;
        float right = width - 16 * density;
        float top = 24 * density;
        float bottom = height - 20 * density;
        // When the view is smaller than the margins, nothing at all is drawn, not even the grid
        // lines.
        if (right <= left || bottom <= top) {
            return;
        }

        // top and base lines
        canvas.drawLine(left, top, right, top, gridPaint);
        canvas.drawLine(left, bottom, right, bottom, gridPaint);

        int count = dailyTraffic.size();
        if (count == 0) {
            return;
        }
        // Example: 360px wide at density 1 gives left 16 and right 344. With 30 days, step is 328
        // / 29, about 11.3px.
        float step = count > 1 ? (right - left) / (count - 1) : 0;
        float[] xs = new float[count];
        float[] ys = new float[count];
        int maxIndex = 0;
        for (int i = 0; i < count; i++) {
            long value = dailyTraffic.get(i);
            float fraction = maxTraffic > 0 ? (float) value / maxTraffic : 0f;
            // A single day sits in the horizontal centre, because step is 0.
            xs[i] = count > 1 ? left + step * i : (left + right) / 2;
            // The busiest day touches the top line. A day with half the maximum sits midway
            // between the top and bottom lines.
            ys[i] = bottom - (bottom - top) * fraction;
            // The strict comparison keeps the earliest day when several days tie for the maximum.
            if (value > dailyTraffic.get(maxIndex)) {
                maxIndex = i;
            }
        }

        // Smoothed with quadratic segments through the midpoints of neighbouring points.
        Path curve = new Path();
        curve.moveTo(xs[0], ys[0]);
        // Each segment uses the previous point as its control and ends at the midpoint to the next
        // point, so the curve runs near the points without kinks. The closing lineTo joins the
        // last midpoint to the last point.
        for (int i = 1; i < count; i++) {
            float midX = (xs[i - 1] + xs[i]) / 2;
            float midY = (ys[i - 1] + ys[i]) / 2;
            curve.quadTo(xs[i - 1], ys[i - 1], midX, midY);
        }
        curve.lineTo(xs[count - 1], ys[count - 1]);

        // The curve is copied so the edges added to close the area do not show up in the stroked
        // line.
        Path area = new Path(curve);
        area.lineTo(xs[count - 1], bottom);
        area.lineTo(xs[0], bottom);
        area.close();
        canvas.drawPath(area, fillPaint);
        canvas.drawPath(curve, linePaint);

        // today's point
        canvas.drawCircle(xs[count - 1], ys[count - 1], 3 * density, dotPaint);

        float labelY = height - 6 * density;
        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The left label is the first day. The right label is the count, which equals the last
        // day's number when the list starts at day 1.
        canvas.drawText("1", left, labelY, labelPaint);
        if (count > 1) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(count), right, labelY, labelPaint);
        }

        if (maxTraffic > 0) {
            canvas.drawCircle(xs[maxIndex], ys[maxIndex], 3 * density, dotPaint);
            String maxLabel = FileSizeUtils.formatFileSize(getContext(), maxTraffic);
            float textWidth = labelPaint.measureText(maxLabel);
            // The label is centred above the busiest point, then pushed back inside the margins.
            // Example: a point at x 20 with 40px of text gives x 0, which is moved to left (16).
            float x = xs[maxIndex] - textWidth / 2;
            if (x < left) x = left;
            if (x + textWidth > right) x = right - textWidth;
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(maxLabel, x, ys[maxIndex] - 6 * density, labelPaint);
        }
    }
}
