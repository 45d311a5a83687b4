/*
 * Shows a battery level as progress bars inflated from a layout, followed by a percentage label,
 * in one horizontal row. Construction inflates the bars, appends a spacer and the label, then
 * applies a full charge. Callers later pass a 0–1 fraction to setBattry, which updates the label
 * and chooses which bar layer shows the level.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.utils.LocaleUtils;

import java.util.Locale;

public class ScreenBattryView extends LinearLayout {
    private float battery = 1f;
    private ProgressBar primaryProgress;
    private ProgressBar secondaryProgress;
    private TextView percentText;
    private String percentSuffix;
    private Locale locale;

    public ScreenBattryView(Context context) {
        super(context);
        init(context);
    }

    public ScreenBattryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenBattryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_battry, this);
        primaryProgress = (ProgressBar) findViewById(R.id.progressbar);
        secondaryProgress = (ProgressBar) findViewById(R.id.progressbar_second);

        // A 4dp-wide, zero-height spacer between the bars and the label; it is added after the
        // inflated children, so it sits to their right.
        addView(new View(context), new LayoutParams(DensityUtils.dp2Px(4), 0));
        percentText = new CustomTextView(context);
        boolean lowDensity = context.getResources().getDisplayMetrics().densityDpi < 320;
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lowDensity ? 12 : 14);
        percentText.setTextColor(Color.WHITE);
        percentText.setGravity(Gravity.CENTER_VERTICAL);
        addView(percentText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Both fields must be set before the setBattry call below, because setBattry formats the
        // label with them.
        percentSuffix = context.getString(R.string.percent);
        locale = LocaleUtils.getLocale(getContext());
        setBattry(1f);
    }

    public void setBattry(float battry) {
        this.battery = battry;

        // The cast truncates, so 0.456 gives 45. The label uses this unclamped value, so 1.2 reads
        // 120 while the bars are capped at 100.
        int percent = (int) (this.battery * 100);
        percentText.setText(String.format(locale, "%d", percent) + percentSuffix);

        percent = percent > 100 ? 100 : percent;
        percent = percent < 0 ? 0 : percent;

        int first = percent;
        int second = 0;
        // Above 20, the primary bar shows the level and the second bar fills only past 90, so 95
        // gives 95 and 5. At 20 or below, the level moves to the primary bar's secondary-progress
        // layer and both main progresses are zeroed.
        if (percent > 20) {
            if (percent > 90) {
                second = percent - 90;
            }

            primaryProgress.setSecondaryProgress(0);

            primaryProgress.setProgress(first);
            secondaryProgress.setProgress(second);
        } else {
            primaryProgress.setSecondaryProgress(percent);
            primaryProgress.setProgress(0);
            secondaryProgress.setProgress(0);
        }

    }
}
