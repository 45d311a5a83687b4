/*
 * Shows the current time above the current date as two centered white labels in a vertical stack.
 * init builds both formats once from the app locale, updateTime writes both labels from a single
 * clock reading, and setScale resizes the text and spacing relative to the density-based defaults.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenDateView extends LinearLayout {
    private TextView dateView;
    private TextView timeView;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public ScreenDateView(Context context) {
        super(context);
        init(context);
    }

    public ScreenDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Locale locale = LocaleUtils.getLocale(context);
        // HH gives a 24-hour clock in every locale, for example 09:05 or 21:05.
        timeFormat = new SimpleDateFormat("HH:mm", locale);
        dateFormat = new SimpleDateFormat(context.getString(R.string.screenlock_date), locale);

        setOrientation(VERTICAL);
        timeView = new CustomTextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(timeView);

        dateView = new CustomTextView(context);
        dateView.setTextColor(Color.WHITE);
        dateView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(dateView);
        LinearLayout.LayoutParams params
                = (LinearLayout.LayoutParams) dateView.getLayoutParams();
        // The negative top margin pulls the date up by dp6, closer to the large time digits.
        // getLayoutParams is non-null here because addView has just assigned params.
        params.topMargin = -context.getResources().getDimensionPixelSize(R.dimen.dp6);

        boolean lowDensity = context.getResources().getDisplayMetrics().densityDpi < 320;
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lowDensity ? 64 : 72);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lowDensity ? 13 : 14);

        updateTime();
    }

    /**
     * Scales from the base sizes rather than the current ones, so repeated calls do not compound.
     * At 320 dpi or more, scale 0.5 gives 36dip time, 7dip date and half the negative margin.
     */
    public void setScale(float scale) {
        LinearLayout.LayoutParams params
                = (LinearLayout.LayoutParams) dateView.getLayoutParams();
        Resources res = getResources();
        params.topMargin = (int)(-res.getDimensionPixelSize(R.dimen.dp6) * scale);

        boolean lowDensity = res.getDisplayMetrics().densityDpi < 320;
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (lowDensity ? 64 : 72) * scale);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (lowDensity ? 13 : 14) * scale);
    }

    /**
     * One timestamp feeds both labels, so they cannot disagree across a minute or midnight
     * boundary. The class calls this only from init, so callers must call it again to keep the
     * display current.
     */
    public void updateTime() {
        Date date = new Date(System.currentTimeMillis());
        timeView.setText(timeFormat.format(date));
        dateView.setText(dateFormat.format(date));
    }

}
