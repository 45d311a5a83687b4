/*
 * Process-wide singleton that listens for battery and system-dialog broadcasts on behalf of
 * WifiRemoteService. When the battery moves from not charging to charging or full, it may open
 * QuickChargingActivity if the home screen is in front or the screen is off, the cover is open and
 * the feature is on. A home-key press broadcasts an action that finishes the lock screen.
 * initInstance creates and registers the receiver, and unregister undoes both.
 */
package com.sybelia.network.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.sybelia.network.activity.QuickChargingActivity;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.ForegroundAppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.usagestats.UsageStatsUtils;

import java.util.ArrayList;
import java.util.List;

public final class ChargingMonitor {
	/**
	 * Cleared by unregister, so a later initInstance builds and registers a new monitor.
	 */
	private static ChargingMonitor instance = null;
	/**
	 * Refilled at each charging start; until then isHome returns false.
	 */
	private List<String> homePackages = null;;
	private boolean charging = false;;
	private WifiRemoteService service;
	/**
	 * Copy of the persisted value: 1 after a charging or full status, 0 after any other. It is
	 * saved in preferences, so a new monitor still sees the last state.
	 */
	private int lastChargeStatus = 0;

	private ChargingMonitor(WifiRemoteService service) {
		this.service = service;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// receiver is a field initializer, so it is already assigned when this constructor body
		// runs, even though it is declared below.
		this.service.registerReceiver(receiver, intentFilter);
	}

	/**
	 * init Battery receiver , get battery charging status
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every action other than a battery change returns here; only a home-key close-dialogs
			// broadcast has an effect.
			if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String reason = intent.getStringExtra("reason");
					if (reason != null) {
						if (reason.equals("homekey")) {
							service.sendBroadcast(new Intent(
									"com.sybelia.network.action_finish_lock_screen"));
						}
					}
				}

				return;
			}

			SettingManager prefs = new SettingManager(context);
			lastChargeStatus = prefs.getInt("lastChargeStatus", 0);
			// Both CHARGING and FULL count as charging; any other status, including a missing
			// extra that defaults to UNKNOWN, counts as not charging.
			switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
			case BatteryManager.BATTERY_STATUS_FULL:
				charging = true;

				// Acts only on the edge from 0 to charging. Later battery broadcasts during the
				// same charge see 1 and skip the launch.
				if (lastChargeStatus == 0) {
					boolean mQuickChargeTurnOn = prefs
							.getBoolean(
									"is_quick_charge_on", true);
					List<String> names = new ArrayList<String>();
					PackageManager pm = service.getPackageManager();
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);

					// Collects every package that can act as a home launcher, for isHome to match
					// against.
					List<ResolveInfo> appInfos = pm.queryIntentActivities(
							homeIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo info : appInfos) {
						names.add(info.activityInfo.packageName);
					}

					homePackages = names;
					boolean showCharginNo = prefs.getBoolean("boost_charging_note", false);
					boolean isScreenOff = ScreenLockManager.isScreenOff(service);
					if ((isHome() || isScreenOff)
							&& service.isCoverOpen()
							&& mQuickChargeTurnOn) {
						// A failed launch is only printed, so lastChargeStatus is still set to 1
						// below.
						try {

							Intent activity = new Intent();
							activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.setClass(context,QuickChargingActivity.class);
							context.startActivity(activity);
						
							AppUtils2
									.setQuickChargeShown(service, true);
							service.sendBroadcast(new Intent(
									"com.sybelia.network.ACTION_SCREEN_BOOST"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				prefs.setInt("lastChargeStatus", 1);
				break;
			default:
				charging = false;
				prefs.setInt("lastChargeStatus", 0);
				break;
			}
		}
	};


	/**
	 * An existing instance is returned as is, and the service argument is then ignored.
	 */
	public static ChargingMonitor initInstance(WifiRemoteService service) {
		if (instance != null) {
			return instance;
		}

		ChargingMonitor monitor = new ChargingMonitor(service);
		instance = monitor;

		return monitor;
	}

	public final void unregister() {
		instance = null;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that and any other exception is swallowed.
		try {
			service.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public final boolean isCharging() {
		return charging;
	}


	/**
	 * Compares the foreground package against homePackages. From API 21 it uses the first running
	 * process when the UsageStatsUtils check returns true, and ForegroundAppUtils otherwise. Below
	 * API 21 it uses the top activity of the first running task.
	 */
	public final boolean isHome() {
		boolean isHome = false;
		if (service != null && homePackages != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				// 5.0 api 可以使用这种方式
				if(UsageStatsUtils.UsagetatsPermissionIsBlocking(service.getApplicationContext())){
					ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
					if(processes == null){
						return false;
					}
					isHome = homePackages.contains(processes.get(0).processName);
				}else{
					String topPackageName = ForegroundAppUtils.getTopPackageName(service.getApplicationContext());
					if (topPackageName != null) {
						isHome = homePackages.contains(topPackageName);
					}
				}
			} else {
				// 5.0 以下.
				ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(1);
				if(rti == null){
					return false;
				}
				isHome = homePackages.contains(rti.get(0).topActivity.getPackageName());
			}

		}
		return isHome;
	}

}
