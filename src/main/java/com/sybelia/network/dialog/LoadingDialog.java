/*
 * Shows a loading dialog with a hint text; neither the back key nor a tap outside closes it, so
 * the caller must dismiss it. Its width is R.dimen.dp210, capped at the screen width minus
 * R.dimen.dp16. setLoadingText changes the hint.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.network.R;

public final class LoadingDialog extends BaseDialog {
    private Context context;
    private TextView hintView;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Resources resources = context.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int minWidth = screenWidth - resources.getDimensionPixelOffset(R.dimen.dp16);
        int defaultWidth = resources.getDimensionPixelOffset(R.dimen.dp210);
        if (defaultWidth > minWidth) {
            defaultWidth = minWidth;
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(defaultWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_loading, null), layoutParams);
        this.context = context;
        hintView = (TextView) this.findViewById(R.id.tv_loading_hint);
    }

    /**
     * Takes a string resource id. It works right after construction, because the hint view is
     * looked up in the constructor.
     */
    public final void setLoadingText(int resId) {
        hintView.setText(resId);
    }
}
