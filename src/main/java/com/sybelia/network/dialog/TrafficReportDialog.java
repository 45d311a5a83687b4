/*
 * Shows an info card for one app in a data-usage ranking: icon, name, version, package size,
 * install date and recent traffic, plus stop, uninstall and cancel actions. The constructor sizes
 * the content, looks up the views and calls initData. initData fills the views from the
 * TrafficRankInfo and enables the stop action only when AppUtils reports the app as running.
 * onClick opens the system details page or the uninstall prompt for the package, then closes the
 * dialog.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.FontIconView;

public final class TrafficReportDialog extends BaseDialog implements View.OnClickListener {
    private TrafficRankInfo trafficInfo;
    private Context context;
    private final PackageManager packageManager;
    private ImageView iconView;
    private TextView nameView;
    private TextView versionView;
    private TextView sizeView;
    private TextView installTimeView;
    private TextView carrierUsageView;
    private View stopLayout;
    private View uninstallLayout;
    private Button cancelButton;
    private TextView stopTextView;
    private FontIconView stopIcon;
    private boolean showOperations;

    public TrafficReportDialog(Context context, boolean showOperations, TrafficRankInfo trafficInfo) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is the screen width less 16dp, capped at 339dp. On a 720px screen at density 2
        // that is 688 against 678, so 678px.
        int width = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8 * 2, dm));
        int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 339, dm);
        width = newWidth <= width ? newWidth : width;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_traffic_report, null),
                params);

        this.context = context;
        this.trafficInfo = trafficInfo;
        packageManager = this.context.getPackageManager();
        this.showOperations = showOperations;
        // LocaleUtils is initialised before initData, which formats the install date with its
        // current locale.
        LocaleUtils.init(this.context);

        iconView = (ImageView) findViewById(R.id.iv_app_icon);
        nameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_version);
        sizeView = (TextView) findViewById(R.id.tv_app_size);
        installTimeView = (TextView) findViewById(R.id.tv_app_install_time);
        carrierUsageView = (TextView) findViewById(R.id.tv_carrier_usage);
        stopLayout = findViewById(R.id.ll_stop_app);
        uninstallLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        stopTextView = (TextView) findViewById(R.id.tv_stop);
        stopIcon = (FontIconView) findViewById(R.id.iv_stop);
        // initData needs every view field above to be set, so it runs after the lookups and before
        // the click listeners are attached.
        initData();

        stopLayout.setOnClickListener(this);
        uninstallLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void initData() {
        // A null trafficInfo leaves the layout's default contents in place and makes stop and
        // uninstall clicks return without closing.
        if (trafficInfo != null) {
            AppIconLoader.setImage(trafficInfo.getPname(), packageManager, iconView);
            nameView.setText(trafficInfo.label);
            versionView.setText(trafficInfo.versionName);
            // Package size and recent traffic are formatted from values the TrafficRankInfo
            // already holds. Nothing is measured here.
            sizeView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.packageSize));
            installTimeView.setText(DateUtils.formatDate(trafficInfo.firstInstallTime, "yyyy/MM/dd",
                    LocaleUtils.get().getCurrentLocale()));
            carrierUsageView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.recentTraffic));
            
            // The running check is made only when initData runs. A disabled stop row receives no
            // clicks, and its label and icon switch to the content color with the stopped text.
            if (AppUtils.isAppRunning(context, trafficInfo.getPname())) {
                stopLayout.setEnabled(true);
                stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
                stopTextView.setText(R.string.stop_app);
                stopIcon.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
            } else {
                stopLayout.setEnabled(false);
                stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
                stopTextView.setText(R.string.stopped_app);
                stopIcon.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stop and uninstall act and then close, cancel just closes, and any other id returns with
        // the dialog open.
        switch (v.getId()) {
            case R.id.ll_stop_app:
                if (trafficInfo != null) {
                    ApplicationEx.showInstalledAppDetails(context, trafficInfo.getPname(), 1);
                } else {
                    return;
                }
                break;
            case R.id.ll_uninstall_app:
                if (trafficInfo != null) {
                    // The package: URI with ACTION_DELETE asks the system to prompt to uninstall
                    // this package. The dialog closes without waiting for the outcome.
                    Uri packageURI = Uri.parse("package:" + trafficInfo.getPname());
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    context.startActivity(uninstallIntent);
                } else {
                    return;
                }
                break;
            case R.id.btn_cancel:
                break;
            default:
                return;
        }
        dismiss();
    }
}
