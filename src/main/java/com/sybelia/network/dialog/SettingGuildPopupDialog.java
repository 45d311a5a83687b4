/*
 * Offers a two-button confirmation with its own layout. Ok runs the optional PopupWindowListener
 * and then dismisses, while cancel only dismisses.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;

public final class SettingGuildPopupDialog extends BaseDialog implements View.OnClickListener {
    private PopupWindowListener listener;

    public interface PopupWindowListener {
        void openPopupWindow();
    }

    public void setListener(PopupWindowListener l) {
        this.listener = l;
    }

    public SettingGuildPopupDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guild_popup);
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
                // A missing listener is skipped, and the dialog still closes.
                if (listener != null) {
                    listener.openPopupWindow();
                }
                dismiss();
                break;
        }
    }
}
