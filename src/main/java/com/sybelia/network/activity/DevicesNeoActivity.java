/*
 * Shows the devices found on the connected Wi-Fi network and runs scans of them. Startup waits on
 * two gates: a 100 ms post and a background load of the vendor database. Whichever gate finishes
 * second replays the current connection as an EventConnectionTypeChanged, and connectionHandled
 * keeps that replay to a single run. That event switches the screen between the device list and
 * the no-connection views, and it opens or closes wifi mode. In wifi mode, startDetect begins a
 * scan; EventScanWifiDeviceUpdate events then fill the adapter, queue per-device queries and, on
 * the final update, save results and end the scan through uiHandler.
 */
package com.sybelia.network.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import javax.jmdns.ServiceEvent;
import com.sybelia.network.R;
import com.sybelia.network.adapter.WifiDeviceAdapter;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.database.VendorDatabase;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventDeviceInfoChanged;
import com.sybelia.network.eventbus.message.EventDeviceRefresh;
import com.sybelia.network.eventbus.message.EventMobilSignalStrengthsChanged;
import com.sybelia.network.eventbus.message.EventOpenWifiRequest;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.DeviceInfoQuerier;
import com.sybelia.network.manager.DeviceQueryPool;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DeviceHeaderHolder;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.SignalLevelUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.utils.WifiScanner;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.DeviceListHeaderView;
import com.sybelia.network.view.SignalView;
import com.flurry.android.FlurryAgent;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as a sticky EventBus subscriber in onCreate, so its onEvent* methods are found by
 * name; DeviceInfoQuerier also reports finished device queries to it.
 */
public class DevicesNeoActivity extends BaseActivity implements View.OnClickListener, DeviceInfoQuerier.OnDevicesQueryListener {


	private ActionBar actionBar;
	private WifiDeviceAdapter adapter;
	DeviceHeaderHolder promptController;
	private ListView deviceListView;

	private LinearLayout notConnectionLayout,devicesInfoLayout;
	private RelativeLayout openWifiLayout;
	private View loadingLayout;
	private SignalView signalView;
	private View flightView;
	private View footerView;
	private TextView detectText;
	private DeviceListHeaderView headerView;

	/**
	 * Non-null only while the disconnected signal meter is polling; cancelTimer nulls it so a
	 * later disconnect can create a new one.
	 */
	private Timer refreshTimer;

	/**
	 * Copied from event.total and event.online on each scan update and applied by uiHandler
	 * message 0.
	 */
	private int progressMax = 100;
	private int progressValue = 0;
	
	/**
	 * Set by the vendor loader thread; scan updates and connection events are ignored until it is
	 * true.
	 */
	boolean databaseInited = false;
	/**
	 * True from the first 4096 connection event until closeWifiMode; startDetect and checkAutoScan
	 * do nothing while it is false.
	 */
	private boolean wifiModeActive = false;
	
	/**
	 * 0 when idle, 1 while a scan runs (set in startDetect, reset in onDetectEnd); scan updates
	 * are only taken while it is non-zero.
	 */
	private int scanState = 0;
	WifiScanner wifiScanner;

	private String ssid = null;
	private String routerMac = null;
	private DeviceInfoQuerier devicesQueryManager;
	private DeviceQueryPool scanExecutor;

	/**
	 * With startupDelayDone and databaseInited, makes the initial connection replay run once, from
	 * whichever startup gate finishes last.
	 */
	boolean connectionHandled = false;
	boolean startupDelayDone = false;
	
