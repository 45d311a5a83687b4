/*
 * Keeps one ongoing status-bar notification, id 12003, that shows the current connection, upload
 * and download speed, a protection line and a device, hotspot or CPU figure. EventBus handlers and
 * a locale receiver update the shared networkState model. Each then calls one of three builders,
 * chosen by network type (0 disconnected, 1 Wi-Fi, 2 mobile), and pushes the result through
 * updateNotification. displayToolBar must run first, since it creates the builder and manager that
 * updateNotification needs. onCreate does this after registering, and onDestroy undoes each
 * registration.
 */
package com.sybelia.network.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.domain.NetworkStatus;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventNetworkProtectingChanged;
import com.sybelia.network.eventbus.message.EventNetworkStateChanged;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventRefreshToolsBar;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.EventToosBarIsShow;
import com.sybelia.network.eventbus.message.EventTotalCpuInfo;
import com.sybelia.network.eventbus.message.EventWifiApClientsChanged;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.FontIconView;

import java.util.Locale;

import de.greenrobot.event.EventBus;

public final class ToolsBarController {
	/**
	 * Obtained in displayToolBar and null until the first successful display, which
	 * cancelNotification checks for.
	 */
	protected NotificationManager notificationManager;
	/**
	 * Created anew by each displayToolBar. updateNotification does nothing while it is null, so
	 * events arriving before the first display change only networkState.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Holds the views most recently built by any of the three builders, each of which overwrites
	 * it before returning it.
	 */
	private RemoteViews remoteViews = null;
	private int layoutType = 0;// 0：默认 1:wif 2：移动网络
	/**
	 * A color resource id, not a color value. Each builder resets it to the gray-black color, and
	 * the CPU icon and the Wi-Fi check icon use it for their normal state.
	 */
	private int barColor;
	/**
	 * One model shared by all handlers: each event writes its part and every builder reads all of
	 * it, so a redraw for one event also shows the latest values left by the others.
	 */
	private NetworkStatus networkState;
	/**
	 * Set in onCreate; every other method reads it, so none may run before onCreate.
	 */
	Context context;

	/**
	 * Localized zero size with its unit, recomputed whenever the language changes; the "0" only
	 * holds before onCreate.
	 */
	private String zeroSpeedText = "0";

