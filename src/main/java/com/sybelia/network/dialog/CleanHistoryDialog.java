/*
 * Shows an app's details in a dialog with actions to stop it, uninstall it or toggle it on the
 * ignore list. The constructor sizes the window, finds the views and fills them through initData.
 * The ignore action writes to the white-list table through WhiteListDao, updates the AppTraffic
 * flag and the caller's map in place, notifies the listener and then closes. Stop and uninstall
 * launch a system screen and close, while cancel only closes.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.beans.AppTraffic;
import com.sybelia.network.database.PackageInfo2;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.FontIconView;

import java.util.Map;

/**
 * 应用详情对话框，可加入或移出忽略列表
 */
public final class CleanHistoryDialog extends BaseDialog implements
		View.OnClickListener {
	private final PackageManager packageManager;
	private ImageView appIcon;
	private TextView appName;
	private TextView version;
	private TextView appSize;
	private TextView installTime;
	private View stopAppLayout;
	private View uninstallAppLayout;
	private Button cancelButton;
	private TextView stopText;
	private FontIconView stopIcon;
	private AppTraffic appInfo;
	private Context context;
	private TextView wifiState;
	private LinearLayout ignoreLayout;
	private TextView ignoreText;
	/**
	 * Caller-owned map from package name to package name; the ignore toggle changes it in place,
	 * and it may be null.
	 */
	private Map<String,String> ignoreMap;
	private OnIgnoreButtonClickListener ignoreListener;
	private TextView ignoreIcon;

	/**
	 * Window width is the smaller of 339 dp and the screen width minus 16 dp, so narrow screens
	 * keep an 8 dp margin on each side.
	 */
	public CleanHistoryDialog(Context context, AppTraffic appInfo, Map<String,String> ignoreMap) {
		super(context,R.style.CustomProgressDialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		int minusWidth = (int) (metric.widthPixels - TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric));
		int dialogWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 339, metric);
		final int width = dialogWidth <= minusWidth ? dialogWidth : minusWidth;
		super.setContentView(LayoutInflater.from(context).inflate(
				R.layout.dialog_clean_history, null),
				new android.view.ViewGroup.LayoutParams(width,
						ViewGroup.LayoutParams.MATCH_PARENT));
		this.context = context;
		this.appInfo = appInfo;
		packageManager = this.context.getPackageManager();
		// Must run before initData, which reads the current locale from LocaleUtils.get().
		LocaleUtils.init(this.context);
		this.ignoreMap = ignoreMap;
		ignoreIcon = (TextView) findViewById(R.id.add_to_ignore_list_icon);
		ignoreText = (TextView) findViewById(R.id.add_to_ignore_list_text);
		appIcon = (ImageView) findViewById(R.id.iv_app_icon);
		appName = (TextView) findViewById(R.id.tv_app_name);
		version = (TextView) findViewById(R.id.tv_version);
		appSize = (TextView) findViewById(R.id.tv_app_size);
		installTime = (TextView) findViewById(R.id.tv_app_install_time);
		stopAppLayout = findViewById(R.id.ll_stop_app);
		uninstallAppLayout = findViewById(R.id.ll_uninstall_app);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		stopText = (TextView) findViewById(R.id.tv_stop);
		stopIcon = (FontIconView) findViewById(R.id.iv_stop);
		wifiState = (TextView) findViewById(R.id.wifi_state);
		ignoreLayout = (LinearLayout) findViewById(R.id.add_to_ignore_list_layout);
		initData(appInfo);
		stopAppLayout.setOnClickListener(this);
		uninstallAppLayout.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		ignoreLayout.setOnClickListener(this);
	}

	/**
	 * Public so the dialog can be rebound to another app; it replaces the stored AppTraffic that
	 * onClick acts on, and a null value leaves the views untouched.
	 */
	public void initData(AppTraffic appInfo) {
		this.appInfo = appInfo;
		if (appInfo != null) {
			AppIconLoader.setImage(appInfo.getpName(), packageManager, appIcon);
			appName.setText(appInfo.getName());
			version.setText(appInfo.getVresion());
			// 应用大小
			appSize.setText(FileSizeUtils.formatFileSize(context,
					appInfo.getSize()));
			installTime.setText(DateUtils.formatDate(appInfo.getDate(),
					"yyyy/MM/dd", LocaleUtils.get().getCurrentLocale()));
			// 是否可以关闭应用
			if (AppUtils.isAppRunning(context, appInfo.getpName())) {
				stopAppLayout.setEnabled(true);
				stopText.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_operation));
				stopText.setText(R.string.stop_app);
				stopIcon.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_operation));
			} else {
				// A stopped app's row is disabled and shown in the content colour, so it no longer
				// delivers clicks.
				stopAppLayout.setEnabled(false);
				stopText.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_content));
				stopText.setText(R.string.stopped_app);
				stopIcon.setTextColor(context.getResources().getColor(
						R.color.data_usage_app_info_content));
			}
			// 是否已经被加入忽略列表
			if(appInfo.isIgnore()==true){
				ignoreText.setText(R.string.remove_from_ignore_list);
				ignoreIcon.setText(R.string.icon_error);
			}else{
				ignoreText.setText(R.string.add_to_ignore_list);
				ignoreIcon.setText(R.string.icon_plus);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Cancel closes at once; stop, uninstall and ignore close after acting, while a null app
		// on stop or uninstall, or an unknown view, returns with the dialog open.
		switch (v.getId()) {
		case R.id.btn_cancel:
			close();
			return;
		case R.id.ll_stop_app:
			if (appInfo != null){
				ApplicationEx.showInstalledAppDetails(context,
						appInfo.getpName(), 1);
			}else
				return;
			break;
		case R.id.ll_uninstall_app:
			if (appInfo != null) {
				Uri packageURI = Uri.parse("package:" + appInfo.getpName());
	            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
	            context.startActivity(uninstallIntent); 
			} else
				return;
			break;
		case R.id.add_to_ignore_list_layout:
			if (appInfo != null) {
				WhiteListDao dao = new WhiteListDao();
				// Removal deletes the table entry matched by package name, then clears the flag
				// and the map key, so all three agree afterwards.
				if (appInfo.isIgnore() == true) {
					PackageInfo2 pk = new PackageInfo2();
					pk.setPackagsname(appInfo.getpName());
					dao.deleteItem(pk);
					appInfo.setIgnore(false);
					if (ignoreMap != null)
						ignoreMap.remove(appInfo.getpName());
				} else {
					// Adding stores an entry stamped with the current time, type 204 and an empty
					// description, keyed by package name, then sets the flag and maps the package
					// name to itself.
					WhiteListItem white = new WhiteListItem();
					white.setDescription("");
					white.setTimestamp(System.currentTimeMillis());
					white.setType(204);
					PackageInfo2 pk = new PackageInfo2();
					pk.setPackagsname(appInfo.getpName());
					white.setPackageinfo(pk);
					dao.saveItem(white);
					appInfo.setIgnore(true);
					if (ignoreMap != null)
						ignoreMap.put(appInfo.getpName(), appInfo.getpName());
				}
			}
			// The listener fires after the table and map are updated, so a caller reading them
			// sees the new state; it also fires when appInfo is null.
			if (ignoreListener != null)
				ignoreListener.onClickIgnoreButton();
			break;
		default:
			return;
		}
		close();
	}

	private void close() {
		dismiss();
	}

	/**
	 * Callback for ignore toggles, registered through setListener; without one, the toggle still
	 * saves and closes.
	 */
	public interface OnIgnoreButtonClickListener {
		/**
		 * 点击加入忽略名单后回调
		 */
		abstract void onClickIgnoreButton();
	}

	public void setListener(OnIgnoreButtonClickListener ignoreListener) {
		this.ignoreListener = ignoreListener;
	}

}
