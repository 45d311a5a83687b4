/*
 * Update prompt dialog with a title, description and OK and cancel buttons, built entirely in the
 * constructor. Callers fill in the texts with setTitle and setDescription and receive button
 * presses through an OnUpdateListener. Neither button dismisses the dialog here, so closing it is
 * left to the listener or the caller.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sybelia.network.R;

public final class UpdateDialog extends BaseDialog implements View.OnClickListener {

    private TextView contentView;
    private TextView titleView;
    private Button cancelButton;
    private Button okButton;
    private OnUpdateListener updateListener;

    public UpdateDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        titleView = (TextView) findViewById(R.id.update_titile);
        contentView = (TextView) findViewById(R.id.update_content);
        cancelButton = (Button) findViewById(R.id.update_cancel);
        okButton = (Button) findViewById(R.id.update_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_ok:
                // With no listener set, a press does nothing at all, not even close the dialog.
                if (updateListener != null)
                    updateListener.updateApp();
                break;
            case R.id.update_cancel:
                if (updateListener != null)
                    updateListener.CancleupdateApp();
                break;
            default:
                break;
        }
    }

    /**
     * This is an overload taking String: a String argument reaches the layout's title view, while
     * a CharSequence or resource id still goes to Dialog's own window title.
     */
    public final void setTitle(String title) {
        titleView.setText(title);
    }

    public final void setDescription(String desc) {
        contentView.setText(desc);
    }

    public final void setOnUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public interface OnUpdateListener {
        void updateApp();

        void CancleupdateApp();
    }
}
