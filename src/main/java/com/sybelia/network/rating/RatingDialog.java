/*
 * Rating prompt dialog with OK and Cancel buttons. OK logs a Flurry event and opens this app's
 * store page, first in the Play Store app and then through any handler of the web URI. It then
 * stores false through BoostPrefs.setAgreeShowDialog. The Cancel button and cancelling the dialog
 * both reset the install date and the clean, today-boost and last-boost counters in BoostPrefs.
 */
package com.sybelia.network.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public final class RatingDialog extends Dialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    private TextView okButton;
    private TextView cancelButton;
    /**
     * The context passed to the constructor is kept for the BoostPrefs resets, while the OK path
     * uses getContext().
     */
    private Context context;

    public RatingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rating);
        // findViewById only finds these views after setContentView has inflated the layout on the
        // line above.
        this.okButton = (TextView) findViewById(R.id.ok_button);
        this.cancelButton = (TextView) findViewById(R.id.cancel_button);
        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // Registered so that cancelling the dialog, for example with back, resets the same
        // preferences as the Cancel button.
        setOnCancelListener(this);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        LogUtil.e("RatingDialog", "onCancel");
        BoostPrefs.setInstallDate(this.context);
        BoostPrefs.setCleanTimes(this.context, 0);
        BoostPrefs.setTodayBoostTimes(this.context, 0);
        BoostPrefs.setLastBoostTime(this.context, 0L);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                FlurryAgent.logEvent("评分对话框-点击OK");
                try {
                    String packageName = getContext().getPackageName();

                    // 若市场客户端不存在会抛异常
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                            StoreUriBuilder.buildStoreUri(packageName));
                    // Points the intent at one Play Store activity. If that activity is not
                    // present, startActivity throws and the catch below runs instead.
                    rateIntent.setClassName("com.android.vending",
                            "com.android.vending.AssetBrowserActivity");

                    getContext().startActivity(rateIntent);
                    System.gc();
                } catch (Exception e) {
                    String packageName = getContext().getPackageName();

                    Intent goIntent = new Intent(Intent.ACTION_VIEW,
                            StoreUriBuilder.buildStoreUri(packageName));
                    // Fallback without a target class, so any app that can view the https store
                    // URI may open it.
                    getContext().startActivity(goIntent);
                }
                // Runs only after one of the two startActivity calls succeeds. If the fallback
                // also throws, the exception leaves onClick before this line is reached.
                BoostPrefs.setAgreeShowDialog(getContext(), false);
                dismiss();
                break;
            case R.id.cancel_button:
                FlurryAgent.logEvent("评分对话框-点击Cancel");
                BoostPrefs.setInstallDate(this.context);
                BoostPrefs.setCleanTimes(this.context, 0);
                BoostPrefs.setTodayBoostTimes(this.context, 0);
                BoostPrefs.setLastBoostTime(this.context, 0L);
                // dismiss() does not call the OnCancelListener, so the resets are repeated inline
                // here rather than left to onCancel.
                dismiss();
                break;
        }
    }


}
