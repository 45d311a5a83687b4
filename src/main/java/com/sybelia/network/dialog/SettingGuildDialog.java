/*
 * Asks the user to confirm opening a system setting. The ok button calls the optional listener,
 * and both buttons close the dialog.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;

public final class SettingGuildDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Optional. It must be set before the user presses ok to have any effect.
     */
    private OpenSystemSettingListener listener;
    private Context context;

    public interface OpenSystemSettingListener {
        void opensystemsting();
    }

    public void setListener(OpenSystemSettingListener l) {
        this.listener = l;
    }

    public SettingGuildDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guild);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.ok_button)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.ok_button:
                // Without a listener, the ok button only closes the dialog.
                if (listener != null) {
                    listener.opensystemsting();
                }
                dismiss();
                break;
        }
    }
}
