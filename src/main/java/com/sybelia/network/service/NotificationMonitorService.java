/*
 * Listens to status bar notifications and keeps a filtered snapshot of the active ones in two
 * shared static lists, then broadcasts ACTION_GET_NOTIFICATION_COMPLETE so other components can
 * read them. The snapshot is refreshed when a notification is removed, when one is posted while
 * screenShowing is true, and on an ACTION_LIST_NOTIFICATION request. A non-exported receiver also
 * accepts delete requests that carry a NotificationInfo, and a status broadcast that sets
 * screenShowing.
 */
package com.sybelia.network.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.beans.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitorService extends NotificationListenerService {

	 /**
	  * Rebuilt from scratch on every refresh; notificationIds holds, at the same index, the id of
	  * each kept notification.
	  */
	 public static final List<StatusBarNotification> notifications = new ArrayList<StatusBarNotification>();
	 public static final List<Integer> notificationIds = new ArrayList<Integer>();
	 /**
	  * Appended to the user's filter setting before the combined text is split on commas.
	  */
	 private final String defaultIgnoredPackages = "android,com.android.providers.contacts,com.miui.securitycenter,com.miui.home";
	 
	 private NotificationActionReceiver actionReceiver = new NotificationActionReceiver();
	 boolean screenShowing = false;

	 @Override
	 public void onCreate() {
		super.onCreate();
		IntentFilter actionFilters = new IntentFilter();
		actionFilters.addAction("com.sybelia.network.ACTION_LIST_NOTIFICATION");
		actionFilters.addAction("com.sybelia.network.ACTION_DELETE_NOTIFICATION");
		actionFilters.addAction("com.sybelia.network.ACTION_SCREEN_LOCK_SHOW_STATUS");
		// Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED keeps
		// other apps' broadcasts from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, actionFilters, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, actionFilters);
		}
	 }

	 @Override
	 public void onDestroy() {
		unregisterReceiver(actionReceiver);
	 	super.onDestroy();
	 }

	 @Override
	 public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	 }
	 	 
	 @Override
	 public void onListenerConnected() {
		super.onListenerConnected();
	 }
	 
	 /**
	  * 通知栏有新的notification被创建时，会有回调
	  * @param sbn
	  */
	 @Override
	 public void onNotificationPosted(StatusBarNotification sbn) {
		 // New postings trigger a refresh only while screenShowing is true, whereas removals
		 // always refresh.
		 if(screenShowing){
			 sendBroadcastToMain();
		 }
	 }

	 /**
	  * 通知栏有notification被删除时，会被回调
	  * @param sbn
	  */
	 @Override
	 public void onNotificationRemoved(StatusBarNotification sbn) {
		 sendBroadcastToMain();
	 }
	
	 public void deleteNotification(String packageName, String tag, int id, String key) {
		 // From Lollipop on, a notification is cancelled by its key; older versions need the
		 // package, tag and id.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			 cancelNotification(key);
		 }else{
			 cancelNotification(packageName, tag, id);
		 }
	 }

	 public void sendBroadcastToMain() {
        try{
        	// Any exception thrown here also skips the completion broadcast.
        	filterNotification(getActiveNotifications());
	    	sendBroadcast(new Intent("com.sybelia.network.ACTION_GET_NOTIFICATION_COMPLETE"));
        }catch (Exception e) {
	    }
	 }
	
	 /**
	  * 过滤掉一部分通知信息
	  */
	 @TargetApi(Build.VERSION_CODES.KITKAT)
	 public void filterNotification(StatusBarNotification[] mNotifications) {
		
		 notifications.clear();
		 notificationIds.clear();
         // The lists are cleared before this check, so a null array leaves them empty, and the
         // caller still sends the completion broadcast.
         if(null == mNotifications){
             return ;
         }
         boolean contained = false;
        String notificationIgnore = ((ApplicationEx)getApplication()).getGlobalSettingPreference().getString("notification_filter_app", "");
         notificationIgnore += defaultIgnoredPackages;
        // Package names from the setting and from the defaults form one ignore list, matched
        // case-insensitively below.
        String[] ignoredPackages = notificationIgnore.split(",");
        for (StatusBarNotification mNotification : mNotifications) {
			try {
				// Notifications without a title, and those from the "android" package, are dropped
				// before the ignore list is checked.
				if (TextUtils.isEmpty(mNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))) {
					continue;
				} else if ("android".equalsIgnoreCase(mNotification.getPackageName())) {
					continue;
				}
				contained = false;
				for (int i = 0; i < ignoredPackages.length; i++) {
					if (ignoredPackages[i].equalsIgnoreCase(mNotification.getPackageName())) {
						contained = true;
						break;
					}
				}
				if (!contained) {
					notifications.add(mNotification);
					notificationIds.add(mNotification.getId());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only handles actions while the
	 * service exists.
	 */
	final class NotificationActionReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context mContext, Intent intent) {
			String action = intent.getAction();
			if ("com.sybelia.network.ACTION_DELETE_NOTIFICATION".equals(action)) {
				NotificationInfo notificationInfo = (NotificationInfo) intent.getSerializableExtra("delete_notification");
				// Cancelling leads the system to call onNotificationRemoved, which rebuilds the
				// lists and broadcasts completion.
				deleteNotification(notificationInfo.packageName,
						notificationInfo.tag,
						notificationInfo.id, notificationInfo.key);
			} else if ("com.sybelia.network.ACTION_LIST_NOTIFICATION".equals(action)) {
				sendBroadcastToMain();
			} else if ("com.sybelia.network.ACTION_SCREEN_LOCK_SHOW_STATUS".equals(action)) {
				// Defaults to false when the extra is absent, which stops refreshes triggered by
				// new postings.
				screenShowing = intent.getBooleanExtra("isScreenShowing", false);
			}
		}
	}

}
