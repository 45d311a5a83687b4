/*
 * Shows a single button that applies a device-protect state chosen by the caller. setData stores
 * the boolean and styles the button: green with the open text for true, orange with the close text
 * for false. A click passes that same stored value to AppUtils2.setDeviceProtectStatus, notifies
 * the optional ProtectListener and dismisses.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sybelia.network.R;
import com.sybelia.network.utils.AppUtils2;

public final class ProtectDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Defaults to true, so a click before any setData call applies true.
     */
    private boolean protectEnabled = true;
    private Context context;
    private Button actionButton;
    private ProtectListener listener;

    public ProtectDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        Resources resources = context.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // The width is R.dimen.dp339, capped at the screen width minus R.dimen.dp16. For example,
        // a 678px default on a 600px screen with a 32px margin is cut to 568.
        int minWidth = screenWidth - resources.getDimensionPixelOffset(R.dimen.dp16);
        int defaultWidth = resources.getDimensionPixelOffset(R.dimen.dp339);
        if (defaultWidth > minWidth) {
            defaultWidth = minWidth;
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(defaultWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_device_protect, null), layoutParams);
        this.context = context;
        actionButton = (Button) this.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
    }

    public final void setDeviceProtectListener(ProtectListener listener) {
        this.listener = listener;
    }

    public final void setData(boolean protectEnabled) {
        this.protectEnabled = protectEnabled;
        if (this.protectEnabled) {
            actionButton.setBackgroundResource(R.drawable.selector_btn_green);
            actionButton.setText(R.string.device_protect_dialog_open);
        } else {
            actionButton.setBackgroundResource(R.drawable.selector_orange_btn);
            actionButton.setText(R.string.device_protect_close);
        }

    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                // The value applied is exactly what setData last stored, not its inverse; the
                // caller decides the target state.
                AppUtils2.setDeviceProtectStatus(context, protectEnabled);
                if (listener != null) {
                    listener.onProtectChanged(protectEnabled);
                }
                dismiss();
                break;
            default:
                break;
        }

    }

    public interface ProtectListener {
        void onProtectChanged(boolean enabled);
    }
}
