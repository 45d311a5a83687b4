/*
 * Inflates, on first use, the lock-screen view shown while protection is off, and fills it with
 * the last lock period's data usage and app count. Until enable() inflates the stub, isEnable() is
 * false, so refreshTime() and setData() do nothing. The open button starts the firewall app list
 * screen and finishes the hosting activity.
 */
package com.sybelia.network.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.ScreenLockManager;
import com.sybelia.network.view.ScreenDateView;
import com.flurry.android.FlurryAgent;

public final class ScreenLockOffController {
    /**
     * Null until enable() inflates the stub; isEnable() reports whether it is set.
     */
    private View rootView;

    private View appCountLayout;
    private TextView appCountText;
    private Button openButton;
    private ScreenDateView dateView;

    final ViewStub stub;
    final Activity activity;


    public ScreenLockOffController(Activity activity, ViewStub stub) {
        this.activity = activity;
        this.stub = stub;
    }

    public final boolean isEnable() {
        return rootView != null;
    }

    public final void enable() {
        if (rootView == null) {
            LogUtil.logError("ScreenLock", "ScreenLockOffController -enable");
            // A ViewStub can only be inflated once, so the null check keeps this to the first
            // call; later calls just make the view visible again.
            rootView = stub.inflate();
            appCountLayout = rootView.findViewById(R.id.ll_protect_off_appcount);
            appCountText = (TextView) rootView.findViewById(R.id.tv_protect_off_appcount);
            // The app count row stays hidden until setData() has figures to show.
            appCountLayout.setVisibility(View.GONE);
            openButton = (Button) rootView.findViewById(R.id.btn_protect_off_open);
            dateView = (ScreenDateView) rootView.findViewById(R.id.screen_date_view);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("锁屏页 -点击开启");
                    if (activity == null || activity.isFinishing()) return;
                    Intent intent = ActivityIntents.getFirewallAppListIntent(activity, true);
                    activity.startActivity(intent);
                    activity.finish();
                    // After finishing, the protect activity is also told that the lock was
                    // dismissed.
                    if (activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                    }
                }
            });
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public final void hide() {
        if (rootView != null) rootView.setVisibility(View.GONE);
    }

    public final void refreshTime(){
        if (isEnable()){
            dateView.updateTime();
        }
    }

    public final void setData() {
        if (!isEnable()) return;
        NetControlManager manager = NetControlManager.getInstance(activity.getApplicationContext());
        // The result is read by position: index 0 must hold the flow in bytes as a Long and index
        // 1 the app count as an Integer, or the casts below fail.
        Object[] data = ScreenLockManager.getLastLockDataFlow(manager, activity);
        long lastFlow = (long) data[0];
        int appCount = (int) data[1];

        String[] sizeValueAndSuffix = FileSizeUtils.formatFileSizeValueSuffix(activity, lastFlow,
                true);
        // When formatting yields null, this falls back to a locale-formatted 0.0 with the short
        // kilobyte suffix.
        if (sizeValueAndSuffix == null)
            sizeValueAndSuffix = new String[]{
                    String.format(LocaleUtils.getLocale(activity), "%.1f", 0f),
                    activity.getString(R.string.kilobyteShort)};
        // The suffix sits in a small tag, so Html.fromHtml draws it smaller than the number.
        String dataSize = sizeValueAndSuffix[0] + "<small>" + sizeValueAndSuffix[1] + "</small>";

        appCountLayout.setVisibility(View.VISIBLE);
        appCountText.setText(Html.fromHtml(activity.getString(
                R.string.screen_lock_off_data_flow_hint, appCount, dataSize)));
    }
}
