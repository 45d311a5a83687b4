/*
 * Runs a long-lived Android service that watches Wi-Fi, connectivity, airplane mode, hotspot,
 * screen and signal-strength changes and republishes them as events through RemoteEventSender and
 * the default EventBus. onCreate wires a broadcast receiver, a phone-state listener, three
 * repeating alarms that restart this same service with its own actions, and a background thread
 * that counts hotspot clients from the ARP table; onStartCommand then handles those alarm actions.
 * Screen off and on switch the alarms between slower and faster periods, stop or start the
 * 2-second speed and 5-second CPU timers, and may start VpnFirewallService on mobile data. A bound
 * client hands in an IRemoteService through the binder, and onEvent(RemoteEventSender) forwards
 * wrapped events to it when it lives in another process.
 */
package com.sybelia.network.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.OperatorDbHelper;
import com.sybelia.network.domain.CleanAppInfo;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.eventbus.message.EventBoostApps;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventConnectivityChanged;
import com.sybelia.network.eventbus.message.EventFirewallUpdataData;
import com.sybelia.network.eventbus.message.EventFlightmodeChanged;
import com.sybelia.network.eventbus.message.EventForeground;
import com.sybelia.network.eventbus.message.EventMobilSignalStrengthsChanged;
import com.sybelia.network.eventbus.message.EventNetworkStateChanged;
import com.sybelia.network.eventbus.message.EventNormalBoost;
import com.sybelia.network.eventbus.message.EventNormalBoostResult;
import com.sybelia.network.eventbus.message.EventNotificationCpuInfo;
import com.sybelia.network.eventbus.message.EventPackageAdd;
import com.sybelia.network.eventbus.message.EventPackageRemove;
import com.sybelia.network.eventbus.message.EventPeriodicCheck;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventRefreshWifiList;
import com.sybelia.network.eventbus.message.EventRepeatingTask;
import com.sybelia.network.eventbus.message.EventStringHolder;
import com.sybelia.network.eventbus.message.EventTotalCpuInfo;
import com.sybelia.network.eventbus.message.EventVpnFirewall;
import com.sybelia.network.eventbus.message.EventVpnShowLock;
import com.sybelia.network.eventbus.message.EventWifiApClientsChanged;
import com.sybelia.network.eventbus.message.EventWifiApStateChanged;
import com.sybelia.network.eventbus.message.EventWifiScanMode;
import com.sybelia.network.eventbus.message.EventWifiStateChanged;
import com.sybelia.network.eventbus.message.EventWifiToggle;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.NewsUtils;
import com.sybelia.network.manager.ChargingMonitor;
import com.sybelia.network.manager.FirewallAppManager;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.PushToolsBar;
import com.sybelia.network.manager.ScreenLockManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.SplashSettingFetcher;
import com.sybelia.network.manager.TcpConnectionManager;
import com.sybelia.network.manager.ToolsBarController;
import com.sybelia.network.manager.TrafficManager;
import com.sybelia.network.manager.WifiApManager;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.manager.WifiDeviceScanner;
import com.sybelia.network.utils.AppTrafficUtils;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.FileUtils;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.ProcessCpuStats;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.weather.WeatherManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the last created instance in a static field so other code can reach it through
 * getInstance, which returns null until onCreate has run.
 */
public class WifiRemoteService extends Service
{

	private final static String TAG = "WifiRemoteService";

	/**
	 * Actions carried by the service's own PendingIntents; onCreate schedules one alarm for each
	 * and onStartCommand dispatches on them.
	 */
	private static final String ACTION_REPEATING = "com.examplesoft.powerwifi.action.REPEATING";
	private static final String ACTION_CHECKING_WIFI_LIST = "com.examplesoft.powerwifi.action.CHECKINGWIFI";
	private static final String ACTION_REFRESH_NEWS = "com.examplesoft.powerwifi.action.REFRESHNEWS";

	/**
	 * Wall-clock time of onCreate, in milliseconds since the epoch.
	 */
	public long createTime;

	private static WifiRemoteService instance;

	public long getCreateTime()
	{
		return createTime;
	}

	public static WifiRemoteService getInstance()
	{
		return instance;
	}

	private WifiManager wifiManager;
	private ToolsBarController refreshManager;
	private PushToolsBar checkManager;
	private NewsUtils newsManager;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephony;
	private Timer speedTimer;
	private Timer cpuTimer;

	/**
	 * Previous sample of the total traffic counters and its time, kept between speed timer runs so
	 * each run can turn the byte difference into bytes per second; lastSpeedTime stays 0 until the
	 * first sample.
	 */
	private long lastSpeedTime;
	private long lastRxBytes;
	private long lastTxBytes;

	/**
	 * Counts speed samples; every fifth one triggers a network block check and resets it, so with
	 * the 2-second period that is about every 10 seconds.
	 */
	private int blockCounter = 0;

	private AlarmManager repeatingAlarm;
	private PendingIntent repeatingIntent;

	private AlarmManager checkingAlarm;
	private PendingIntent checkingIntent;
	private AlarmManager newsAlarm;
	private PendingIntent newsIntent;
	/**
	 * Scales the minimum gap between periodic checks: 1 with the screen on, 5 or 100 with it off.
	 * It is also written to prefs under check_multipler, which is the value the repeating handler
	 * reads.
	 */
	private static long checkMultiplier = 1;
	/**
	 * Time of the last periodic check, reloaded from prefs on each repeating alarm before it is
	 * compared.
	 */
	private static long lastCheckTime = 0;

	/**
	 * Which repeating-alarm period is in force: 0 is the 1-minute period onCreate sets, 1 the
	 * 5-minute and 2 the 6000-second screen-off periods. The receiver compares against it so the
	 * alarm is only rescheduled when the mode changes.
	 */
	private int intervalMode = 0;
	private WifiDeviceScanner sessionTracker;
	private TrafficManager trafficTracker;
	private WifiConfigManager processManager;
	private SettingManager settings;
	private NetControlManager vpnManager;

	private SharedPreferences prefs;

	private OperatorDbHelper database;

