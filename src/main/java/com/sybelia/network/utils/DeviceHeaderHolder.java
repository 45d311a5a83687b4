/*
 * Binds the header of the devices screen. The header shows the SSID, the online device count, a
 * progress or result mode, the protection state, an unread record badge and a sliding VPN hint.
 * setSSID rereads the protection flag and the unread count. The buttons either open a
 * ProtectDialog or go to the activity's spy-protect page, and toggles made in the dialog come back
 * through setDeviceProtectView. showVpnHint starts a show animation whose listener, after a delay,
 * makes HintRestartRunnable play the hide animation. That runnable reads this holder's
 * package-private activity, view and animation fields.
 */
package com.sybelia.network.utils;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.DevicesNeoActivity;
import com.sybelia.network.dialog.ProtectDialog;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.manager.PushToolsBar;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

public final class DeviceHeaderHolder implements View.OnClickListener
{
    /**
     * Package-private so that HintRestartRunnable can check isFinishing before it animates.
     */
    final DevicesNeoActivity activity;

    public final View rootView;

    public final FontIconView protectIcon;

    public final TextView ssidView;

    public final TextView scanInfoView;

    public final TextView spyHintView;

    public final LinearLayout headerProgressLayout;

    public final ProgressBar deviceProgress;

    private ProtectDialog protectDialog;

    public final TextView vpnHintView;

    public final View protectLayout;

    public final TextView unreadCountView;

    public final Button openProtectButton;

    public final LinearLayout viewReportLayout;

    public final Button viewReportButton;

    public final Button closeProtectButton;

    /**
     * Starts at 0, so calling setOnlineCount(0) on a new holder leaves the count text unchanged.
     */
    public int onlineCount;

    public boolean deviceProtected = false;