	/**
	 * On a system locale change, re-reads the saved "language" setting and replays it through the
	 * refresh handler, so the bar is rebuilt with the new strings and layout direction.
	 */
	private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				LogUtil.e("ToolsBar", "ACTION_LOCALE_CHANGED default locale: " + Locale.getDefault());
				String language = new SettingManager(ToolsBarController.this.context).getString("language", "auto");
				onEvent(new EventRefreshToolsBar(language));
			}
		}

	};

	/**
	 * Order matters here. registerSticky hands the latest sticky events to the handlers during
	 * registration, so context and networkState must already exist. Those handlers reach no
	 * notification yet because notificationBuilder is still null, but the state they store is
	 * drawn by the final displayToolBar, after updateLanguage has set the layout direction.
	 */
	public void onCreate(Context context) {
		this.context = context;
		networkState = new NetworkStatus();
		zeroSpeedText = buildZeroSpeedText();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}

		this.context.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		final SettingManager preferenceHelper = new SettingManager(this.context);
		final String language = preferenceHelper.getString("language", "auto");
		updateLanguage(language);
		displayToolBar();
	}

	/**
	 * Must follow onCreate, because it removes the receiver and the bus subscription made there.
	 */
	public void onDestroy() {
		cancelNotification();
		EventBus.getDefault().unregister(this);
		context.unregisterReceiver(localeReceiver);
	}

	/**
	 * Exceptions from the notification service are caught and printed, so hiding the bar never
	 * throws back into an event handler.
	 */
	public void cancelNotification() {
		try {
			if (null != notificationManager) {
				// Only the bar's own id, so the pushes of PushToolsBar stay.
				notificationManager.cancel(12003);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early when the "is_show_tools" setting (default true) is off. A network type outside
	 * 0 to 2 builds no views, so nothing is posted and the manager and builder stay as they were.
	 */
	public void displayToolBar() {
		SettingManager preferenceHelper = new SettingManager(context);
		boolean isShowToolBar = preferenceHelper.getBoolean("is_show_tools", true);
		if (!isShowToolBar) {
			return;
		}
		RemoteViews remoteViews = null;
		switch (networkState.getNetworkType()) {
		case 0:
			remoteViews = buildDisconnectedToolBar();
			break;
		case 1:
			remoteViews = buildWifiToolBar();
			break;
		case 2:
			remoteViews = buildMobileToolBar();
			break;
		}
		if (null != remoteViews) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setContent(remoteViews)
					.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setOngoing(true)
					.setSmallIcon(R.drawable.wifi_icon);
			// Ongoing and no-clear flags are added on top of the builder's own, so clearing
			// notifications leaves the bar in place.
			Notification notification = notificationBuilder.build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.icon = R.drawable.wifi_icon;
			notificationManager.notify(12003, notification);
		}

	}

	/**
	 * Builds the Wi-Fi bar from networkState and also writes back to it. It stores the protection
	 * flag from AppUtils2 and, when the sticky connection type is 4096 and a scan result exists,
	 * the online device count. For the check text, 3 devices gives the plural string with 3, one
	 * device the singular string and 0 the plain check label.
	 */
	private RemoteViews buildWifiToolBar() {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.toolbar_black_new);
		// layoutReverse comes from updateLanguage; RemoteViews can reach setLayoutDirection only
		// through setInt.
		remoteViews.setInt(R.id.ll_root, "setLayoutDirection", layoutReverse ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		remoteViews.setViewVisibility(R.id.ll_push_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ll_realspeed, View.VISIBLE);
		barColor = R.color.toolbar_gray_black_color;
		networkState.setProtectedSpeed(AppUtils2.isNetworkProtectEnabled(context));
		setIconView(remoteViews, R.id.iv_upload_content, R.string.network_speed_up_arrow, R.color.push_text_content_color_back);
		setIconView(remoteViews, R.id.iv_download_content, R.string.network_speed_down_arrow, R.color.push_text_content_color_back);

		// Request code 6 opens the speed screen from the whole bar and is shared by all three
		// builders; FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent on
		// every rebuild.
		Intent speedIntent = ActivityIntents.getNetworkSpeedIntent(context, true);
		remoteViews.setOnClickPendingIntent(R.id.ll_push_jump,
				PendingIntent.getActivity(context, 6, speedIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// This default label is replaced further down by the device-count text.
		remoteViews.setTextViewText(R.id.tv_tools_check, context.getResources().getString(R.string.tools_bar_wifi_check));

		Intent deviceListIntent = ActivityIntents.getDevicesIntent(context, 2);
		remoteViews.setOnClickPendingIntent(R.id.ll_wifi_check,
				PendingIntent.getActivity(context, 2, deviceListIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// 连接类型为wifi时，从最近一次的设备扫描结果中取设备数
		EventConnectionTypeChanged connectionTypeChanged = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
		if (null != connectionTypeChanged && connectionTypeChanged.type == 4096) {
			EventScanWifiDeviceUpdate eventScanWifiDeviceUpdate = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
			if (null != eventScanWifiDeviceUpdate) {
				networkState.setDevices(eventScanWifiDeviceUpdate.onlineDevices.size());
			}
		}

		this.remoteViews = remoteViews;
		layoutType = 1;

		setSpeedText(this.remoteViews);


		RemoteViews newRemoteViews = this.remoteViews;

		// wifiState 0 means connecting and 1 connected; anything else, such as the -1 set on
		// disconnect, shows the app name. A non-empty SSID is passed through
		// WifiHelper.convertValidString and formatted into the connected string, while an empty
		// SSID gives the generic connected text.
		int wifiState = networkState.getWifiState();
		if (wifiState == 0) {
			newRemoteViews.setTextViewText(R.id.tv_push_title,
					context.getResources().getString(R.string.tools_bar_connecting));
		}else if (wifiState == 1) {
			if(networkState.getSsid().equals("")){ 
			newRemoteViews.setTextViewText(R.id.tv_push_title,context.getResources().getString(R.string.tools_bar_connected));
			}else{
			String wifiConnectSuccess = context.getResources().getString(R.string.tools_bar_connected_name);
			String name = WifiHelper.convertValidString(networkState.getSsid());
			String wifiConnectName = String.format(wifiConnectSuccess, name);
			newRemoteViews.setTextViewText(R.id.tv_push_title,wifiConnectName);
			}
		}else {
			newRemoteViews.setTextViewText(R.id.tv_push_title,context.getResources().getString(R.string.app_name));			
		}

		// The check icon turns yellow while device protection is off and uses barColor otherwise.
		RemoteViews wifiCheckView = this.remoteViews;
		if (!AppUtils2.isDeviceProtectEnabled(context)) {
			setWifiCheckIcon(wifiCheckView, R.color.toolbar_yellow_color);
		} else {
			setWifiCheckIcon(wifiCheckView, barColor);
		}

		RemoteViews tmpWifiCheckViewCounter = this.remoteViews;
		// The badge shows the unread protection record count only while device protection is on.
		// Counts above 99 are capped, so 150 shows "99+", and a count of 0 hides the badge.
		boolean deviceProtectEnabled = AppUtils2.isDeviceProtectEnabled(context);
		int count = networkState.getDevicesProtectCount();
		if (deviceProtectEnabled && count > 0) {
			tmpWifiCheckViewCounter.setViewVisibility(R.id.tv_wifi_check_record_count, View.VISIBLE);
			String text = count > 99 ? "99+" : String.valueOf(count);
			tmpWifiCheckViewCounter.setTextViewText(R.id.tv_wifi_check_record_count, text);
		} else {
			tmpWifiCheckViewCounter.setViewVisibility(R.id.tv_wifi_check_record_count, View.GONE);
		}

		RemoteViews tmpRemoteViews = this.remoteViews;
		if (networkState.getDevices() > 0) {
			if (networkState.getDevices() > 1) {
				String device_daviesTotal = context.getResources().getString(R.string.tools_bar_device_data, networkState.getDevices());
				tmpRemoteViews.setTextViewText(R.id.tv_tools_check, device_daviesTotal);
			} else {
				tmpRemoteViews.setTextViewText(R.id.tv_tools_check,
						context.getResources().getString(R.string.tools_bar_device_data_one));
			}
		} else {
			tmpRemoteViews.setTextViewText(R.id.tv_tools_check, context.getResources().getString(R.string.tools_bar_wifi_check));
		}

		// The subtitle follows the flag just read from AppUtils2 at the top of this method, not a
		// value left by an earlier event.
		setProtectionText(this.remoteViews);
		return this.remoteViews;
	}

	/**
	 * Shares the speed and protection parts with the Wi-Fi bar. Its check area opens process info
	 * with request code 3 and shows CPU use instead of a device count.
	 */
	private RemoteViews buildMobileToolBar() {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.toolbar_black_new);
		remoteViews.setInt(R.id.ll_root, "setLayoutDirection", layoutReverse ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		remoteViews.setViewVisibility(R.id.ll_push_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ll_realspeed, View.VISIBLE);
		barColor = R.color.toolbar_gray_black_color;
		networkState.setProtectedSpeed(AppUtils2.isNetworkProtectEnabled(context));
		setIconView(remoteViews, R.id.iv_upload_content, R.string.network_speed_up_arrow, R.color.push_text_content_color_back);
		setIconView(remoteViews, R.id.iv_download_content, R.string.network_speed_down_arrow, R.color.push_text_content_color_back);

		Intent speedIntent = ActivityIntents.getNetworkSpeedIntent(context, true);
		remoteViews.setOnClickPendingIntent(R.id.ll_push_jump,
				PendingIntent.getActivity(context, 6, speedIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent processIntent = ActivityIntents.getProcessInfoIntent(context, true);
		remoteViews.setOnClickPendingIntent(R.id.ll_wifi_check,
				PendingIntent.getActivity(context, 3, processIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		this.remoteViews = remoteViews;
		layoutType = 2;

		RemoteViews tmpRemoteViews = this.remoteViews;
		// mobiStat 0 shows the app name, while 1, 2 and 3 map to 2G, 3G and 4G. With an ISP name
		// the title reads like "Name 4G"; without one it is "4G " followed by the localized
		// mobile-network label. Any other mobiStat leaves the title as the layout defines it.
		if (networkState.getMobiStat() == 0) {
			tmpRemoteViews.setTextViewText(R.id.tv_push_title, context.getResources().getString(R.string.app_name));
		} else {
			String netTypeString = "";
			int mobiType = networkState.getMobiStat();
			switch (mobiType) {
			case 1:
				netTypeString = "2G";
				break;
			case 2:
				netTypeString = "3G";
				break;
			case 3:
				netTypeString = "4G";
				break;
			}
			if (!netTypeString.equals("")) {
				String ispTypeString = "";
				if (networkState.getIspName().equals("")) {
					ispTypeString = context.getResources().getString(R.string.tools_bar_mobile_network);
					ispTypeString = netTypeString + " " + ispTypeString;
					tmpRemoteViews.setTextViewText(R.id.tv_push_title, ispTypeString);
				} else {
					ispTypeString = networkState.getIspName() + " " + netTypeString;
					tmpRemoteViews.setTextViewText(R.id.tv_push_title, ispTypeString);
				}
			}
		}

		setProtectionText(this.remoteViews);
		setSpeedText(this.remoteViews);
		// Runs last so that it sets the check icon and text and hides the badge.
		setCpuInfo(this.remoteViews);
		return this.remoteViews;
	}

	/**
	 * Hides the button and speed rows, fixes the title and subtitle, and links only the bar itself
	 * to the speed screen. It reads nothing from networkState.
	 */
	private RemoteViews buildDisconnectedToolBar() {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.toolbar_black_new);
		remoteViews.setInt(R.id.ll_root, "setLayoutDirection", layoutReverse ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		remoteViews.setViewVisibility(R.id.ll_push_button, View.GONE);
		remoteViews.setViewVisibility(R.id.ll_realspeed, View.GONE);
		barColor = R.color.toolbar_gray_black_color;
		Intent speedIntent = ActivityIntents.getNetworkSpeedIntent(context, true);
		remoteViews.setTextViewText(R.id.tv_push_title, context.getResources().getString(R.string.app_name));
		remoteViews.setTextViewText(R.id.tv_push_content, context.getResources().getString(R.string.tools_bar_title));
		remoteViews.setTextColor(R.id.tv_push_content, context.getResources().getColor(R.color.push_text_content_color_back));
		remoteViews.setOnClickPendingIntent(R.id.ll_push_jump,
				PendingIntent.getActivity(context, 6, speedIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		this.remoteViews = remoteViews;
		layoutType = 0;

		return this.remoteViews;
	}

	boolean layoutReverse = false;

	/**
	 * Saves and applies the language through LocaleUtils, then records whether the resulting
	 * locale lays out right to left. Every builder reads layoutReverse, so this must run before a
	 * rebuild.
	 */
	private void updateLanguage(String language) {
		LogUtil.e("ToolsBar", "updateDisplayLanguage to " + language);
		LocaleUtils.init(context);
		LocaleUtils localeUtils = LocaleUtils.get();
		localeUtils.saveLanguage(language);
		localeUtils.refreshLanguage();
		layoutReverse = LocaleUtils.isLayoutReverse(context);
		LogUtil.e("ToolsBar", "updateDisplayLanguage, isLayoutReverse: " + layoutReverse);
	}

	/**
	 * Only type 0 is handled: true shows and rebuilds the bar and false removes it, while other
	 * types are ignored. displayToolBar still checks the "is_show_tools" setting.
	 */
	public void onEvent(EventToosBarIsShow eventToosBarIsShow) {
		switch (eventToosBarIsShow.getType()) {
		case 0:
			if (eventToosBarIsShow.isState()) {
				displayToolBar();
			} else {
				cancelNotification();
			}
			break;

		}
	}

	/**
	 * zeroSpeedText is rebuilt after the language change because it comes from localized
	 * resources. displayToolBar then recreates the notification instead of only updating it.
	 */
	public void onEvent(EventRefreshToolsBar eventRefreshToolsBar) {
		String language = eventRefreshToolsBar.getLanguage();
		updateLanguage(language);
		zeroSpeedText = buildZeroSpeedText();
		displayToolBar();
	}

	/**
	 * Only three detailed states change anything. Other states, and an intent without a
	 * NetworkInfo extra, leave the bar untouched.
	 */
	public void onEvent(EventNetworkStateChanged event) {
		Intent intent = event.intent;
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		boolean needRefresh = false;
		if (null != info) {
			NetworkInfo.DetailedState state = info.getDetailedState();
			switch (state) {
			case DISCONNECTED:// 无网络连接
				// A disconnect resets the Wi-Fi fields only while the bar shows Wi-Fi, so a
				// disconnect broadcast received while on mobile data does not blank the mobile
				// bar.
				if (networkState.getNetworkType() == 1) {
					needRefresh = true;
					networkState.setWifiState(-1);
					networkState.setDevices(0);
					networkState.setDevicesProtectCount(0);
					networkState.setNetworkType(0);
				} else {
					needRefresh = false;
				}
				break;
			case OBTAINING_IPADDR:// 正在获取IP地址
				needRefresh = true;
				networkState.setWifiState(0);
				networkState.setNetworkType(1);
				break;
			case CONNECTED:// wifi连接成功
				needRefresh = true;
				networkState.setWifiState(1);
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (null != wifiManager) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (null != wifiInfo) {
						String name = wifiInfo.getSSID();
						// WifiInfo reports "<unknown ssid>" when the name is unavailable. It is
						// stored as empty so the title falls back to the generic connected text.
						if (name.equals("<unknown ssid>")) {
							name = "";
						}
						networkState.setSsid(name);
					}
				}
				// Joining Wi-Fi clears the mobile fields.
				networkState.setMobiStat(0);
				networkState.setIspName("");
				networkState.setNetworkType(1);
				// The unread count is looked up for the SSID stored just above, so the SSID must
				// be set first.
				int recordCount = DeviceDatabase.getInstance(context).getProtectRecordUnreadCount(networkState.getSsid(), 1);
				networkState.setDevicesProtectCount(recordCount);

				EventScanWifiDeviceUpdate eventScanWifiDeviceUpdate = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
				if (null != eventScanWifiDeviceUpdate) {
					networkState.setDevices(eventScanWifiDeviceUpdate.onlineDevices.size());
				} else {
					networkState.setDevices(0);
				}
				break;
			}
			// Redraws through updateNotification, which needs the builder from displayToolBar.
			if (needRefresh) {
				RemoteViews tmpRemoteView;
				if (networkState.getNetworkType() == 1) {
					tmpRemoteView = buildWifiToolBar();
				} else {
					tmpRemoteView = buildDisconnectedToolBar();
				}
				updateNotification(tmpRemoteView);
			}
		}
	}

	/**
	 * Maps connection codes onto the model. 268435457 and 268435458 reset everything to type 0,
	 * and 4096 only marks the type as Wi-Fi without redrawing. 8193, 8194 and 8196 set mobiStat to
	 * 1, 2 and 3 and take typeName as the ISP name. Only the no-connection and mobile cases
	 * redraw.
	 */
	public void onEvent(EventConnectionTypeChanged eventConnectionTypeChanged) {
		boolean isMobile = false;
		boolean isNone = false;
		int mobileStat = 0;

		switch (eventConnectionTypeChanged.type) {
		case 268435457:
		case 268435458:
			isNone = true;
			mobileStat = 0;
			networkState.setMobiStat(0);
			networkState.setIspName("");
			networkState.setSsid("");
			networkState.setDevices(0);
			networkState.setDevicesProtectCount(0);
			networkState.setWifiState(-1);
			networkState.setNetworkType(0);
			break;
		case 4096:
			networkState.setNetworkType(1);
			break;
		case 8193:
			isMobile = true;
			mobileStat = 1;
			networkState.setMobiStat(mobileStat);
			networkState.setIspName(eventConnectionTypeChanged.typeName);
			networkState.setWifiState(-1);
			networkState.setNetworkType(2);
			break;
		case 8194:
			isMobile = true;
			mobileStat = 2;
			networkState.setMobiStat(mobileStat);
			networkState.setIspName(eventConnectionTypeChanged.typeName);
			networkState.setWifiState(-1);
			networkState.setNetworkType(2);
			break;
		case 8196:
			isMobile = true;
			mobileStat = 3;
			networkState.setMobiStat(mobileStat);
			networkState.setIspName(eventConnectionTypeChanged.typeName);
			networkState.setWifiState(-1);
			networkState.setNetworkType(2);
			break;
		}
		if (isNone || isMobile) {
			RemoteViews remoteViews;
			if (isMobile) {
				remoteViews = buildMobileToolBar();
			} else {
				remoteViews = buildDisconnectedToolBar();
			}
			updateNotification(remoteViews);
		}

	}

	/**
	 * Throttles redraws with a timestamp stored in the "remote_service_config" preferences. An
	 * event with negative mode always redraws and stamps the time, while any other event redraws
	 * only within 800 ms of the last stamp. With a stamp at 10,000 ms, an event at 10,500 redraws
	 * (500 < 800) and one at 11,000 is dropped. Either way the Wi-Fi bar is drawn.
	 */
	public void onEvent(EventScanWifiDeviceUpdate eventScanWifiDeviceUpdate) {
		SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
		long update_time = sp.getLong("device_update_time", 0);
		long current_time = System.currentTimeMillis();
		if (eventScanWifiDeviceUpdate.mode < 0 || current_time - update_time < 800) {

			int size = eventScanWifiDeviceUpdate.onlineDevices.size();

			networkState.setDevices(size);

			RemoteViews remoteViews = buildWifiToolBar();

			updateNotification(remoteViews);
			if (eventScanWifiDeviceUpdate.mode < 0) {
				sp.edit().putLong("device_update_time", current_time).commit();
			}
		}
	}

	/**
	 * Applies only to a scan of the SSID now stored. Its total unread count replaces the one
	 * loaded from the database on connect.
	 */
	public void onEvent(EventScanWifiDeviceUpdateNew eventScanWifiDeviceUpdate) {
		if (eventScanWifiDeviceUpdate != null && eventScanWifiDeviceUpdate.ssid != null &&  eventScanWifiDeviceUpdate.ssid.equals(networkState.getSsid())) {
			int recordCount = eventScanWifiDeviceUpdate.getAllUnreadProtectCount();
			networkState.setDevicesProtectCount(recordCount);
			RemoteViews remoteViews = buildWifiToolBar();
			updateNotification(remoteViews);
		}
	}

	/**
	 * Acts only while the sticky connection type is one of the mobile codes 8193, 8194 or 8196.
	 */
	public void onEvent(EventWifiApClientsChanged eventWifiApClientsChanged) {
		EventConnectionTypeChanged connectionTypeChanged = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
		if(null != connectionTypeChanged && (connectionTypeChanged.type == 8193 || connectionTypeChanged.type == 8194 || connectionTypeChanged.type == 8196)){
			RemoteViews remoteViews = buildMobileToolBar();

			int count = eventWifiApClientsChanged.clientCount;
			// When the hotspot is not enabled the freshly built mobile bar is still pushed, so
			// its CPU text replaces any earlier client count.
			if (networkState.getWifiApState() == WifiApManager.WIFI_AP_STATE_ENABLED) {// 打开
				// Replaces the CPU icon and text set by buildMobileToolBar with a hotspot glyph
				// and the formatted client count, and hides the badge.
				setIconView(remoteViews, R.id.iv_wifi_check, R.string.icon_protable_hotspot, R.color.toolbar_green_color);
				remoteViews.setTextViewText(R.id.tv_tools_check,
						AppUtils.formatNumber(context, count) + context.getResources().getString(R.string.tools_bar_connection));
				remoteViews.setViewVisibility(R.id.tv_wifi_check_record_count, View.GONE);
			}

			updateNotification(remoteViews);
		}

	}

	/**
	 * Delivered on the main thread. The CPU percentage is kept in the mobileTraffic field, which
	 * setCpuInfo reads, and is stored even when not on mobile so that the next mobile build shows
	 * it.
	 */
	public void onEventMainThread(EventTotalCpuInfo eventTotalCpuInfo) {
		networkState.setMobileTraffic(eventTotalCpuInfo.cpuUsage);
		EventConnectionTypeChanged connectionTypeChanged = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
		if (null != connectionTypeChanged && (connectionTypeChanged.type == 8193 || connectionTypeChanged.type == 8194
				|| connectionTypeChanged.type == 8196)) {
			RemoteViews remoteViews = buildMobileToolBar();
			setCpuInfo(remoteViews);
			updateNotification(remoteViews);
		}

	}

	/**
	 * Redraws only when either speed differs from the stored one, so repeated identical samples
	 * are skipped. While disconnected the speeds are stored but nothing is drawn.
	 */
	public void onEventMainThread(EventRefreshSpeed eventRefreshSpeed) {
		long oldUploadSpeed = networkState.getUploadSpeed();
		long oldDownloadSpeed = networkState.getDownloadSpeed();
		networkState.setUploadSpeed(eventRefreshSpeed.uploadSpeed);
		networkState.setDownloadSpeed(eventRefreshSpeed.downloadSpeed);
		boolean isSpeedChanged = (oldUploadSpeed != networkState.getUploadSpeed()) || (oldDownloadSpeed != networkState.getDownloadSpeed());
		if (!isSpeedChanged) {
			return;
		}
		if (networkState.getNetworkType() == 1) {
			RemoteViews remoteViews = buildWifiToolBar();
			updateNotification(remoteViews);
		} else if (networkState.getNetworkType() == 2) {
			RemoteViews remoteViews = buildMobileToolBar();
			updateNotification(remoteViews);
		}
	}

	/**
	 * Returns when the flag is unchanged. The rebuild then sets the flag again from
	 * AppUtils2.isNetworkProtectEnabled, so the drawn text follows that setting if it differs from
	 * the event value.
	 */
	public void onEventMainThread(EventNetworkProtectingChanged eventNetworkProtectingChanged) {
		boolean oldProtectingState = networkState.isProtectedSpeed();
		networkState.setProtectedSpeed(eventNetworkProtectingChanged.protecting);
		if (networkState.isProtectedSpeed() == oldProtectingState) {
			return;
		}
		if (networkState.getNetworkType() == 1) {
			RemoteViews remoteViews = buildWifiToolBar();
			updateNotification(remoteViews);
		} else if (networkState.getNetworkType() == 2) {
			RemoteViews remoteViews = buildMobileToolBar();
			updateNotification(remoteViews);
		}
	}

	/**
	 * Rasterises the glyph named by the string resource fontId from the "icomoon" font, at the
	 * toolbar icon size and in color resource colorId, so RemoteViews can show it as a bitmap.
	 */
	private void setIconView(RemoteViews remoteViews, int resId, int fontId, int colorId) {
		int size = (int) context.getResources().getDimension(R.dimen.toolbar_icon_size);
		Bitmap bitmap = FontIconView.toBitmap(context, "icomoon", context.getString(fontId), size,
				context.getResources().getColor(colorId));
		remoteViews.setImageViewBitmap(resId, bitmap);
	}

	/**
	 * Works like setIconView but uses the "squatters" font and a fixed glyph, always drawing into
	 * iv_wifi_check; here resId is a color resource.
	 */
	private void setWifiCheckIcon(RemoteViews remoteViews, int resId) {
		int size = (int) context.getResources().getDimension(R.dimen.toolbar_icon_size);
		Bitmap bitmap = FontIconView.toBitmap(context, "squatters",
				context.getString(R.string.icon_squatters_other), size, context.getResources().getColor(resId));
		remoteViews.setImageViewBitmap(R.id.iv_wifi_check, bitmap);
	}

	/**
	 * Pushes new content through the builder made by displayToolBar, so it does nothing before the
	 * first display or while the user has hidden the bar. Notifying the same id 12003 replaces the
	 * shown bar in place.
	 */
	private void updateNotification(RemoteViews remoteViews) {
		SettingManager preferenceHelper = new SettingManager(context);
		boolean isShowToolBar = preferenceHelper.getBoolean("is_show_tools", true);
		if (isShowToolBar && null != notificationBuilder) {
			notificationBuilder.setContent(remoteViews);
			Notification notification = notificationBuilder.build();
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(12003, notification);
		}
	}

	/**
	 * Thresholds are in percent: up to 60 gives plain text with the icon in barColor, above 60 up
	 * to 90 gives yellow, and above 90 red. For example, 75 becomes "<Font
	 * color=#F5A623>CPU:75%</Font>", where %% yields the literal percent sign, and Html.fromHtml
	 * turns that into colored text.
	 */
	private void setCpuInfo(RemoteViews remoteViews) {
		long cpu = networkState.getMobileTraffic();
		remoteViews.setViewVisibility(R.id.tv_wifi_check_record_count, View.GONE);
		if (cpu <= 60) {
			setIconView(remoteViews, R.id.iv_wifi_check, R.string.icon_tootle_bar_cpu, barColor);
			String textColor = "CPU:" + cpu + "%";
			remoteViews.setTextViewText(R.id.tv_tools_check, textColor);
		} else if (cpu <= 90) {
			setIconView(remoteViews, R.id.iv_wifi_check, R.string.icon_tootle_bar_cpu, R.color.process_info_yellow);
			String textColor = String.format("<Font color=#F5A623>CPU:%d%%</Font>", cpu);
			remoteViews.setTextViewText(R.id.tv_tools_check, Html.fromHtml(textColor));
		} else {
			setIconView(remoteViews, R.id.iv_wifi_check, R.string.icon_tootle_bar_cpu, R.color.process_info_red);
			String textColor = String.format("<Font color=#F55223>CPU:%d%%</Font>", cpu);
			remoteViews.setTextViewText(R.id.tv_tools_check, Html.fromHtml(textColor));
		}
	}

	/**
	 * A speed of zero or less shows the cached zeroSpeedText. A positive speed is formatted by
	 * FileSizeUtils, and both forms get "/s" appended.
	 */
	private void setSpeedText(RemoteViews remoteViews) {
		if (networkState.getUploadSpeed() > 0) {
			remoteViews.setTextViewText(R.id.tv_upload_content,
					FileSizeUtils.formatFileSize(context, networkState.getUploadSpeed()) + "/s");
		} else {
			remoteViews.setTextViewText(R.id.tv_upload_content, zeroSpeedText + "/s");
		}

		if (networkState.getDownloadSpeed() > 0) {
			remoteViews.setTextViewText(R.id.tv_download_content,
					FileSizeUtils.formatFileSize(context, networkState.getDownloadSpeed()) + "/s");
		} else {
			remoteViews.setTextViewText(R.id.tv_download_content, zeroSpeedText + "/s");
		}
	}

	/**
	 * Shows green "protecting" text when the flag is set and yellow "not protected" text
	 * otherwise.
	 */
	private void setProtectionText(RemoteViews remoteViews) {
		if (networkState.isProtectedSpeed()) {
			remoteViews.setTextViewText(R.id.tv_push_content, context.getResources().getString(R.string.tools_bar_protecting));
			remoteViews.setTextColor(R.id.tv_push_content, context.getResources().getColor(R.color.toolbar_green_color));
		} else {
			remoteViews.setTextViewText(R.id.tv_push_content, context.getResources().getString(R.string.tools_bar_notprotected));
			remoteViews.setTextColor(R.id.tv_push_content, context.getResources().getColor(R.color.toolbar_yellow_color));
		}
	}

	/**
	 * Formats a localized 0 with the short byte unit through the fileSizeSuffix pattern, to match
	 * formatted speeds. It reads context, so it is valid only after onCreate.
	 */
	private String buildZeroSpeedText() {
		return context.getResources().getString(R.string.fileSizeSuffix, AppUtils.formatNumber(context, 0.0F),
				context.getString(R.string.byteShort));
	}
}
