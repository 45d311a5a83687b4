/*
 * Dialog for choosing Celsius or Fahrenheit. The constructor sizes and inflates the layout and
 * routes the radio group and both buttons to this object. setData preselects a unit, the group's
 * change callback keeps the celsius flag in step, and confirm passes that flag to the optional
 * listener before closing. Cancel closes without calling the listener.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sybelia.network.R;

public final class TemperatureDialog extends BaseDialog implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    RadioButton celsiusButton;
    RadioButton fahrenheitButton;
    Context context;
    /**
     * The flag starts false, so confirming with no radio change ever made reports Fahrenheit.
     */
    boolean celsius = false;
    private OnTempConfirmListener listener;

    public TemperatureDialog(Context context, OnTempConfirmListener listener) {
        super(context, R.style.CustomProgressDialog);
        Resources res = context.getResources();
        // The width is the smaller of screen width minus dp16 and dp339, and the height matches
        // the parent. For example, a 1080-pixel screen with dp16 at 48 and dp339 at 1017 gives
        // min(1032, 1017) = 1017, while a 600-pixel screen gives 552.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                (res.getDisplayMetrics().widthPixels - res.getDimensionPixelOffset(R.dimen.dp16)) <= res
                        .getDimensionPixelOffset(R.dimen.dp339) ? (res.getDisplayMetrics().widthPixels - res
                        .getDimensionPixelOffset(R.dimen.dp16)) : res
                        .getDimensionPixelOffset(R.dimen.dp339), ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dailog_weather_temperature, null), lp);
        this.context = context;
        this.listener = listener;
        celsiusButton = (RadioButton) findViewById(R.id.rbtn_temp_c);
        fahrenheitButton = (RadioButton) findViewById(R.id.rbtn_temp_f);
        ((RadioGroup) findViewById(R.id.rgroup_temp)).setOnCheckedChangeListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    /**
     * Checking a button that was not yet checked fires onCheckedChanged, which sets celsius, so
     * this method never assigns the flag directly.
     */
    public final void setData(boolean temp_c) {
        if (temp_c) {
            celsiusButton.setChecked(true);
        } else {
            fahrenheitButton.setChecked(true);
        }
    }

    /**
     * <p>Called when the checked radio button has changed. When the
     * selection is cleared, checkedId is {@link View#NO_ID}.</p>
     *
     * @param group     the group in which the checked radio button has changed
     * @param checkedId the unique identifier of the newly checked radio button
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, including NO_ID when the selection is cleared, leaves the flag as it was.
        switch (checkedId) {
            case R.id.rbtn_temp_c:
                this.celsius = true;
                break;
            case R.id.rbtn_temp_f:
                this.celsius = false;
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            // The listener may be null; the dialog closes whether or not it is called.
            case R.id.btn_confirm:
                if (listener != null) {
                    listener.onTempConfirm(celsius);
                }
                dismiss();
                break;
        }
    }

    public interface OnTempConfirmListener {
        void onTempConfirm(boolean celsius);
    }
}