	/**
	 * Proxy handed in by a bound client; set by the binder's onConnect, cleared in onUnbind, and
	 * used to forward events across processes.
	 */
	private IRemoteService remote;
	/**
	 * Last connection state published; connectivity broadcasts whose snapshot equals it neither
	 * republish nor rebuild timers. Being static, it outlives a service instance within the
	 * process.
	 */
	private static EventConnectionTypeChanged lastConnection;

	private Thread arpThread;
	/**
	 * Written on the receiver's thread and read by the ARP thread, hence volatile; while false the
	 * ARP thread waits on the service monitor.
	 */
	private volatile boolean wifiApEnabled;

	private StartVpnThread vpnThread;

	private ScreenLockManager coverManager;

	private ChargingMonitor chargingManager;

	private WifiApManager wifiApManager;

	/**
	 * Time of the last boost that actually stopped apps; a boost request within 30 minutes of it
	 * gets an all-zero result.
	 */
	private long lastBoostTime = 0;

	/**
	 * Handles the system broadcasts registered in onCreate. A fresh connection snapshot is built
	 * from the active network on every broadcast, whatever the action, so every case sees the
	 * current connection type.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		// Null until the first SERVICE_STATE broadcast, so the first one always publishes; later
		// ones publish only when airplane mode flips.
		private Boolean lastFlightMode;

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts without an action are dropped before the connectivity manager is queried.
			if (action == null) return;

			final EventConnectionTypeChanged connection = new EventConnectionTypeChanged(
					connectivityManager.getActiveNetworkInfo());

			switch (action)
			{

			case WifiManager.WIFI_STATE_CHANGED_ACTION:
				LogUtil.d("nmlogs", "WIFI_STATE_CHANGED_ACTION");
				RemoteEventSender.postRemoteAndLoal(
						new EventWifiStateChanged(intent.getIntExtra(
								WifiManager.EXTRA_WIFI_STATE, 0)), true);
				// Only the transitional states produce a toggle event, true for enabling and false
				// for disabling; the settled enabled or disabled states do not.
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLING
						|| intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_DISABLING)
				{
					RemoteEventSender.postRemote(new EventWifiToggle(intent.getIntExtra(
							WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLING), false);
				}
				// A scan starts as soon as Wi-Fi reports enabled, so results come back through the
				// SCAN_RESULTS_AVAILABLE_ACTION case; any exception from startScan is swallowed.
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLED
						&& wifiManager != null)
				{
					LogUtil.d("GETWIFILIST",
							"Scan At WIFI_STATE_CHANGED_ACTION");
					try
					{
						wifiManager.startScan();
					}
					catch (Exception e)
					{
					}
				}
				break;

			case WifiManager.NETWORK_STATE_CHANGED_ACTION:
				EventBus.getDefault().post(new EventNetworkStateChanged(intent));
				LogUtil.d("nmlogs", "NETWORK_STATE_CHANGED_ACTION");
				break;

			case ConnectivityManager.CONNECTIVITY_ACTION:
				LogUtil.d("nmlogs",
						"ConnectivityManager.CONNECTIVITY_ACTION");
				// Every connectivity change also triggers a repeating task, outside the alarm
				// schedule.
				EventBus.getDefault().post(new EventRepeatingTask());
				EventBus.getDefault().post(
						new EventConnectivityChanged(intent));

				// Equal snapshots are filtered here, so timers are rebuilt and the connection
				// republished only when something changed.
				if (!connection.equals(lastConnection))
				{
					lastConnection = connection;

					database = OperatorDbHelper
							.getInstance(WifiRemoteService.this);
					// The operator name is filled in only once isMbInited() reports the operator
					// database ready, which the background thread started in onCreate brings
					// about.
					if (database.isMbInited())
					{
						connection.typeName = database.getOperator();
					}
					// With the screen off the timers stay stopped and the screen-on case restarts
					// them. The enable flag is false for type 268435458, which cancels both
					// timers.
					if (!ScreenLockManager
							.isScreenOff(getApplicationContext()))
					{
						setRefreshSpeedTimer(
								connection.type != 268435458,
								connection.type);
						setRefreshCpuTimer(
								connection.type != 268435458,
								connection.type);
					}
					RemoteEventSender.postRemoteAndLoal(connection, true);

				}

				// On mobile data the mobile interface names are read fresh and saved under
				// traffic_utils_mobile_ifaces; a null or empty set leaves the stored one in place.
				if (connection.isMobile())
				{
					Set<String> ifaces = FileSizeUtils
							.getMobileIfacesNoCache();
					if (ifaces != null && ifaces.size() != 0)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putStringSet(
								"traffic_utils_mobile_ifaces", ifaces);
						editor.apply();
					}
				}

				// With the VPN enabled and the screen off, a mobile connection with no hotspot and
				// no call tries startVpnByType(2); in every other case a firewall event with mode
				// 2 is published instead.
				if (vpnManager.isEnableNMVPN())
				{
					if (ScreenLockManager
							.isScreenOff(WifiRemoteService.this))
					{
						if (!wifiApManager.isWifiApEnabled()
								&& connection.isMobile()
								&& !coverManager.inCall
								&& !coverManager.isCalling())
						{
							// When adding is allowed the VPN start is tried unconditionally;
							// otherwise only if the nm_vpn_is_running setting reads false, so an
							// already running VPN is not started again.
							if (NetControlManager.isAllowAdd())
							{
								if (vpnThread != null
										&& vpnThread.isAlive())
									vpnThread.interrupt();
								if (NetControlManager.isAllowAdd() == false
										&& vpnManager != null)
								{
									LogUtil.d("nmlogs",
											"startVpn delay: " + 0);
								}
								startVpnByType(2);
							}
							else
							{
								if (settings.getBoolean(
										"nm_vpn_is_running",
										false) == false)
								{
									if (vpnThread != null
											&& vpnThread.isAlive())
										vpnThread.interrupt();
									if (NetControlManager.isAllowAdd() == false
											&& vpnManager != null)
									{
										LogUtil.d(
												"nmlogs", "startVpn delay: "
														+ 0);
									}
									startVpnByType(2);
								}
							}
						}
						else
						{
							EventVpnFirewall msg = new EventVpnFirewall();
							msg.mode = 2;
							RemoteEventSender.postRemoteAndLoal(msg, true);
						}
					}
					else
					{
						EventVpnFirewall msg = new EventVpnFirewall();
						msg.mode = 2;
						RemoteEventSender.postRemoteAndLoal(msg, true);
					}
				}
				break;

			// Results are kept in scanResults and pushed out; a null list or any exception from
			// the Wi-Fi manager publishes nothing.
			case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
				if (wifiManager == null)
					wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null)
				{
					try
					{
						scanResults = wifiManager.getScanResults();
						if (scanResults != null)
							RemoteEventSender
									.postRemote(new EventRefreshWifiList(
											scanResults), true);
					}
					catch (Exception e)
					{
					}
				}
				break;

			case "android.intent.action.SERVICE_STATE":
				// Airplane mode is read from system settings rather than from the intent, with a
				// missing value treated as off.
				boolean isFlightMode = Settings.System.getInt(
						getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) != 0;
				if (lastFlightMode != null && lastFlightMode == isFlightMode)
				{
					break;
				}
				else
				{
					lastFlightMode = isFlightMode;
					RemoteEventSender.postRemoteAndLoal(new EventFlightmodeChanged(
							isFlightMode), false);
					break;
				}

			case "android.net.wifi.WIFI_AP_STATE_CHANGED":
				// The -1 default makes a broadcast without the extra count as not enabled.
				int wifiStatus = intent.getIntExtra(
						"wifi_state", -1);
				// Any AP state from enabling up counts as enabled. That state alone wakes the client
				// counter thread waiting on this service.
				wifiApEnabled = wifiStatus >= WifiApManager.WIFI_AP_STATE_ENABLING;
				// notifyAll has to run under the same monitor the ARP thread waits on, which is
				// the service object itself.
				if (wifiApEnabled)
				{
					synchronized (WifiRemoteService.this)
					{
						WifiRemoteService.this.notifyAll();
					}
				}
				RemoteEventSender.postRemoteAndLoal(new EventWifiApStateChanged(
						wifiStatus), true);
				break;

			case Intent.ACTION_SCREEN_OFF:
				try
				{
					// Screen off: with no hotspot, try the VPN start through startVpnByType(1),
					// then check the lock thresholds, stop the foreground timers and slow the
					// alarms.
					if (!wifiApManager.isWifiApEnabled())
					{ // mobile hotspot is disabled
						LogUtil.d("nmlogs", "screenoff startvpn1.");
						if (NetControlManager.isAllowAdd())
						{
							if (vpnThread != null && vpnThread.isAlive())
								vpnThread.interrupt();
							if (NetControlManager.isAllowAdd() == false
									&& vpnManager != null)
							{
								LogUtil.d("nmlogs",
										"startVpn delay: " + 0);
							}
							startVpnByType(1);
						}
						else
						{
							if (settings.getBoolean(
									"nm_vpn_is_running",
									false) == false)
							{
								if (vpnThread != null && vpnThread.isAlive())
									vpnThread.interrupt();
								if (NetControlManager.isAllowAdd() == false
										&& vpnManager != null)
								{
									LogUtil.d("nmlogs",
											"startVpn delay: " + 0);
								}
								startVpnByType(1);
							}
						}
						// When the VPN is supported but not enabled, updateBgdata is still called
						// on mobile data, with 1 here and 2 on screen on.
						if (vpnManager.isSuppertNMVPN()
								&& !vpnManager.isEnableNMVPN()
								&& connection.isMobile())
						{
							vpnManager.updateBgdata(1);
						}
					}
					// checkVpnLock(true) evaluates the thresholds regardless of the lock counter
					// and posts a shown event if any is reached.
					checkVpnLock(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Timers are stopped even if the VPN steps above threw, since these calls sit
				// outside that try.
				setRefreshSpeedTimer(false, connection.type);
				setRefreshCpuTimer(false, connection.type);
				try
				{
					// StatusBarUtils.isStopHighStat(1, 6) picks one of two schedules. Mode 2 fires
					// the repeating alarm every 6,000,000 ms (100 minutes) with multiplier 100, so
					// a periodic check needs more than 5 × 100 = 500 minutes since the last; mode
					// 1 fires every 5 minutes with multiplier 5, needing more than 25 minutes.
					if (StatusBarUtils.isStopHighStat(1, 6))
					{
						if (intervalMode != 2)
						{
							intervalMode = 2;
							repeatingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
									SystemClock.elapsedRealtime(), 6000 * 1000, repeatingIntent);
							ApplicationEx.getInstance().repeatingInterval = 6000 * 1000;
							checkMultiplier = 100;
							if (prefs != null)
							{
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("check_multipler", checkMultiplier);
								editor.apply();
							}
						}
						// Unlike the repeating alarm, the Wi-Fi checking alarm is rescheduled on
						// every screen off: 30,000,000 ms, or 500 minutes, here and 5 minutes in
						// the other branch.
						checkingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime(), 6000 * 5 * 1000, checkingIntent);
					}
					else
					{
						if (intervalMode != 1)
						{
							intervalMode = 1;
							repeatingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
									SystemClock.elapsedRealtime(), 5 * 60 * 1000,
									repeatingIntent);
							ApplicationEx.getInstance().repeatingInterval = 5 * 60 * 1000;
							checkMultiplier = 5;
							if (prefs != null)
							{
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("check_multipler", checkMultiplier);
								editor.apply();
							}
						}
						checkingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime(), 5 * 60 * 1000,
								checkingIntent);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case Intent.ACTION_SCREEN_ON:
				LogUtil.d("nmlogs", "remote service screen on.");
				try
				{
					// Screen on publishes a mode 2 firewall event when the VPN is enabled and, on
					// mobile data, updates the block count and calls updateBgdata(2).
					if (vpnManager.isEnableNMVPN())
					{

						EventVpnFirewall msg = new EventVpnFirewall();
						msg.mode = 2;
						RemoteEventSender.postRemoteAndLoal(msg, true);
						if (connection.isMobile())
						{
							vpnManager.updateBlockcount();
							vpnManager.updateBgdata(2);
						}

					}
					if (vpnManager.isSuppertNMVPN()
							&& !vpnManager.isEnableNMVPN()
							&& connection.isMobile())
					{
						vpnManager.updateBgdata(2);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Passing true with the current type restarts each timer only when the type
				// qualifies.
				setRefreshSpeedTimer(true, connection.type);
				setRefreshCpuTimer(true, connection.type);
				try
				{
					// The repeating alarm is reset only when returning from a screen-off mode,
					// back to 1 minute with multiplier 1, while the checking alarm is always reset
					// to the period chosen by the stored high-frequency flag.
					if (intervalMode != 0)
					{
						intervalMode = 0;
						repeatingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime(),
								60 * 1000, repeatingIntent);
						ApplicationEx.getInstance().repeatingInterval = 60 * 1000;
						checkMultiplier = 1;
						if (prefs != null)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("check_multipler", checkMultiplier);
							editor.apply();
						}
					}
					setHighFrequencyScan(ApplicationEx.getInstance().highFrequencyScan);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			}
		}
	};

	/**
	 * Sleeps delaySeconds while holding the owner's lock object, then calls startVpnByType(mode),
	 * so threads sharing an owner run one after another. owner must be set before start, since run
	 * dereferences it; an interrupt during the sleep ends in the catch without starting the VPN.
	 */
	final class StartVpnThread extends Thread
	{
		private int mode, delaySeconds;
		WifiRemoteService owner;