	private NativeAdLoader adManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices_neo);
		StatusBarUtils.translucentStatusBar(this);

		deviceListView = (ListView) findViewById(R.id.list_view);

		detectText = (TextView) findViewById(R.id.tv_detect);
		LinearLayout ll_detect = (LinearLayout) findViewById(R.id.ll_actionbar_detect);
		// Aligns the rescan text to the left in reversed layouts and to the right otherwise.
		if(LocaleUtils.isLayoutReverse(this)){
			detectText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ll_detect.setGravity(Gravity.LEFT);
		}else {
			detectText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			ll_detect.setGravity(Gravity.RIGHT);
		}
		detectText.setVisibility(View.GONE);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		loadingLayout = findViewById(R.id.loading_layout);
		notConnectionLayout = (LinearLayout) findViewById(R.id.ll_not_connection_wifi);
		devicesInfoLayout = (LinearLayout) findViewById(R.id.ll_wifi_devices_info);
		openWifiLayout = (RelativeLayout) findViewById(R.id.open_wifi_button);

		signalView= (SignalView) findViewById(R.id.signalView);
		signalView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
		signalView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		signalView.setNUMBER(3);
		signalView.setState(0);

		flightView = findViewById(R.id.flightView);
		
		// The header holds the prompt area, its progress bar and the ad container; it is added
		// before setAdapter so the list keeps it as a header.
		headerView = new DeviceListHeaderView(this);
		promptController = new DeviceHeaderHolder(this, headerView.findViewById(R.id.ll_device_prompt_info));
		deviceListView.addHeaderView(headerView);
		
		footerView = LayoutInflater.from(this).inflate(R.layout.layout_devices_list_footer, null);
		footerView.setVisibility(View.GONE);
		deviceListView.addFooterView(footerView);
		
		adapter = new WifiDeviceAdapter(this, promptController);
		deviceListView.setAdapter(adapter);
		// After 100 ms, marks its gate as done; if the database thread has already finished, this
		// post is the second gate and replays the current network state.
		deviceListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				startupDelayDone = true;
				if(databaseInited){
					if(!connectionHandled){
						connectionHandled = true;
						promptController.rootView.setVisibility(View.VISIBLE);
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
						onEventMainThread(new EventConnectionTypeChanged(mNetworkInfo));
					}
				}
			}
		}, 100L);
		
		openWifiLayout.setOnClickListener(this);
		detectText.setOnClickListener(this);
		footerView.findViewById(R.id.btn_device_offline).setOnClickListener(this);
		actionBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		wifiScanner = new WifiScanner(this);
		// The ad loader renders into headerView using list-row layouts, and its callback only logs
		// load and click analytics.
		adManager = new NativeAdLoader();
		adManager.context = this;
		adManager.activity = this;
		adManager.showBigImage = false;
		AdUnitConfig.setAdId(adManager, "SPOOF_NET");
		adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
		adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
		adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
		adManager.container = headerView;
		adManager.setCallback(new NativeAdLoader.AdCallback() {
			
			@Override
			public void onFbLoaded() {
				FlurryAgent.logEvent("踹网页面--FB加载");
			}
			
			@Override
			public void onAdmobLoaded() {
			}

			@Override
			public void onAdmobFailed(int error) {
			}
			
			@Override
			public void onFbFailed(int error) {
			}

			@Override
			public void onFbClicked() {
				FlurryAgent.logEvent("踹网页面--FB点击");
				fbAdLog();
			}
		});
		adManager.initAd();
		
		devicesQueryManager = new DeviceInfoQuerier(this);
		devicesQueryManager.setOnDevicesQueryListener(this);
		scanExecutor = new DeviceQueryPool();

		// The connection info read here is reused below for the ssid; routerMac stays null when
		// there is no connection info.
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info != null) {
			routerMac = info.getMacAddress();
			DeviceDatabase.getInstance(this).checkMyDeviceInit(routerMac);
		}
		// Sticky registration delivers the last sticky events at once, so state posted before this
		// activity existed still reaches its handlers.
		if(!EventBus.getDefault().isRegistered(this))
		EventBus.getDefault().registerSticky(this);
		
		// Loads the vendor database off the UI thread, then on the UI thread hides the loading
		// view and, if the 100 ms post has already run, replays the connection state.
		new Thread(){
            public void run() {
                VendorDatabase vendorDb = VendorDatabase.getInstance(getApplicationContext());
                vendorDb.initDatabsee();
                databaseInited = true;
                runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						if(startupDelayDone){
							if(!connectionHandled){
								connectionHandled = true;
								promptController.rootView.setVisibility(View.VISIBLE);
								ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
								onEventMainThread(new EventConnectionTypeChanged(mNetworkInfo));
							}
						}
					}
				});
            };
        }.start();

		// The ssid is '' when there is no connection info. The map from popNewDevices is passed to
		// saveScanNewDevices, together with whether this ssid has had a saved scan.
		ssid = getDevicesSSID(info);
		final String currentSsid = ssid;
		Map<String, EventScanWifiDeviceUpdate.DeviceInfo> deleteDevices = DeviceDatabase.getInstance(this).popNewDevices(currentSsid);
		DeviceDatabase.getInstance(this).saveScanNewDevices(this, deleteDevices, currentSsid, isWifiScanInited(this, currentSsid));

		// The 'from' extra names the entry point: value 2 opens the protection screen when
		// protection is on and records are unread, and value 5 may offer the protection dialog.
		int from = getIntent().getIntExtra("from", -1);
		if (from == 2) {
			final boolean deviceProtected = AppUtils2.isDeviceProtectEnabled(this);
			int unreadCount = DeviceDatabase.getInstance(this).getProtectRecordUnreadCount(ssid, 1);
			if(deviceProtected && unreadCount > 0)
				toSpyProtect();
		}else if(from == 5){
			 if(wifiModeActive && scanState == 0 
					 && !AppUtils2.isDeviceProtectEnabled(this))
				 promptController.showProtectDialog(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Marks the start of a visible period; onStop adds the elapsed time to stayTime.
		resumeTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume refreshes the ad and logs a page view, plus a second event naming the entry
		// point from the 'from' extra.
		adManager.refreshAd();
		FlurryAgent.logEvent("踹网检测页面");
		int from = getIntent().getIntExtra("from", -1);
		switch(from){
		case 2:
			FlurryAgent.logEvent("踹网检测页面--工具栏");
			break;
		case 3:
			FlurryAgent.logEvent("踹网检测页面--保护记录");
			break;
		case 4:
			FlurryAgent.logEvent("踹网检测页面--新闻Toast");
			break;
		case 5:
			FlurryAgent.logEvent("踹网检测页面--保护未开启通知");
			break;
		case 6:
			FlurryAgent.logEvent("踹网检测页面--widget");
			break;
		}
		headerView.updateResultTime();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		int from = intent.getIntExtra("from", -1);
		// Stores the new 'from' in the current intent so that later onResume and onBackPressed
		// calls see it.
		this.getIntent().putExtra("from", from);
		switch(from){
		case 1:
			break;
		case 2:
			// Refreshes the unread state first, because the check below reads deviceProtected and
			// unreadCount from promptController.
			promptController.updateRecordUnreadDisplay();
			if(promptController.deviceProtected 
			   && promptController.unreadCount > 0)
				toSpyProtect();
			break;
		case 3:
			final boolean deviceProtected = AppUtils2.isDeviceProtectEnabled(this);
			promptController.setDeviceProtectView(deviceProtected);
			promptController.updateRecordUnreadDisplay();
			// Re-reads the protection state and may start an auto scan once the database is ready.
			if(databaseInited) checkAutoScan();
			break;
		case 5:
			if(wifiModeActive && scanState == 0 
					 && !AppUtils2.isDeviceProtectEnabled(this)){
				promptController.showProtectDialog(true);
			}
			break;
		
		}
		
		super.onNewIntent(intent);
	}
	
	public void toSpyProtect(){
		// Uses request code 39, which onActivityResult matches to refresh the protection views on
		// return; nothing is started while finishing.
		if(!this.isFinishing()){
			Intent intent = ActivityIntents.getSpyProtect(this, ssid, -1);
			startActivityForResult(intent, 39);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 39){
			// After the protection screen, re-reads the setting, refreshes the unread counts and
			// closes any dialogs that were open before leaving.
			final boolean deviceProtected = AppUtils2.isDeviceProtectEnabled(this);
			promptController.setDeviceProtectView(deviceProtected);
			promptController.updateRecordUnreadDisplay();
			adapter.closeInfoDialog();
			promptController.closeProtectDialog();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_detect:
			startDetect();
			FlurryAgent.logEvent("踹网检测--刷新");
			break;
		case R.id.open_wifi_button:
			// With airplane mode on, opens system settings and ignores any exception from starting
			// it; otherwise goes to the main page and posts an EventOpenWifiRequest.
			if(Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0){
				try {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent,0);
				} catch (Exception e) {
				}
			}else{
				ActivityIntents.toMain(this, 2);
				EventBus.getDefault().post(new EventOpenWifiRequest());
			}
			break;
		case R.id.btn_device_offline:
			FlurryAgent.logEvent("踹网检测--查看离线设备");
			ActivityIntents.toDeviceOffline(this, ssid);
			break;
		default:
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean isTaskRoot = false;
		int from = getIntent().getIntExtra("from", -1);
		// For 'from' values 1 through 6, the main page is started before this page finishes; the
		// default -1 just finishes.
		switch(from){
		case 1:
		case 2:
		case 4:
		case 3:
		case 5:
		case 6:
			isTaskRoot = true;
			break;
		}

		if(isTaskRoot){
			ActivityIntents.toMain(this, 0);
		}
		
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	long stayTime = 0L;
	long resumeTime = 0L;
	@Override
	protected void onStop() {
		super.onStop();
		// Adds each visible period to stayTime, so onDestroy reports the total across every start
		// and stop cycle.
		stayTime += System.currentTimeMillis() - resumeTime;
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters before shutting down the scanners and pools, so no event handler runs
		// against them afterwards.
		if(EventBus.getDefault().isRegistered(this))
		EventBus.getDefault().unregister(this);
		devicesQueryManager.shutdown();
		wifiScanner.stopScan();
		scanExecutor.shutdown();
		cancelTimer();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("停留时间", getStayTimeLog(stayTime));
		FlurryAgent.logEvent("踹网检测页面 - 停留时间", map);
		
		super.onDestroy();
	}

	public static String getDevicesSSID(WifiInfo info) {
		// Returns '' for null info or the platform's '<unknown ssid>' placeholder, so callers
		// store and compare an empty string instead.
		if(info == null) return "";
		String ssid = info.getSSID();
		if ("<unknown ssid>".equals(ssid)) {
			ssid = "";
		}
		return ssid;
	}

	private void cancelTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	private void startDetect(){
		LogUtil.d(TAG, "startDetect");
		// Runs only in wifi mode while idle. It cancels any pending scanFinishTask, clears the
		// list and progress, and sets refreshCounter to 10 so the first accepted update must be
		// mode 0. The refresh request is tagged 37, the value onEventMainThread requires in
		// event.offline.
		if(wifiModeActive == false 
		   || scanState != 0) return;

		scanState = 1;
		uiHandler.removeCallbacks(scanFinishTask);
		wifiScanner.startScan();
		promptController.setHeaderProgressMode();
		headerView.setStatus(true);
		footerView.setVisibility(View.GONE);
		detectText.setVisibility(View.GONE);
		adapter.setData(null);
		adapter.notifyDataSetChanged();
		promptController.deviceProgress.setProgress(0);
		refreshCounter = 10;
		RemoteEventSender.postRemote(new EventDeviceRefresh(37), true);
		LogUtil.d(TAG, "startDetect SUCCESS!");
	}
	
	private void onDetectEnd() {
		LogUtil.d(TAG, "detectEnd");
		// Returns to idle, switches the header to results, shows the rescan text and resets
		// refreshCounter; the VPN hint appears only in wifi mode.
		scanState = 0;
		promptController.setHeaderResultMode();
		headerView.setStatus(false);
		headerView.reloadResultTime(routerMac, ssid);
		updateOfflineButton();
		detectText.setVisibility(View.VISIBLE);
		refreshCounter = 10;
		if(wifiModeActive && StatusBarUtils.isVpnConnecting(this)){
			promptController.showVpnHint();
		}
	}

	private void updateOfflineButton() {
		long count = DeviceDatabase.getInstance(this)
				.queryOfflineDeviceCount(ssid);
		// Shows the offline-devices footer only when the database counts at least one offline
		// device for the current ssid.
		if(count > 0){
			footerView.setVisibility(View.VISIBLE);
		}else {
			footerView.setVisibility(View.GONE);
		}
	}
	
	private void closeWifiMode(){
		LogUtil.d(TAG, "closeWifiMode");
		wifiModeActive = false;
		// onDetectEnd runs while ssid still names the old network, so reloadResultTime and the
		// offline count use that network; ssid is cleared afterwards.
		onDetectEnd();
		wifiScanner.stopScan();
		devicesQueryManager.shutdown();
		scanExecutor.shutdown();
		ssid = null;
		promptController.setSSID(ssid);
		adapter.setData(null);
		footerView.setVisibility(View.GONE);
		adapter.closeInfoDialog();
		detectText.setVisibility(View.GONE);
	}
	
	private void checkAutoScan() {
		// Does nothing unless in wifi mode and idle. While scanDelayed is set, or the database
		// reports no auto scan is needed, it only shows the result header, and a set scanDelayed
		// is cleared 500 ms later; otherwise a scan starts.
		if(wifiModeActive == false 
				|| scanState != 0) return;
		
		if(scanDelayed || DeviceDatabase.getInstance(this)
				.needAutoScan(ssid, routerMac) == false){
			promptController.setHeaderResultMode();
			if(scanDelayed){
				uiHandler.removeCallbacks(resetScanDelayTask);
				uiHandler.postDelayed(resetScanDelayTask, 500);
			}
		}else {
			startDetect();
		}
	}

	boolean scanDelayed = false;
	private Runnable resetScanDelayTask = new Runnable() {

		@Override
		public void run() {
			scanDelayed = false;
		}
	};
	
	/**
	 * Holds the mode of the last accepted scan update, or 10 before any; onEventMainThread uses it
	 * to decide which updates to accept.
	 */
	int refreshCounter = 10;

	/**
	 * Runs on an EventBus background thread, so the strength is handed to uiHandler as message 3
	 * to be drawn on the main thread.
	 */
	public void onEventAsync(EventMobilSignalStrengthsChanged event){
		Message message = new Message();
		message.what = 3;
		message.arg1 = event.signalStrength;
		uiHandler.sendMessage(message);
	}

	/**
	 * Created during construction on the UI thread, so it handles messages on the main looper: 0
	 * shows progress, 1 fills the bar, 3 shows the signal level, 6 ends a scan and logs the online
	 * count.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				promptController.deviceProgress.setMax(progressMax);
				// Holds progress below full until the end; for example, max 40 with 40 online
				// shows 39 (40 * 0.99 = 39.6, truncated).
				if (progressValue >= progressMax) 
					promptController.deviceProgress
						.setProgress((int)(progressMax * 0.99f));
				else
					promptController.deviceProgress.setProgress(progressValue);
				break;
			case 1:
				promptController.deviceProgress.setProgress(progressMax);
				break;
			case 3:
				// Timer messages carry arg1 0 and are skipped, so only strengths above 0 change
				// the three-level signal view.
				if(msg.arg1 > 0)
				signalView.setState(SignalLevelUtils.getSignalLevel(msg.arg1, 3));
				break;
			case 6:
				onDetectEnd();
				
				Map<String, String> map = new HashMap<String, String>();
				
				String deviceString;
				
				// Buckets onlineCount for analytics; for example, 12 online devices fall into the
				// 10-19 bucket.
				if(promptController.onlineCount < 5)
					deviceString = "小于5";
				else if(promptController.onlineCount < 10)
					deviceString = "5-9";
				else if(promptController.onlineCount < 20)
					deviceString = "10-19";
				else if(promptController.onlineCount < 30)
					deviceString = "20-29";
				else if(promptController.onlineCount < 50)
					deviceString = "30-49";
				else if(promptController.onlineCount < 100)
					deviceString = "50-100";
				else
					deviceString = "大于100";
				
				map.put("在线设备数", deviceString);
				
				FlurryAgent.logEvent("踹网页面--在线设备数", map);
				
				break;
			}
		}
	};
	
	// Matches mDNS services to listed devices by IP and stores their host names
	Runnable scanFinishTask = new Runnable() {
		@Override
		public void run() {
			// Runs 2 s after a scan ends, which gives mDNS replies time to arrive. Only the first
			// IPv4 address of each service is used. It is compared with the ip of each listed
			// device, and the first label of the server name becomes the host name.
			List<ServiceEvent> list = wifiScanner.getCurrentServiceEvents();
			List<DeviceInfo> data = adapter.getData();
			List<DeviceInfo> nameDatas = new ArrayList<DeviceInfo>();
			ServiceEvent event;
			for(int i = 0; i < list.size(); i++){
				event = list.get(i);
				// A failure on one service is printed and skipped, so the remaining services are
				// still matched.
				try{
					Inet4Address[] ips = event.getInfo().getInet4Addresses();
					if(ips != null && ips.length != 0){
						String ip = ips[0].toString().replace("/", "");
						String hostName = event.getInfo().getServer().split("\\.")[0];
						
						for(int j = 0; j < data.size(); j++){
							if(ip.equals(data.get(j).ip)){
								data.get(j).hostName = hostName;
								nameDatas.add(data.get(j));
								break;
							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			DeviceDatabase.getInstance(DevicesNeoActivity.this)
					.saveMDnsName(nameDatas, routerMac);
			int callbackCount = list != null ? list.size() : 0;
			LogUtil.d(TAG, "save mDnsList success(" + nameDatas.size() 
					+ "), mDnsList(" + callbackCount + ")");
			
			
			adapter.notifyDataSetChanged();
			// If a new scan started during the 2 s wait, the scanner is left running for it.
			if(scanState != 1) {
				wifiScanner.stopScan();
			}
		}
	};
	
	@Override
	public void onDeviceQueryFinish(final DeviceInfo data) {
		// Redraws only when no scan runs, so query results that arrive after onDetectEnd still
		// appear in the list.
		if (scanState == 0) {
			LogUtil.d(TAG, "onDeviceQueryFinish after scanRealFinish");
			adapter.notifyDataSetChanged();
		}
	}

	static final String TAG = "DevicesNeoActivity";
	
	//scan event
	public void onEventMainThread(EventScanWifiDeviceUpdate event) {
		if (event == null) {
			return;
		}

		int createMode = event.mode;
		// Accepts only updates tagged 37 by startDetect, during a scan, and after the vendor
		// database has loaded.
		if (event.offline != 37 
				|| scanState == 0 || !databaseInited) return;
		// Right after startDetect, refreshCounter is 10, so only mode 0 is taken. After a mode 0
		// update it is 0, so further mode 0 updates and the final -1 are taken. After -1 nothing
		// passes until a new scan. For example, the sequence 0, 0, -1 is accepted in full, but a
		// first update of -1 is dropped.
		boolean canUplodateDatabase = 
					(refreshCounter == 10 && createMode == 0)
					|| (refreshCounter == 0 
					&& (createMode == 0 || createMode == -1));
		if(canUplodateDatabase == false) return;
		refreshCounter = createMode;
		// Updates for another network are logged and not listed, but their progress is still
		// applied below.
		boolean isCurrentSsid = !TextUtils.isEmpty(ssid)
				&& ssid.equals(event.label);
		if (isCurrentSsid == false) {
			LogUtil.d(TAG, "onEventScanUpdate ——ssid error");
		}else {
			final DeviceDatabase db = DeviceDatabase.getInstance(this);
			HashMap<String, DeviceInfo> offDevices = event.offlineDevices;
			
			// Each key is looked up in the device database; when no vendor is stored, the vendor
			// database fills it and the device is reclassified before the batch is appended.
			if (offDevices != null) {
				final Set<String> mac = offDevices.keySet();
				final List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
				for (String string : mac) {
					DeviceInfo info = offDevices.get(string);
					db.queryDeviceInfo(string, info);
					if (TextUtils.isEmpty(info.vendor)) {
						info.vendor = VendorDatabase.getInstance(
								this).queryName(string);
						info.status = DeviceInfoQuerier.deviceClassify(info);
					}
					infos.add(info);
				}
				adapter.addData(infos);
				adapter.notifyDataSetChanged();
			}
			
			// Queues this update's devices for detail queries on the pool; the querier reports
			// each result to onDeviceQueryFinish.
			scanExecutor.submit(new DeviceQueryPool.DeviceQueryTask(event.offlineDevices
					, devicesQueryManager, routerMac, event.ipString, this));
		
			
			// Mode -1 is the final update: results are saved, the per-ssid scanned flag is set,
			// the mDNS pass is queued for 2 s later and message 6 ends the scan.
			boolean scanResultFinish = createMode == -1;
		
			if (scanResultFinish) {
				LogUtil.d(TAG, "onEventScanUpdate ——wifi scan finished");
				DeviceDatabase.getInstance(this)
						.saveWifiScanResult(event.onlineDevices, ssid, 
								routerMac, this, isWifiScanInited(this, ssid));
				promptController.updateRecordUnreadDisplay();
				if(!TextUtils.isEmpty(ssid))
					new SettingManager(this).setBoolean(buildScanInitKey(ssid), true);
				LogUtil.d(TAG, "onEventScanUpdate ——saveScanResult success");
				uiHandler.postDelayed(scanFinishTask, 2000);
				
				uiHandler.sendEmptyMessage(6);
			}
		}
		if(createMode != -2){
			// Written here and read by message 0, both on the main thread.
			progressMax = event.total;
			progressValue = event.online;
			uiHandler.sendEmptyMessage(0);
		}
	}
	
	
	public void onEventMainThread(EventConnectionTypeChanged event){
		// Ignored until both startup gates pass; the gate that finishes last replays this event
		// itself.
		if(!databaseInited || !startupDelayDone) return;
		LogUtil.d(TAG, "EventConnectionTypeChanged type:" + event.type);

		switch(event.type){
		// Type 4096 shows the device list. On entering wifi mode, it re-reads the ssid and router
		// MAC, loads the stored devices for the ssid and may start an auto scan.
		case 4096:
			cancelTimer();
			devicesInfoLayout.setVisibility(View.VISIBLE);
			notConnectionLayout.setVisibility(View.GONE);
			flightView.setVisibility(View.GONE);
			signalView.setVisibility(View.GONE);
			LogUtil.d(TAG, "openWifiMode");
			if(!wifiModeActive){
				LogUtil.d(TAG, "openWifiMode success!");
				wifiModeActive = true;
				WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				ssid = getDevicesSSID(info);
				if (info != null) {
					routerMac = info.getMacAddress();
				}
				promptController.setSSID(ssid);
				headerView.setStatus(false);
				headerView.reloadResultTime(routerMac, ssid);
				List<DeviceInfo> devices = DeviceDatabase.getInstance(
						this).queryDeviceInfoList(ssid, true);
				adapter.setData(devices);
				updateOfflineButton();
				adapter.notifyDataSetChanged();
				if(!databaseInited) 
					loadingLayout.setVisibility(View.VISIBLE);
				else {
					detectText.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					checkAutoScan();
				}
			}
			break;
		case 8193:
		case 8194:
		case 8196:
			// These types show the no-connection view with a signal meter that is polled every 5 s
			// after 1 s; the timer is created once and kept until a 4096 or flight-view type
			// cancels it.
			if(refreshTimer == null){
				refreshTimer = new Timer();
				refreshTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						uiHandler.sendEmptyMessage(3);
					}
				}, 1000, 5000);
			}
			loadingLayout.setVisibility(View.GONE);
			devicesInfoLayout.setVisibility(View.GONE);
			notConnectionLayout.setVisibility(View.VISIBLE);
			flightView.setVisibility(View.GONE);
			signalView.setVisibility(View.VISIBLE);

			closeWifiMode();
			break;
		case 268435457:
		case 268435458:
			// These types show the flight view, stop the signal timer and leave wifi mode.
			cancelTimer();
			loadingLayout.setVisibility(View.GONE);
			devicesInfoLayout.setVisibility(View.GONE);
			notConnectionLayout.setVisibility(View.VISIBLE);
			flightView.setVisibility(View.VISIBLE);
			signalView.setVisibility(View.GONE);
			closeWifiMode();
			break;
		default:
			break;
		}
	}
	
	public void onEventMainThread(EventDeviceInfoChanged event){
		if (event != null) {
			// Hands the single changed device to the adapter so that its row matches the new data.
			adapter.synchronData(event.device);
		}
		
	}
	
	public static boolean isWifiScanInited(Context context, String ssid) {
		// Reads the per-ssid flag that the final scan update sets; an empty or null ssid gives
		// false without a lookup.
		if(!TextUtils.isEmpty(ssid)){
			SettingManager helper = new SettingManager(context);
			return helper.getBoolean(buildScanInitKey(ssid), false);
		}
		return false;
	}
	
	private static String buildScanInitKey(String ssid) {
		// Builds the settings key from the ssid, with characters matched by the class replaced by
		// '_'; a null ssid gives ''.
		if(ssid != null)
		return "wifi_scan_init_" + ssid
				.replaceAll("[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：\"”“’。，、？|-]", "_");
		return "";
	}
	
}
