/*
 * Shows the paged list of protection records for one Wi-Fi network, identified by the "ssid" extra
 * or, when that is empty, by the current connection. onCreate first hands pending new-device
 * entries to the database, then loads a first page of 10, clears the unread state and posts an
 * update event before setting up a native ad. onLoadMore pages further, using the record day of
 * the last loaded item as the cursor, and is debounced for 300 ms through the loading flag.
 * onStart and onStop add up the visible time, which onDestroy logs to Flurry.
 */
package com.sybelia.network.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.SpyProtectRecordAdapter;
import com.sybelia.network.beans.DeviceInfo;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.SpyProtectListView;
import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpyProtectActivity extends BaseActivity implements SpyProtectListView.LoadMoreListener{

	private SpyProtectRecordAdapter adapter;

	private SpyProtectListView recordListView;
	private String ssid;
	private TextView ssidView;
	/**
	 * The paging cursor; it stays null until a page returns at least one item.
	 */
	private String lastRecordDay = null;
	View protectLayout;
	/**
	 * Once a page comes back empty this stays true, and onLoadMore stops querying; only onCreate
	 * resets it.
	 */
	boolean reachedEnd = false;
	private Handler handler = new Handler();
	private NativeAdLoader adManager;
	long totalStayTime = 0;
	long startTime = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_spy_protect_record);
		StatusBarUtils.translucentStatusBar(this);

		ssid = getIntent().getStringExtra("ssid");
		if (TextUtils.isEmpty(ssid)) {
			WifiManager wifyMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifyMgr.getConnectionInfo();
			ssid = DevicesNeoActivity.getDevicesSSID(wifiInfo);
			if (TextUtils.isEmpty(ssid)) {
				// Without an SSID there is nothing to query, so the activity finishes before any
				// view, list or ad is set up.
				finish();
				return;
			}
		}
		LogUtil.d("DeviceProtect", "onCreate ssid : " + ssid);

		protectLayout = findViewById(R.id.ll_protect_open);
		ssidView = (TextView) findViewById(R.id.tv_ssid);
		recordListView = (SpyProtectListView) findViewById(R.id.lv_record);
		adapter = new SpyProtectRecordAdapter(this);
		recordListView.setAdapter(adapter);
		recordListView.setLoadListener(this);
		View emptyView = findViewById(R.id.ll_empty_view);
		recordListView.setEmptyView(emptyView);

		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				onBackPressed();
			}
		});

		findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Persists the enabled state and hides the prompt banner at once, without
				// reloading the list.
				AppUtils2.setDeviceProtectStatus(SpyProtectActivity.this, true);
				protectLayout.setVisibility(View.GONE);
			}
		});

		String ssid = this.ssid;
		DeviceDatabase database = DeviceDatabase.getInstance(SpyProtectActivity.this);
		// The map from popNewDevices goes to saveScanNewDevices before the first query, so those
		// entries are already stored when the list loads.
		Map<String, com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo> map = database.popNewDevices(ssid);
        database.saveScanNewDevices(this, map, ssid, DevicesNeoActivity.isWifiScanInited(this, ssid));

		// Android reports SSIDs wrapped in double quotes, so these are stripped for display only;
		// the quoted form is kept for queries.
		ssidView.setText(this.ssid.replaceAll("\"", ""));
		// The first page starts from the day formatted for now plus 86,400,000 ms (24 hours),
		// which is the same cursor form onLoadMore later takes from the last item.
		String dayString = DeviceInfo.dayFormatter.format(new Date(System.currentTimeMillis() + 86400000));
		List<DeviceInfo> items = DeviceDatabase.getInstance(this).queryProtectRecordList(dayString, 10, this.ssid);
		adapter.setData(items);
		adapter.notifyDataSetChanged();
		if (items != null && items.size() > 0) {
			lastRecordDay = items.get(items.size() - 1).getRecordDay();
		}
		reachedEnd = false;
		DeviceDatabase.getInstance(this).clearProtectRecordUnread(this.ssid);
        // Posts zero counts for this SSID both locally and remotely.
        RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdateNew(0, 0, 0, this.ssid), true);

		boolean enabled = AppUtils2.isDeviceProtectEnabled(this);
		protectLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);

		adManager = new NativeAdLoader();
		adManager.context = this;
		adManager.activity = this;
		adManager.showBigImage = false;
		AdUnitConfig.setAdId(adManager, "SPOOF_NET");
		adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
		adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
		adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
		adManager.container = findViewById(android.R.id.content);
		adManager.setCallback(new NativeAdLoader.AdCallback() {
			@Override
			public void onFbLoaded() {
				FlurryAgent.logEvent("蹭网保护记录页--FB加载");
			}

			@Override
			public void onFbFailed(int error) {

			}

			@Override
			public void onFbClicked() {
				FlurryAgent.logEvent("蹭网保护记录页--FB点击");
				fbAdLog();
			}

			@Override
			public void onAdmobLoaded() {

			}

			@Override
			public void onAdmobFailed(int error) {

			}
		});
		adManager.initAd();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted with id 8.
		mNotificationManager.cancel(8);
	}
	
	@Override
	public void onBackPressed() {
		int from = getIntent().getIntExtra("from", -1);
		// A launch with from=1 opens the device list before finishing.
		if (from == 1) {
			Intent devicesIntent = ActivityIntents.getDevicesIntent(this, 3);
			devicesIntent.putExtra("from", 1);
			startActivity(devicesIntent);
		}
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FlurryAgent.logEvent("蹭网保护记录页");
		switch (getIntent().getIntExtra("from", -1)) {
			case 1:
				FlurryAgent.logEvent("蹭网保护记录页--新设备通知");
				break;
			default:
				break;
		}
		adManager.refreshAd();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Adds the time since the matching onStart, so several visible spells add up.
		totalStayTime += System.currentTimeMillis() - startTime;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Map<String, String> logMap = new HashMap<>();
		logMap.put("停留时间", getStayTimeLog(totalStayTime));
		FlurryAgent.logEvent("蹭网保护记录页 - 停留时间", logMap);
	}

	public String getSSID(){
		return ssid;
	}

	@Override
	public void onLoadMore() {

		// Scroll callbacks arriving while a load is pending, or within 300 ms after it, are
		// ignored.
		if (loading) {
			return;
		}

		loading = true;
		if (!reachedEnd) {
			List<DeviceInfo> items = DeviceDatabase.getInstance(this).queryProtectRecordList(lastRecordDay, 10, ssid);
			if (items != null && items.size() > 0) {
				adapter.addData(items);
				adapter.notifyDataSetChanged();
				// Moves the cursor to the oldest day just loaded, so the next call continues from
				// there.
				lastRecordDay = items.get(items.size() - 1).getRecordDay();
				reachedEnd = false;
			} else {
				reachedEnd = true;
			}
		}
		// Clears the flag after 300 ms, even when no query ran because reachedEnd was true.
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				loading = false;
			}
		}, 300);
	}

	private boolean loading = false;
}
