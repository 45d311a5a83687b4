/*
 * Base for the app's plain activities. Each lifecycle callback adds shared setup or tracking
 * around the framework call. onCreate binds LocalService, refreshes the language and caches the
 * ApplicationEx, and onStart and onStop open and close a Flurry session. onResume and onPause
 * switch the Facebook event logger on and off and move a class-wide count of resumed activities,
 * posting whether any remain in front. A notification flag in the intent is logged to Flurry and
 * passed to NotifyReporter on a background thread when the activity resumes.
 */
package com.sybelia.network.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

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

public class BaseActivity extends Activity {

	protected ApplicationEx app;
	protected LocaleUtils localeManager;
	
	/**
	 * Both callbacks are empty, so the binding only keeps LocalService attached while the activity
	 * lives and no binder is used.
	 */
	protected ServiceConnection localServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
		}
	};
	
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		super.onDestroy();
		unbindService(localServiceConnection);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// BIND_AUTO_CREATE starts LocalService if it is not running; the matching unbind happens
		// in onDestroy.
		bindService(new Intent(this, LocalService.class), localServiceConnection, Context.BIND_AUTO_CREATE);
		LocaleUtils.init(getApplicationContext());
		localeManager = LocaleUtils.get();
		if (localeManager != null) {
			localeManager.refreshLanguage();
		}
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		app = (ApplicationEx) this.getApplication();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this);
		super.onStart();
	}
	
	/**
	 * getIntent() still returns the first intent, so both extras are copied onto it for onResume
	 * and isEnterToolsbar() to read; a missing flag is copied as null, which onResume skips, and a
	 * missing tools-bar extra becomes false.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getIntent().putExtra("NOTIFICATION_FLAG", intent.getStringExtra("NOTIFICATION_FLAG"));
		getIntent().putExtra("enter_tools_bar", intent.getBooleanExtra("enter_tools_bar", false));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
		}
		
		FlurryAgent.onPageView();
		final String notificationFlag = getIntent().getStringExtra("NOTIFICATION_FLAG");
		
		// Each recognised flag maps to one Flurry event name; an unmatched flag logs nothing but
		// still goes to NotifyReporter.
		if(notificationFlag!=null){
			if(notificationFlag.equals("click_notification_3g_4g_traffic")){
				FlurryAgent.logEvent("消息通知3G4G流量--网速优化");
			}else if(notificationFlag.equals("click_notification_back_traffic")){
				FlurryAgent.logEvent("消息通知后台流量--网速优化");
			}else if(notificationFlag.equals("click_notification_weak_signals")){
				FlurryAgent.logEvent("消息通知信号加强--信号加强");
			}else if(notificationFlag.equals("click_notification_data_plan")){
				FlurryAgent.logEvent("消息通知数据套餐--流量排行榜");
			}else if(notificationFlag.equals("click_notification_wifi_scan_newdev")){
				FlurryAgent.logEvent("消息通知新增设备--蹭网检测");
			}else if(notificationFlag.equals("click_notification_device_protect_notopen")){
				FlurryAgent.logEvent("消息通知开启蹭网保护--蹭网检测");
			}else if(notificationFlag.equals("click_notification_data_usage")){
				FlurryAgent.logEvent("消息通知日报数据--日报数据");
			}else if(notificationFlag.equals("show_toast_news_weather")){
				FlurryAgent.logEvent("Toast通知--新聞列表");
			}else if(notificationFlag.equals("click_notification_back_connect")){
				FlurryAgent.logEvent("消息通知--后台应用连接网络");
			}else if(notificationFlag.equals("click_notification_cpu")){
				FlurryAgent.logEvent("消息通知--CPU使用率高");
			}else if(notificationFlag.equals("click_widget_data_plan ")){
				FlurryAgent.logEvent("流量套餐页面--widget");
			}else if(notificationFlag.equals("click_widget_network_speed ")){
				FlurryAgent.logEvent("实时网速页面--widget");
			}else if(notificationFlag.equals("click_widget_device_neo")){
				FlurryAgent.logEvent("蹭网设备页面--widget");
			}else if(notificationFlag.equals("click_widget_data_plan_circle ")){
				FlurryAgent.logEvent("流量套餐页面--圆形widget");
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					NotifyReporter.statisticsNotificationClick(notificationFlag, BaseActivity.this);
				}
			}).start();
			// Overwriting the flag with an empty string keeps the chain above from logging the
			// same event again on a later resume.
			getIntent().putExtra("NOTIFICATION_FLAG", "");
		}
		
		// Base data goes out at most once per instance, only while the stored used_day_base
		// differs from today's day of year; for example, an unset value reads 0, and on day 45 the
		// send starts.
		if (app.getGlobalSettingPreference().getInt("used_day_base", 0) != AppUtils.getTodayDayInYear() && !baseDataSent) {
			baseDataSent = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					NotifyReporter.sendBaseData(BaseActivity.this);
				}
			}).start();
		}

        // The static count is shared by all BaseActivity instances; since Android pauses the old
        // activity before resuming the next, switching between two goes 1, 0, 1, posting false
        // then true.
        foregroundCount++;
        RemoteEventSender.postRemote(new EventForeground(foregroundCount > 0), false);
	}
	
	public void fbLog(String content){
	}
	
	public void fbAdLog(){
	}
	
	/**
	 * Picks the first upper bound the milliseconds fall under (10 s, 20 s, 30 s, 1 min, 3 min),
	 * else the last label; 25000 falls under 30000 and returns "小于30s".
	 */
	public static String getStayTimeLog(long timeCount){
		String modile = "";
		//10000 毫秒  10s
		if (timeCount < 10000){
			modile = "小于10s";
		}else if (timeCount < 20000) {
			modile = "小于20s";
		}else if (timeCount < 30000) {
			modile = "小于30s";
		}else if (timeCount < 60000) {
			modile = "小于1min";
		}else if (timeCount < 180000) {
			modile = "小于3min";
		}else {
			modile = "大于3min";
		}
		
		return modile;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
		}

        foregroundCount--;
        RemoteEventSender.postRemote(new EventForeground(foregroundCount > 0), false);
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	protected boolean isEnterToolsbar() {
		return getIntent().getBooleanExtra("enter_tools_bar", false);
	}
	
	/**
	 * Both Intent overloads treat a null intent as false instead of throwing.
	 */
	protected boolean isEnterToolsbar(Intent intent) {
		return intent != null ? intent.getBooleanExtra("enter_tools_bar", false) : false;
	}
	
	protected boolean isEnterSaveResult(Intent intent) {
		return intent != null ? intent.getBooleanExtra("enter_save_result", false) : false;
	}
	
	// 处于前台的 Activity 数量
	private static volatile int foregroundCount = 0;

	private boolean baseDataSent = false;
}
