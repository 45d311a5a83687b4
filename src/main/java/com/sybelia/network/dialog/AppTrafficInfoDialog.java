/*
 * Shows one app's traffic details in a dialog and offers to stop or uninstall it. The constructor
 * sizes and inflates the layout, finds the views, fills them from the TrafficRankInfo through
 * initData and then registers itself as click listener. onClick opens the system app details,
 * starts the uninstall screen or just closes, and it dismisses the dialog after any action it
 * launched.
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

/**
 * 应用流量详情对话框
 */
public final class AppTrafficInfoDialog extends BaseDialog implements
		View.OnClickListener {
	private final PackageManager packageManager;
	private ImageView appIcon;
	private TextView appName;
	private TextView version;
	private TextView appSize;
	private TextView installTime;
	private TextView totalUsage;
	private TextView carrierUsage;
	private View stopAppLayout;
	private View uninstallAppLayout;
	private Button cancelButton;
	private TextView stopText;
	private FontIconView stopIcon;
	private TrafficRankInfo trafficRankInfo;
	private Context context;

	public AppTrafficInfoDialog(Context context, TrafficRankInfo info) {
		super(context, R.style.CustomProgressDialog);
		// Requested before setContentView, since the platform requires window features to be set
		// before content is added.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		int minusWidth = (int) (metric.widthPixels - TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric));
		int dialogWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 339, metric);
		// Width is the smaller of 339 dp and the screen width minus 16 dp; at density 2 on a 720
		// px screen that is min(678, 688) = 678 px, and on a 600 px screen it drops to 568 px.
		final int width = dialogWidth <= minusWidth ? dialogWidth : minusWidth;
		super.setContentView(
				LayoutInflater.from(context).inflate(
						R.layout.dialog_app_traffic_info, null),
				new android.view.ViewGroup.LayoutParams(width,
						ViewGroup.LayoutParams.MATCH_PARENT));
		this.context = context;
		this.trafficRankInfo = info;
		packageManager = this.context.getPackageManager();
		// Initialised before initData, which formats the install date with the current locale from
		// LocaleUtils.get().
		LocaleUtils.init(this.context);
		appIcon = (ImageView) findViewById(R.id.iv_app_icon);
		appName = (TextView) findViewById(R.id.tv_app_name);
		version = (TextView) findViewById(R.id.tv_version);
		appSize = (TextView) findViewById(R.id.tv_app_size);
		installTime = (TextView) findViewById(R.id.tv_app_install_time);
		totalUsage = (TextView) findViewById(R.id.tv_total_usage);
		carrierUsage = (TextView) findViewById(R.id.tv_carrier_usage);
		stopAppLayout = findViewById(R.id.ll_stop_app);
		uninstallAppLayout = findViewById(R.id.ll_uninstall_app);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		stopText = (TextView) findViewById(R.id.tv_stop);
		stopIcon = (FontIconView) findViewById(R.id.iv_stop);
		// Runs only after every view above is found, since it writes into them.
		initData();
		stopAppLayout.setOnClickListener(this);
		uninstallAppLayout.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * A null info leaves the views as inflated; otherwise sizes and traffic are formatted through
	 * FileSizeUtils, and the stop row's state depends on whether the app is running.
	 */
	public void initData() {
		if (trafficRankInfo != null) {
			AppIconLoader.setImage(trafficRankInfo.getPname(), packageManager,
					appIcon);
			appName.setText(trafficRankInfo.label);
			version.setText(trafficRankInfo.versionName);
			// 应用大小
			appSize.setText(FileSizeUtils.formatFileSize(context,
					trafficRankInfo.packageSize));
			installTime.setText(DateUtils.formatDate(
					trafficRankInfo.firstInstallTime, "yyyy/MM/dd",
					LocaleUtils.get().getCurrentLocale()));
			totalUsage.setText(FileSizeUtils.formatFileSize(context,
					trafficRankInfo.getTotalTraffic()));
			carrierUsage.setText(FileSizeUtils.formatFileSize(context,
					trafficRankInfo.getMobileTraffic()));
			// 是否可以关闭应用
			if (AppUtils.isAppRunning(context, trafficRankInfo.getPname())) {
				stopAppLayout.setEnabled(true);
				stopText.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_operation));
				stopText.setText(R.string.stop_app);
				stopIcon.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_operation));
			} else {
				// A stopped app gets a disabled row with the content colour and the stopped label,
				// so taps on it no longer reach onClick.
				stopAppLayout.setEnabled(false);
				stopText.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_content));
				stopText.setText(R.string.stopped_app);
				stopIcon.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_content));
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Cancel closes at once; the stop and uninstall rows close only after launching their
		// screen, and a null info or unknown view returns with the dialog still open.
		switch (v.getId()) {
		case R.id.btn_cancel:
			close();
			return;
		case R.id.ll_stop_app:
			if (trafficRankInfo != null)
				ApplicationEx.showInstalledAppDetails(context,
						trafficRankInfo.getPname(), 1);
			else
				return;
			break;
		case R.id.ll_uninstall_app:
			if (trafficRankInfo != null) {
				// ACTION_DELETE with a package: URI asks the system to show its uninstall
				// confirmation for that package.
				Uri packageURI = Uri.parse("package:" + trafficRankInfo.getPname());
	            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
	            context.startActivity(uninstallIntent); 
			} else
				return;
			
			break;
		default:
			return;
		}
		close();
	}

	private void close() {
		dismiss();
	}

}