    public DeviceHeaderHolder(DevicesNeoActivity activity , View rootView)
    {
        this.activity = activity;
        this.rootView = rootView;

        this.protectIcon = (FontIconView) this.rootView.findViewById(R.id.font_icon_protect);
        this.ssidView = (TextView) this.rootView.findViewById(R.id.tv_ssid);
        this.scanInfoView = (TextView) this.rootView.findViewById(R.id.tv_scan_info);
        this.spyHintView = (TextView) this.rootView.findViewById(R.id.tv_spy_hint);
        this.spyHintView.setText(Html.fromHtml(activity.getString(R.string.device_main_hint)));
        this.headerProgressLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_header_device_progress);
        this.deviceProgress = (ProgressBar) this.rootView.findViewById(R.id.device_progress);
        this.vpnHintView = (TextView) this.rootView.findViewById(R.id.tv_vpn_hint);
        this.protectLayout = this.rootView.findViewById(R.id.ll_protect);
        this.unreadCountView = (TextView) this.rootView.findViewById(R.id.tv_record_unread_count);
        this.openProtectButton = (Button) this.rootView.findViewById(R.id.btn_open_protect);
        this.viewReportLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_view_report);
        this.viewReportButton = (Button) this.rootView.findViewById(R.id.btn_view_report);
        this.closeProtectButton = (Button) this.rootView.findViewById(R.id.btn_close_protect);

        // Right-to-left layouts get mirrored backgrounds for the report and close buttons.
        if(LocaleUtils.isLayoutReverse(activity))
        {
            this.viewReportButton.setBackgroundResource(R.drawable.selector_spy_protect_open_btn_reverse);
            this.closeProtectButton.setBackgroundResource(R.drawable.selector_spy_protect_cancel_btn_reverse);
        }

        this.openProtectButton.setOnClickListener(this);
        this.viewReportButton.setOnClickListener(this);
        this.closeProtectButton.setOnClickListener(this);

        // The header starts in result mode, the same state that setHeaderResultMode sets.
        this.headerProgressLayout.setVisibility(View.GONE);
        this.deviceProgress.setVisibility(View.VISIBLE);
        this.scanInfoView.setVisibility(View.VISIBLE);
        this.protectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the raw SSID, quotes included, and is never null after setSSID.
     * updateRecordUnreadDisplay uses it as the database key.
     */
    private String ssid = "";

    final public void setSSID(String ssid)
    {
        this.ssid = ssid;

        if(this.ssid == null)
            this.ssid = "";

        // Quotes are stripped only for display. An SSID of "\"HomeNet\"" shows as HomeNet, but
        // getSSID still returns the quoted form.
        this.ssidView.setText(this.ssid.replaceAll("\"",""));
        this.setDeviceProtectView(AppUtils2.isDeviceProtectEnabled(activity));

        this.updateRecordUnreadDisplay();
    }

    final public String getSSID()
    {
        return ssid;
    }

    /**
     * Progress mode and result mode are exclusive: each shows either the progress layout or the
     * protect layout and hides the other.
     */
    final public void setHeaderProgressMode()
    {
        this.headerProgressLayout.setVisibility(View.VISIBLE);
        this.protectLayout.setVisibility(View.GONE);
    }

    final public void setHeaderResultMode()
    {
        this.headerProgressLayout.setVisibility(View.GONE);
        this.protectLayout.setVisibility(View.VISIBLE);
    }

    final public void setOnlineCount(int onlineCount)
    {
        // The HTML text is rebuilt only when the count changes. The format gets the count and a
        // highlight colour string from resources.
        if(this.onlineCount != onlineCount)
        {
            this.onlineCount = onlineCount;
            this.scanInfoView.setText(Html.fromHtml(activity.getString(R.string.device_result_count, onlineCount,activity.getString(R.string.color_device_header_highlight))));
        }
    }

    final public void setDeviceProtectView(boolean protect)
    {
        // The flag is stored before the badge update, because updateRecordUnreadDisplay reads
        // deviceProtected to decide whether to query.
        this.deviceProtected = protect;
        if(protect)
        {
            this.protectIcon.setText(R.string.icon_security);
            this.viewReportLayout.setVisibility(View.VISIBLE);
            this.openProtectButton.setVisibility(View.GONE);
        }
        else
        {
            this.protectIcon.setText(R.string.icon_syp_unprotected);
            this.viewReportLayout.setVisibility(View.GONE);
            this.openProtectButton.setVisibility(View.VISIBLE);
        }

        // update unread count view
        this.updateRecordUnreadDisplay();
    }

    @Override
    final public void onClick(View view)
    {
        // The open and close buttons share showProtectDialog with true and false, while the report
        // button leaves for the activity's protect page.
        switch (view.getId())
        {
            case R.id.btn_open_protect:
                showProtectDialog(true);
                // log flurry event
                FlurryAgent.logEvent("蹭网检测页面--开启保护");
                break;
            case R.id.btn_view_report:
                activity.toSpyProtect();
                // log flurry event
                FlurryAgent.logEvent("蹭网检测页面--前往日志页");
                break;
            case R.id.btn_close_protect:
                showProtectDialog(false);
                // log flurry event
                FlurryAgent.logEvent("蹭网检测页面--关闭保护");
                break;
        }
    }

    /**
     * Keeps the last queried count and is refreshed only while protection is on.
     */
    public int unreadCount = 0;

    final public void updateRecordUnreadDisplay()
    {
        if(this.deviceProtected)
        {
            // Queries the unread records for the raw SSID and passes 1 as the second argument.
            this.unreadCount = DeviceDatabase.getInstance(this.activity).getProtectRecordUnreadCount(this.ssid, 1);
            if(this.unreadCount > 0)
            {
                this.unreadCountView.setVisibility(View.VISIBLE);

                // The badge caps at two digits, so 150 shows "99+" and 42 shows "42".
                if(this.unreadCount > 99)
                    this.unreadCountView.setText("99+");
                else
                    this.unreadCountView.setText(String.valueOf(this.unreadCount));
            }
            else
                this.unreadCountView.setVisibility(View.GONE);
        }
        else
        {
            this.unreadCountView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog and its listener are created once and reused. If the dialog is already showing,
     * the call does nothing and the requested mode is ignored.
     */
    final public void showProtectDialog(boolean show)
    {
        if(protectDialog == null)
        {
            protectDialog = new ProtectDialog(activity);
            protectDialog.setDeviceProtectListener(new ProtectDialog.ProtectListener()
            {
                @Override
                final public void onProtectChanged(boolean isOn)
                {
                    // The header follows the dialog's result. Turning protection off also stores
                    // the current time through PushToolsBar.
                    setDeviceProtectView(isOn);
                    if(!isOn) // 关闭保护
                    {
                        // 记录下关闭保护的时间
                        PushToolsBar.setDeviceProtectLastPushTime(activity , System.currentTimeMillis());
                    }
                }
            });
        }

        if(!protectDialog.isShowing())
        {
            protectDialog.setData(show);
            protectDialog.show();
        }
    }

    final public void closeProtectDialog()
    {
        if(protectDialog != null && protectDialog.isShowing())
            protectDialog.dismiss();
    }

    /**
     * Package-private so that HintRestartRunnable can start hintHideAnimation.
     */
    Animation hintShowAnimation;

    Animation hintHideAnimation;

    final public void showVpnHint()
    {
        // Both animations are built on the first call only. The 20 dp offset becomes pixels here,
        // for example 60 px at density 3.
        if(hintShowAnimation == null)
        {
            int offsetY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());

            // The hide animation slides the hint up by the offset. It has no fillAfter, so its
            // transform is dropped once it ends.
            this.hintHideAnimation = new TranslateAnimation(0,0,0,-offsetY);
            this.hintHideAnimation.setDuration(700);

            this.hintShowAnimation = new TranslateAnimation(0,0,-offsetY,0);
            this.hintShowAnimation.setDuration(700);
            this.hintShowAnimation.setFillAfter(true);
            // Only the show animation has a listener, so each call gives one show, a 3 second wait
            // and one hide, with no further loop.
            this.hintShowAnimation.setAnimationListener(new HintAnimationListener(this));
        }

        // Clearing first cancels any hint animation still running, so the show restarts from its
        // beginning.
        this.vpnHintView.clearAnimation();
        this.vpnHintView.startAnimation(this.hintShowAnimation);
    }
}
