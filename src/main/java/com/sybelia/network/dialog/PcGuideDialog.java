/*
 * Shows a guide layout in a transparent dialog that closes when its click layout is tapped or back
 * is pressed.
 */
package com.sybelia.network.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sybelia.network.R;

public final class PcGuideDialog extends AlertDialog implements View.OnClickListener {
    public PcGuideDialog(Context context) {
        super(context, R.style.Transparent);
        // Clearing the window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_pc_guid);
        findViewById(R.id.click_layout).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_layout:
                dismiss();
                break;
            default:
                break;
        }

    }

    @Override
    public final void onBackPressed() {
        // Dismissing after super.onBackPressed makes back close the dialog even when it is not
        // cancelable.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public final void show() {
        // Any exception thrown while showing is swallowed, so a failed show leaves the dialog
        // hidden and does not reach the caller.
        try {
            super.show();
        } catch (Exception e) {
            return;
        }

    }
}