		@Override
		public final void run()
		{
			try
			{
				synchronized (owner.lock)
				{
					Thread.sleep(delaySeconds * 1000L);
					owner.startVpnByType(mode);
				}
			}
			catch (Exception e)
			{
				LogUtil.e("nmlogs",
						"StartVpnThread exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Monitor that serialises StartVpnThread runs.
	 */
	private Object lock = new Object();

	/**
	 * Last scan result list, written by the receiver's SCAN_RESULTS_AVAILABLE_ACTION case.
	 */
	private List<ScanResult> scanResults;
	private String networkBlockTag = "NETWORKBLOCK";

	/**
	 * Returned from onBind; a connecting client passes its IRemoteService, which is stored and
	 * then given the sticky events through RemoteEventSender.sendStickyEvents so it starts from
	 * current state.
	 */
	private final IRemoteService.ConnectListener binder = new IRemoteService.ConnectListener()
	{
		@Override
		public final void onConnect(IRemoteService remote)
		{
			WifiRemoteService.this.remote = remote;
			RemoteEventSender.sendStickyEvents(remote);
		}
	};
	/**
	 * Mirrors the last EventForeground received; false until one arrives.
	 */
	private boolean isForeground = false;

	/**
	 * Managers and the static instance come first, then alarms, then system services, since the
	 * initial timers need connectivityManager. The receiver runs on the main thread, so no
	 * broadcast reaches it before onCreate returns and coverManager, chargingManager and
	 * wifiApManager exist.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		settings = new SettingManager(this);
		trafficTracker = new TrafficManager();
		sessionTracker = new WifiDeviceScanner();

		refreshManager = new ToolsBarController();
		checkManager = new PushToolsBar();
		newsManager = new NewsUtils();
		vpnManager = NetControlManager.getInstance(this);
		instance = this;

		createTime = System.currentTimeMillis();
		// Counts hotspot clients every 5 seconds while the hotspot is on: each /proc/net/arp row
		// whose third column, the flags field, is 0x2 counts as one client and is sent a
		// zero-filled 32-byte UDP datagram on port 137, then the total is published.
		arpThread = new Thread()
		{
			@Override
			public void run()
			{
				byte[] buffer = new byte[32];
				DatagramSocket socket = null;
				for (;;)
				{
					// The wait sits under a plain if, so a wakeup or an interrupt with the hotspot
					// still off falls through to one scan round; an interrupt is only logged.
					if (!wifiApEnabled)
					{
						try
						{
							synchronized (WifiRemoteService.this)
							{
								WifiRemoteService.this.wait();
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						// One socket is created lazily and reused for every round; an IOException
						// while reading or sending skips that round's publish and leaves the
						// socket open.
						if (socket == null)
							socket = new DatagramSocket();
						int total = 0;
						byte[] bytes = FileUtils.readFile("/proc/net/arp");
						Scanner scanner = new Scanner(new String(bytes));
						while (scanner.hasNextLine())
						{
							String[] parts = scanner.nextLine().split("\\s+");
							if (parts.length > 2 && "0x2".equals(parts[2]))
							{
								total++;
								String ip = parts[0];
								InetAddress remote = InetAddress.getByName(ip);
								socket.send(new DatagramPacket(buffer, buffer.length, remote, 137));
							}
						}
						// The count is published after every round that completes, changed or not.
						RemoteEventSender.postRemoteAndLoal(new EventWifiApClientsChanged(total), true);
					}
					catch (IOException e)
					{
					}
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		arpThread.start();

		processManager = WifiConfigManager.getInstance(getApplicationContext());

		// prefs must exist before the receiver and onStartCommand run, since both read and write
		// check_multipler and repeating_check_last_time through it.
		prefs = getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
		trafficTracker.onCreate(this, prefs);

		sessionTracker.onCreate(this);

		// Each alarm targets this service with its own action, so every tick arrives in
		// onStartCommand. The three PendingIntents share request code 0 but differ by action,
		// which keeps them distinct.
		Intent updateIntent = new Intent(ACTION_REPEATING);
		updateIntent.setClass(getApplicationContext(), WifiRemoteService.class);
		updateIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		repeatingIntent = PendingIntent.getService(this, 0, updateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		repeatingAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The repeating alarm starts at the 1-minute period, matching intervalMode 0.
		repeatingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), 60 * 1000, repeatingIntent);

		Intent checkingintent = new Intent(ACTION_CHECKING_WIFI_LIST);
		checkingintent.setClass(getApplicationContext(), WifiRemoteService.class);
		checkingintent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		checkingIntent = PendingIntent.getService(this, 0, checkingintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		checkingAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The Wi-Fi checking alarm starts at 5 minutes; setHighFrequencyScan can switch it to 30
		// seconds.
		checkingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), 5 * 60 * 1000, checkingIntent);

		Intent newsintent = new Intent(ACTION_REFRESH_NEWS);
		newsintent.setClass(getApplicationContext(), WifiRemoteService.class);
		newsintent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		newsIntent = PendingIntent.getService(this, 0, newsintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		newsAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The news alarm fires every two hours and drives the ACTION_REFRESH_NEWS case.
		newsAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR * 2, newsIntent);

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// Timers start here only with the screen on; otherwise the first screen-on broadcast
		// starts them.
		if (!ScreenLockManager.isScreenOff(getApplicationContext()))
		{
			EventConnectionTypeChanged connection = new EventConnectionTypeChanged(
					connectivityManager.getActiveNetworkInfo());
			setRefreshSpeedTimer(true, connection.type);
			setRefreshCpuTimer(true, connection.type);
		}
		LogUtil.e("ACTION_REPEATING", "mAlarmManager");

		// Publishes the GSM signal strength only when it differs from the previous value;
		// lastSignal starts at 0, so an initial reading of 0 is not published.
		telephony.listen(new PhoneStateListener()
		{
			private int lastSignal = 0;

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength)
			{
				int signal = signalStrength.getGsmSignalStrength();
				if (lastSignal != signal)
				{
					lastSignal = signal;
					RemoteEventSender.postRemoteAndLoal(new EventMobilSignalStrengthsChanged(signal),
							true);
				}
			}
		}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// Operator database setup runs off the main thread; afterwards a sticky connection event
		// whose operator name is still empty gets the operator filled in and is republished.
		new Thread()
		{
			@Override
			public void run()
			{
				database = OperatorDbHelper.getInstance(WifiRemoteService.this);
				database.initDatabase();
				EventConnectionTypeChanged connection = EventBus.getDefault()
						.getStickyEvent(EventConnectionTypeChanged.class);
				if (connection != null && connection.typeName.equals(""))
				{
					connection.typeName = database.getOperator();
					RemoteEventSender.postRemoteAndLoal(connection, true);
				}
			}
		}.start();

		// The guard keeps a recreated service from registering twice; the onEvent methods below
		// receive events only from here on.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}

		refreshManager.onCreate(getApplicationContext());
		checkManager.onCreate(this);
		newsManager.onCreate(this);

		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filters.addAction("android.intent.action.SERVICE_STATE");
		filters.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filters.addAction(Intent.ACTION_SCREEN_OFF);
		filters.addAction(Intent.ACTION_SCREEN_ON);

		// The receiver's switch has no case for these two actions; onStartCommand handles them
		// when they arrive as start intents.
		filters.addAction(Intent.ACTION_PACKAGE_ADDED);
		filters.addAction(Intent.ACTION_PACKAGE_REMOVED);
		registerReceiver(stateReceiver, filters);

		// When either home-screen widget has been created, a broadcast with a fixed action is
		// sent.
		SharedPreferences main_pref = getSharedPreferences("com.powerwifi_pref",
				Context.MODE_PRIVATE);
		boolean small_widget_creates = main_pref.getBoolean(
				"small_widget_creates", false);
		boolean big_widget_creates = main_pref.getBoolean(
				"big_widget_creates", false);
		if (small_widget_creates || big_widget_creates)
		{
			sendBroadcast(new Intent("com.devuser.test"));
		}

		coverManager = ScreenLockManager.initInstance(this);
		chargingManager = ChargingMonitor.initInstance(this);

		wifiApManager = new WifiApManager(this);
	}

	/**
	 * Tears down the trackers, the EventBus registration, the repeating and checking alarms, both
	 * timers, the receiver and the managers.
	 */
	@Override
	public void onDestroy()
	{
		trafficTracker.onDestroy();
		sessionTracker.onDestroy();
		processManager.onDestroy();
		newsManager.onDestroy();

		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}

		repeatingAlarm.cancel(repeatingIntent);
		checkingAlarm.cancel(checkingIntent);
		// With enable false the type argument is ignored and each running timer is cancelled and
		// cleared.
		setRefreshSpeedTimer(false, 268435458);
		setRefreshCpuTimer(false, 268435458);
		refreshManager.onDestroy();
		checkManager.onDestroy();

		unregisterReceiver(stateReceiver);

		if (coverManager != null)
		{
			coverManager.unregister();
		}
		if (chargingManager != null)
		{
			chargingManager.unregister();
		}
		if (vpnManager != null)
		{
			vpnManager.cleanUp();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Dropping the proxy stops cross-process forwarding and makes pingLocalServie return false.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		remote = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		// Promotes the service to the foreground with notification id 1 each time onStart runs.
		final Notification notification = new Notification(R.drawable.wifi_icon,
				"Foreground Service Started.", System.currentTimeMillis());
		startForeground(1, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent carries no action, so nothing is dispatched.
		if (null == intent)
		{
			return super.onStartCommand(intent, flags, startId);
		}
		Log.d(TAG, String.format("onStartCommand action = %s, flags = %s, startId = %s",
				intent.getAction(), flags, startId));

		String action = intent.getAction();
		if (action == null)
		{
			return super.onStartCommand(intent, START_STICKY, startId);
		}

		switch (action)
		{

		case Intent.ACTION_PACKAGE_ADDED:
			// The data URI has the form package:name, and substring(8) drops the 8-character
			// prefix; for example package:com.example.app gives com.example.app.
			String added_pkgName = intent.getData().toString()
					.substring(8);

			RemoteEventSender.postRemoteAndLoal(new EventPackageAdd(
					added_pkgName), false);
			LogUtil.d("nmlogs", "ACTION_PACKAGE_ADDED receive: "
					+ added_pkgName);

			break;
		case Intent.ACTION_PACKAGE_REMOVED:
			LogUtil.d("nmlogs", "Intent.EXTRA_REPLACING: "
					+ intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
			// A removal that is part of an update, with EXTRA_REPLACING true, is not reported.
			if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
			{
				String removed_pkgName = intent.getData().toString()
						.substring(8);

				RemoteEventSender.postRemoteAndLoal(
						new EventPackageRemove(removed_pkgName), false);

				LogUtil.d("nmlogs",
						"ACTION_PACKAGE_REMOVED receive: "
								+ removed_pkgName);
			}

			break;
		case ACTION_REPEATING:
			// Runs the heavier work only when more than 5 × multiplier minutes have passed, or
			// during 00:00 when more than multiplier minutes have. With multiplier 5, a last check
			// 20 minutes ago skips and 26 minutes ago runs; at 00:00 with multiplier 1, a 2-minute
			// gap is enough.
			synchronized (repeatingIntent)
			{
				long now = System.currentTimeMillis();
				long multiplier = 1;
				if (prefs != null)
				{
					// The persisted values replace the static field, so timing survives a process
					// restart; without prefs the in-memory lastCheckTime is kept and multiplier
					// stays 1.
					lastCheckTime = prefs.getLong("repeating_check_last_time",
							0);
					multiplier = prefs.getLong("check_multipler", 1);
				}
				long time_delta = now - lastCheckTime;

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now);
				boolean isTimeStemp = (c.get(Calendar.HOUR_OF_DAY) == 0
						&& c.get(Calendar.MINUTE) == 0
						&& time_delta > 1000 * 60 * multiplier);
				if (time_delta > 1000 * 60 * 5 * multiplier || isTimeStemp)
				{
					lastCheckTime = now;
					if (prefs != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("repeating_check_last_time",
								lastCheckTime);
						editor.apply();
					}
					EventBus.getDefault().post(
							new EventPeriodicCheck());

					// tcp 汇报
					if (PushToolsBar.checkShowCondition("back_connections",
							"back_connections_times", 3, this))
					{
						TcpConnectionManager.getInstance(
								getApplicationContext()).checkConnect();
					}

					// cpu推送
					if (PushToolsBar.checkShowCondition("last_cpu_time",
							"cpu_usage", 3, this))
					{
						// The local createTime shadows the field and holds last_cpu_time from the
						// same preference file as prefs. The threshold is 80 plus an offset that
						// falls with the time since then: under 12 hours 90, under 24 hours 80,
						// under 48 hours 70, otherwise 60. For example, 30 hours and CPU at 75
						// posts, since 75 > 70.
						long createTime = getSharedPreferences("remote_service_config",
								Context.MODE_PRIVATE)
										.getLong("last_cpu_time", 0);
						int plus = 0;
						if (System.currentTimeMillis()
								- createTime < 12 * 3600 * 1000)
						{
							plus = 10;
						}
						else if (System.currentTimeMillis()
								- createTime < 24 * 3600 * 1000)
						{
							plus = 0;
						}
						else if (System.currentTimeMillis()
								- createTime < 24 * 2 * 3600 * 1000)
						{
							plus = -10;
						}
						else
						{
							plus = -20;
						}

						int cpu_usage = ProcessCpuStats.getTotalCpu();
						// Equal to the threshold does not count; only a strictly higher reading
						// posts the CPU notification.
						if (cpu_usage > 80 + plus)
						{
							RemoteEventSender.postRemoteAndLoal(
									new EventNotificationCpuInfo(cpu_usage),
									false);
						}
					}
				}
				LogUtil.e("ACTION_REPEATING", "EventRepeatingTask");
				// The repeating task event and the lock check run on every alarm tick, even when
				// the periodic check above was skipped.
				EventBus.getDefault().post(
						new EventRepeatingTask());

				// checkVpnLock(false) acts only while KnownAppLists.counter is 0 or less and sets
				// it to 1 when a threshold is hit, so the hidden-lock event fires once until an
				// EventVpnFirewall with mode 5 resets the counter.
				checkVpnLock(false);
			}
			break;

		case ACTION_CHECKING_WIFI_LIST:
			synchronized (checkingIntent)
			{
				// Results of this scan arrive later in the receiver's
				// SCAN_RESULTS_AVAILABLE_ACTION case; a failing startScan is ignored.
				if (wifiManager != null)
				{
					LogUtil.d("GETWIFILIST", "Scan At ACTION_CHECKING_WIFI_LIST");
					try
					{
						wifiManager.startScan();
					}
					catch (Exception e)
					{
					}
				}
			}
			break;

		case ACTION_REFRESH_NEWS:
			// refresh settings
			ApplicationEx ayApplication = (ApplicationEx) getApplication();
			// Each server fetch is tried whenever its stored day value, defaulting to 0, differs
			// from AppUtils.getTodayDayInYear().
			if (ayApplication != null)
			{
				if (ayApplication.getSettingManagerInstance(
						this).getInt(
								"news_enable_day",
								0) != AppUtils.getTodayDayInYear())
				{
					NewsUtils.getNewsSettingFromServer(this);
				}
				if (ayApplication.getSettingManagerInstance(
						this)
						.getInt("lock_enable_day", 0) != AppUtils
								.getTodayDayInYear())
				{
					ScreenLockManager.getScreenSettingFromServer(
							this);
				}
				if (ayApplication
						.getSettingManagerInstance(this).getInt(
								"splash_enable_day",
								0) != AppUtils
										.getTodayDayInYear())
				{
					SplashSettingFetcher
							.getSplashSettingFromServer(this);
				}
			}
			synchronized (newsAlarm)
			{
				if (newsManager != null)
				{
					// Articles are requested only while news is switched on, for the current
					// locale's country and language; the weather request runs whenever newsManager
					// exists.
					if (NewsUtils.isStatusOpen(this))
					{
						LogUtil.d(
								"ACTION_REPEAING_NEWS",
								"Scan At ACTION_REPEAING_NEWS");
						LocaleUtils.init(this);
						Locale currentLocale = LocaleUtils.get()
								.getCurrentLocale();
						String country = LocaleUtils.getCountry2Ways(
								this, currentLocale);
						String language = currentLocale.getLanguage();
						LogUtil.d(
								"ApplicationEx",
								"hubii auto request locale:"
										+ currentLocale
												.toString());
						newsManager.autoRequestArticleList(
								country, language);

					}
					// check weather
					WeatherManager.initInstance(this)
							.autoRequestWeather();
				}
			}

			break;
		default:
			break;
		}

		return super.onStartCommand(intent, START_STICKY, startId);
	}

	public void onEvent(RemoteEventSender event)
	{
		// With LocalService in this same process, LocalService alone carries the wrapper across.
		if (remote != null && !RemoteEventSender.isSameProcess(remote))
		{
			try
			{
				// transact carries the sticky flag and the payload; a RemoteException is logged
				// and that event is dropped.
				remote.transact(event.sticky, event.event);
			}
			catch (RemoteException e)
			{
				Log.w(TAG, "EventSendMessage", e);
			}
		}
	}

	public void onEvent(EventVpnFirewall msg)
	{
		// Mode 5 clears the stored VPN counts and data and sets the lock counter to 0, which lets
		// checkVpnLock(false) fire again.
		if (msg != null && msg.mode == 5)
		{
			NetControlManager
					.getInstance(getApplicationContext())
					.clearLastCountAndData();
			KnownAppLists.counter = 0;
		}
	}

	public boolean pingLocalServie()
	{
		// True only when a client proxy is held and its binder still answers a ping.
		return remote == null ? false : remote.asBinder().pingBinder();
	}

	public boolean getIsForeground()
	{
		return isForeground;
	}

	public void onEvent(EventForeground event)
	{
		isForeground = event.foreground;
	}

	public void onEvent(EventWifiScanMode event)
	{
		setHighFrequencyScan(event.isHighFrequencyScanWifi());
	}

	/**
	 * EventBus delivers onEventMainThread methods on the main thread, so the notification is shown
	 * from there.
	 */
	public void onEventMainThread(EventStringHolder event)
	{
		TcpConnectionManager.getInstance(getApplicationContext())
				.showProtectNotification(event.text);
	}

	/* 一次加速后30分钟内不再重复清理 */
	public void onEventMainThread(EventNormalBoost event)
	{
		if (System.currentTimeMillis() - lastBoostTime < 30 * 60 * 1000)
		{
			RemoteEventSender.postRemote(new EventNormalBoostResult(0, 0, 0), true);
		}
		else
		{
			// Stops every running app returned by getRunningAppData, summing their established and
			// listening TCP connections and their memory. The reported app count is capped at 15,
			// so 22 stopped apps are reported as 15.
			AppTrafficUtils appUtils = new AppTrafficUtils();
			List<ProcessInfo> runningApps = appUtils.getRunningAppData(this,
					(ApplicationEx) getApplication(), null);
			int connections = 0;
			long memory = 0;
			for (ProcessInfo info : runningApps)
			{
				appUtils.killapp(this, info.packageName);
				connections = info.getTcpEstablishedCount()
						+ info.getTcpListenCount() + connections;
				memory = info.memorySize + memory;
			}
			// Set only after a real boost, so the 30-minute window counts from the last apps
			// actually stopped.
			lastBoostTime = System.currentTimeMillis();
			RemoteEventSender.postRemote(new EventNormalBoostResult(
					AppUtils.computeSpeedimprove(memory),
					runningApps.size() > 15 ? 15 : runningApps.size(),
					connections), true);
		}
	}

	/**
	 * The apps a power boost stopped (PowerBoostWindow, in the UI process): each one's stop count
	 * and time in the clean history, and those on the gray list also in its records, as unread.
	 * No per-app download speed is measured here, so a new row's speed is 0 and an old one keeps its.
	 */
	public void onEventAsync(EventBoostApps event)
	{
		// EventBus runs onEventAsync on a background thread, keeping this database work off the
		// main thread; a null session drops the whole list.
		DaoSession daoSession = DatabaseManager.createDaoSession(this, true);
		if (daoSession == null)
		{
			return;
		}
		for (String pname : event.apps)
		{
			CleanAppInfo info = daoSession.getCleanedAppInfoDao().load(pname);
			daoSession.getCleanedAppInfoDao().insertOrReplace(new CleanAppInfo(pname,
					info == null ? 1 : info.getCleanTimes() + 1,
					info == null ? Long.valueOf(0) : info.getMaxDownloadSpeed(), System.currentTimeMillis()));
			if (OperatorDbHelper.getInstance(this).grayListHaveThisPkg(pname))
			{
				CleanGrayAppInfo gray = daoSession.getCleanGrayAppInfoDao().load(pname);
				daoSession.getCleanGrayAppInfoDao().insertOrReplace(new CleanGrayAppInfo(pname,
						gray == null ? 1 : gray.getCleanTimes() + 1,
						gray == null ? Long.valueOf(0) : gray.getMaxDownloadSpeed(), System.currentTimeMillis(),
						gray == null ? Integer.valueOf(0) : gray.getToStop(), false));
			}
		}
	}

	/**
	 * Runs in the background: the recommended list for the event's enabled flag replaces the VPN
	 * manager's blocked apps.
	 */
	public void onEventAsync(EventFirewallUpdataData event)
	{
		List<NetControlInfo> recommendApps = FirewallAppManager
				.initInstance(getApplicationContext())
				.getFirallRecommendAppList(event.enabled);
		if (vpnManager != null)
		{
			vpnManager.updateBlockApps(recommendApps);
		}
	}

	/* 检查加锁状态，再选择是否跳转到锁屏页 */
	private void checkVpnLock(boolean is_show)
	{
		// With is_show true the thresholds are always evaluated, with false only while the counter
		// is 0 or less. lockSetting[2] is the traffic limit without the VPN enabled, [0] the
		// traffic limit with it, and [1] the blocked-attempt limit with it.
		if (is_show || KnownAppLists.counter <= 0)
		{
			if (vpnManager.isSuppertNMVPN() == false)
			{
				return;
			}
			long lockSetting[] = ScreenLockManager
					.getLockSetting(this);
			boolean setting_unflagged = false;
			boolean flowset_unflagged = false;
			boolean blockset_unflagged = false;
			NetControlManager manager = NetControlManager
					.getInstance(this);
			Map<String, Long> data = manager.getAppData();
			if (data != null)
			{
				long total = 0;
				// Summing stops at the first value that reaches the limit. With the VPN enabled,
				// lockSetting[0] at 1000 and values 400 and 700, the total reaches 1100 on the
				// second value, so traffic is flagged and block counts are not summed.
				for (Long it : data.values())
				{
					if (it != null)
					{
						total += it;
						if (manager.isEnableNMVPN() == false)
						{
							if (total >= lockSetting[2])
							{
								flowset_unflagged = true;
								break;
							}
						}
						else
						{
							if (total >= lockSetting[0])
							{
								flowset_unflagged = true;
								break;
							}
						}
					}
				}
			}
			if (flowset_unflagged == false && manager.isEnableNMVPN())
			{
				Map<String, Integer> blockdata = manager
						.getBlockAppAndCount();
				if (blockdata != null)
				{
					int total1 = 0;
					for (Integer it : blockdata.values())
					{
						if (it != null)
						{
							total1 += it;
							if (total1 >= lockSetting[1])
							{
								blockset_unflagged = true;
								break;
							}
						}
					}
				}
			}
			// When any limit is reached, a screen-off call posts the shown event, while an alarm
			// call posts the hidden event and sets the counter to 1.
			if (setting_unflagged || flowset_unflagged || blockset_unflagged)
			{
				if (is_show)
				{
					EventBus.getDefault().post(
							new EventVpnShowLock(
									EventVpnShowLock.stateShown));
				}
				else
				{
					EventBus.getDefault().post(
							new EventVpnShowLock(
									EventVpnShowLock.stateHidden));
					KnownAppLists.counter = 1;
				}
			}
		}
	}

	/**
	 * Stores the flag on the application object so screen-on can reapply it, then reschedules the
	 * checking alarm to 30 seconds or back to 5 minutes, with the first run immediately.
	 */
	private void setHighFrequencyScan(boolean isHighFeq)
	{
		ApplicationEx.getInstance().highFrequencyScan = isHighFeq;
		if (ApplicationEx.getInstance().highFrequencyScan)
		{
			checkingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), 1000 * 30, checkingIntent);
		}
		else
		{
			checkingAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(),
					5 * 60 * 1000, checkingIntent);
		}
	}

	/**
	 * Enabling cancels any running timer and starts a new one only for type 4096 or a type with
	 * bit 0x2000 set; for other types the cancelled timer stays in the field and no zero speed is
	 * posted. Disabling cancels, clears the field and posts a zero speed.
	 */
	public void setRefreshSpeedTimer(boolean enable, int type)
	{
		if (enable)
		{
			if (speedTimer != null)
				speedTimer.cancel();
			if (type == 4096 || (type & 0x2000) != 0)
			{
				speedTimer = new Timer();
				// Runs on the Timer's own thread after 10 ms and then every 2 seconds.
				speedTimer.schedule(new TimerTask()
				{
					@Override
					public final void run()
					{
						long txBytes = TrafficStats.getTotalTxBytes();
						long rxBytes = TrafficStats.getTotalRxBytes();
						long delta = System.currentTimeMillis() - lastSpeedTime;
						// A zero time difference skips the sample, which keeps the division below
						// from dividing by zero.
						if (delta != 0)
						{
							// The first sample only records a baseline. Speeds are bytes per
							// second: 300,000 more received bytes over 2,000 ms gives 300000 ×
							// 1000 / 2000 = 150,000.
							if (lastSpeedTime > 0)
							{

								long rxSpeed = (rxBytes - lastRxBytes) * 1000
										/ delta;
								long txSpeed = (txBytes - lastTxBytes) * 1000
										/ delta;

								RemoteEventSender
										.postRemoteAndLoal(
												new EventRefreshSpeed(
														rxSpeed, txSpeed),
												false);
							}

							lastSpeedTime = System.currentTimeMillis();
							lastRxBytes = rxBytes;
							lastTxBytes = txBytes;

							// network block test
							blockCounter++;
							// Every fifth sample runs the block check; finally resets the counter
							// even when the check throws.
							if (blockCounter >= 5)
							{
								try
								{
									TcpConnectionManager
											.getInstance(
													getApplicationContext())
											.doNetworkBlock();
								}
								catch (Exception e)
								{
									LogUtil.d(
											networkBlockTag,
											"NetworkBlock Exception "
													+ e.getMessage());
								}
								finally
								{
									blockCounter = 0;
								}
							}

						}
					}
				}, 10, 2000);
			}
		}
		else if (speedTimer != null)
		{
			speedTimer.cancel();
			speedTimer = null;
			RemoteEventSender.postRemoteAndLoal(new EventRefreshSpeed(0, 0),
					false);
		}
	}

	/**
	 * Rechecks the conditions at call time from a fresh connection snapshot and the power manager:
	 * VPN enabled, screen off, mobile data and no call. Types 1 and 2 both start
	 * VpnFirewallService and call updateBgdata(1); any other type does nothing.
	 */
	private void startVpnByType(int type)
	{
		PowerManager pm_e = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		EventConnectionTypeChanged connection = new EventConnectionTypeChanged(
				connectivityManager.getActiveNetworkInfo());

		if (vpnManager.isEnableNMVPN()
				&& pm_e.isScreenOn() == false
				&& connection.isMobile()
				&& !coverManager.inCall
				&& !coverManager.isCalling())
		{
			if (type == 1)
			{
				this.startService(new Intent(this,
						VpnFirewallService.class));
				LogUtil.d("nmlogs", "start vpn when screeoff on thread.");
				vpnManager.updateBgdata(1);
			}
			else if (type == 2)
			{
				startService(new Intent(this,
						VpnFirewallService.class));
				vpnManager.updateBgdata(1);
				LogUtil.d("nmlogs", "startvpn on net change and mobile on thread. ");
			}
		}
	}

	/**
	 * 刷新cpu占用率
	 */
	public void refreshCpuPercent()
	{
		int cpu_percent = ProcessCpuStats.getTotalCpu();
		// A zero reading from getTotalCpu falls back to the averaged ratio, and whichever value
		// results is published.
		if (cpu_percent == 0)
		{
			cpu_percent = ProcessCpuStats.readCpuAverageRatio(true);
		}
		RemoteEventSender.postRemoteAndLoal(
				new EventTotalCpuInfo(cpu_percent), false);
	}

	/**
	 * Works like the speed timer but only for types with bit 0x2000 set, sampling CPU every 5
	 * seconds; disabling posts no event.
	 */
	public void setRefreshCpuTimer(boolean enable, int type)
	{
		if (enable)
		{
			if (cpuTimer != null)
			{
				cpuTimer.cancel();
			}

			if ((type & 0x2000) != 0)
			{
				cpuTimer = new Timer();
				cpuTimer.schedule(new TimerTask()
				{
					@Override
					public final void run()
					{
						refreshCpuPercent();
					}
				}, 10, 5000);

			}
		}
		else if (cpuTimer != null)
		{
			cpuTimer.cancel();
			cpuTimer = null;
		}
	}

	/**
	 * This and isCharging both answer true when their manager has not been created yet.
	 */
	public boolean isCoverOpen()
	{
		return coverManager != null ? coverManager.isCoverOpen() : true;
	}

	public boolean isCharging()
	{
		return chargingManager != null ? chargingManager.isCharging() : true;
	}

}
