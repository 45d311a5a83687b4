/*
 * Counterpart of BaseActivity for FragmentActivity screens, with the same LocalService binding,
 * language refresh, Flurry sessions, Facebook logger activation and once-per-instance base-data
 * send. It has no notification-flag handling. Its resumed-activity count is a separate static
 * field, so the foreground state posted here counts only activities built on this class.
 */
package com.sybelia.network.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.EventForeground;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.service.LocalService;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.NotifyReporter;
import com.flurry.android.FlurryAgent;

public class BaseSupportActivity extends FragmentActivity {
	
	// 处于前台的 Activity 数量
	private static volatile int foreGroundCount = 0;
	protected LocaleUtils localeManager;
	private boolean baseDataSent = false;

	/**
	 * Both callbacks are empty; the binding only keeps LocalService attached between onCreate and
	 * onDestroy.
	 */
	protected ServiceConnection localServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
	};
	
	protected ApplicationEx app;
	
	/**
	 * Content is replaced before teardown, and the unbind pairs with the bind made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		super.onDestroy();
		unbindService(localServiceConnection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindService(new Intent(this, LocalService.class), localServiceConnection, Context.BIND_AUTO_CREATE);
		LocaleUtils.init(getApplicationContext());
		localeManager = LocaleUtils.get();
		if (localeManager != null) {
			localeManager.refreshLanguage();
		}

		FacebookSdk.sdkInitialize(getApplicationContext());
		app = (ApplicationEx) getApplication();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this);
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
		}

		FlurryAgent.onPageView();
		// Sends base data once per instance, off the UI thread, while the stored used_day_base
		// differs from today's day of year.
		if (app.getGlobalSettingPreference().getInt("used_day_base", 0) != AppUtils
				.getTodayDayInYear() && !baseDataSent) {
			baseDataSent = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					NotifyReporter.sendBaseData(BaseSupportActivity.this);
				}
			}).start();
		}

		// Raised here and lowered in onPause; the posted flag is true while at least one of these
		// activities is resumed.
		foreGroundCount++;

        RemoteEventSender.postRemote(new EventForeground(foreGroundCount > 0), false);
	}

	public void fbAdLog() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
		}

        foreGroundCount--;

        RemoteEventSender.postRemote(new EventForeground(foreGroundCount > 0), false);

	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
