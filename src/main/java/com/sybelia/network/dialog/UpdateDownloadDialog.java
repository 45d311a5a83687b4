/*
 * Shows download progress on a bar scaled to 100 that cannot be dismissed by touching outside it.
 * Its cancel button only notifies a DownloadCancelListener. The caller feeds progress through
 * setProgress and decides when to close the dialog.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.sybelia.network.R;
import com.sybelia.network.view.BatteryProgressBar;

public final class UpdateDownloadDialog extends BaseDialog implements View.OnClickListener {
    private BatteryProgressBar progressBar;
    private DownloadCancelListener listener;
    private Button cancelButton;

    public UpdateDownloadDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_update_download);
        progressBar = (BatteryProgressBar) findViewById(R.id.update_download_progress);
        // Callers pass progress on this 0 to 100 scale, for example 45 out of 100.
        progressBar.setMaxProgress(100f);
        cancelButton = (Button) findViewById(R.id.update_cancle_dowanload);
        cancelButton.setOnClickListener(this);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_cancle_dowanload:
                // The dialog stays open after cancel. Closing it is left to the listener or the
                // caller.
                if (listener != null) {
                    listener.cancleDoenload();
                }
                break;
        }
    }

    public void setOnUpdateDownloadListener(DownloadCancelListener l) {
        this.listener = l;
    }

    public interface DownloadCancelListener {
        void cancleDoenload();
    }
}
