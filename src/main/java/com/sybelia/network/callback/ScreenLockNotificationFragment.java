/*
 * Shows the lock screen's notification list and, until this app has notification-listener access,
 * a prompt row that opens the system settings for it. onCreate registers ScreenLockReceiver for
 * the "get notification complete" action, and onCreateView builds the list. When access is already
 * granted, onCreateView broadcasts a request to list notifications; the receiver then copies
 * NotificationMonitorService's static notification list into the adapter's list and reports the
 * count to the host activity. init loads the installed apps on a background thread for the filter
 * dialog, and sortApp reorders them. onStart and onStop broadcast whether the screen is showing.
 */
package com.sybelia.network.callback;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.QuickChargingActivity;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.adapter.NotificationAdapter;
import com.sybelia.network.beans.ItemInfo;
import com.sybelia.network.beans.NotificationInfo2;
import com.sybelia.network.dialog.NotificationFilterDialog;
import com.sybelia.network.dialog.PcGuideDialog;
import com.sybelia.network.service.NotificationMonitorService;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 锁屏通知列表Fragment
 * 
 */
public final class ScreenLockNotificationFragment extends Fragment implements
		NotificationFilterDialog.SortListener {

	/**
	 * Set only by init; the action bar's back button calls goBack only when this is non-null.
	 */
	private BackClickListener listener;
	private View rootView;
	/**
	 * Row asking for notification access; it is visible only while isEnabled is false and is
	 * hidden once access is granted.
	 */
	private View notificationItemView;
	private ListView listView;
	private ImageView logoView;

	/**
	 * Final and only cleared and refilled by the receiver, never reassigned, so it stays the same
	 * list object that was handed to the adapter in onCreateView.
	 */
	private final List<NotificationInfo2> notifications = new ArrayList<NotificationInfo2>();
	private NotificationAdapter adapter;
	/**
	 * Ids of the notifications last copied into the list; the receiver compares them with the
	 * service's ids to decide whether to rebuild.
	 */
	private final List<Integer> notificationIds = new ArrayList<Integer>();

	private ScreenLockReceiver receiver;
	private NotificationFilterDialog appSelectDialog;
	/**
	 * Both lists are replaced by getInstalledApp on the init thread; selectedApps holds the apps
	 * whose package appears in the stored filter string.
	 */
	private List<ItemInfo> installedApps;
	private List<ItemInfo> selectedApps;

	PcGuideDialog authorityDialog;

	/**
	 * Set true by the init thread only when at least one app was found; until then the filter
	 * button does nothing.
	 */
	private boolean appsLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sybelia.network.ACTION_GET_NOTIFICATION_COMPLETE");
		receiver = new ScreenLockReceiver();
		// Unregistered either in onDestroy or by cancelBroadcastReceiver; both set the field to
		// null so the second path skips it.
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated tree is cached, so a recreated view reuses it, and the listeners and
		// permission check below run only on the first call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_screen_lock_notification,
					null);
			listView = (ListView) rootView.findViewById(R.id.lv_notification);
			adapter = new NotificationAdapter(getActivity(), notifications);
			listView.setAdapter(adapter);
			ActionBar actionbar = (ActionBar) rootView
					.findViewById(R.id.actionbar);
			actionbar.setOnBackClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.goBack();
					}
				}
			});

			rootView.findViewById(R.id.font_icon_filter).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (appsLoaded) {
								// Created lazily once and reused, so it keeps the app lists it was
								// given at first creation.
								if (appSelectDialog == null) {
									appSelectDialog = new NotificationFilterDialog(
											getActivity(), installedApps,
											selectedApps,
											ScreenLockNotificationFragment.this);

									appSelectDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface dialog) {
													// After the dialog closes, the host's system bars
													// are hidden again; any failure doing so is ignored.
													Activity activity = getActivity();
													if (activity != null
															&& activity instanceof ScreenLockProtectActivity) {
														try {
															((ScreenLockProtectActivity) activity)
																	.hideSystemUiBarFromView(activity
																			.getWindow()
																			.getDecorView());
														} catch (Exception e) {
														}
													}
												}
											});
								}
								Activity activity = getActivity();
								// Shown only when not already visible and the host activity is
								// still alive, which avoids showing a window on a finishing
								// activity.
								if (!appSelectDialog.isShowing()
										&& activity != null
										&& !activity.isFinishing()) {
									appSelectDialog.show();
								}
							}
						}
					});

			notificationItemView = rootView.findViewById(R.id.ll_item_notifi);
			logoView = (ImageView) notificationItemView
					.findViewById(R.id.iv_logo);

			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			// Below 300 dpi the smaller sizes are used: title 12, content 10 and icon 25 dip
			// instead of 14, 12 and 28.
			boolean isTinyScreen = dm.densityDpi < 300;

			TextView tvTitle = (TextView) notificationItemView
					.findViewById(R.id.tv_title);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					isTinyScreen ? 12 : 14);
			tvTitle.setMaxLines(5);
			tvTitle.setText(R.string.screenlock_notifi_register_title);

			TextView tvContent = (TextView) notificationItemView
					.findViewById(R.id.tv_content);
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					isTinyScreen ? 10 : 12);
			tvContent.setMaxLines(5);
			tvContent.setText(R.string.screenlock_notifi_register_content);

			FontIconView fontIcon = (FontIconView) notificationItemView
					.findViewById(R.id.font_icon_close);

			logoView.setImageResource(R.drawable.ic_launcher);
			fontIcon.setText(R.string.icon_switch_off);
			fontIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					isTinyScreen ? 25 : 28);

			notificationItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					FlurryAgent.logEvent("锁屏消息页--进入授权界面");
					Intent settings = new Intent(
							Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
					// 1037 is the request code that onActivityResult matches to recheck access on
					// return.
					startActivityForResult(settings, 1037);
					// After 1200 ms, a guide dialog is shown on top of the settings screen using
					// the application context and the system-alert window type; if showing it
					// throws, a toast joining the two tip strings with a newline is shown instead.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							final Activity activity = getActivity();
							if (activity != null && !activity.isFinishing()) {
								try {
									if (authorityDialog == null) {
										authorityDialog = new PcGuideDialog(
												getActivity()
														.getApplicationContext());
										authorityDialog
												.getWindow()
												.setType(
														WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
									}
									authorityDialog.show();
								} catch (Exception e) {
									// 无法显示引导弹窗时改用提示
									Toast.makeText(
											activity,
											activity.getString(R.string.authority_title_tips) + "\n" +
											activity.getString(R.string.authority_info_tips),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}, 1*1200);
				}
			});

			if (isEnabled(getActivity())) {
				adapter.isLoaded = true;
				notificationItemView.setVisibility(View.GONE);
				// This only requests a listing; the list itself is refreshed when the completion
				// action reaches ScreenLockReceiver.
				getActivity().sendBroadcast(
						new Intent("com.sybelia.network.ACTION_LIST_NOTIFICATION"));
			} else {
				adapter.isLoaded = false;
				notificationItemView.setVisibility(View.VISIBLE);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					// Without access, the host is given a count of 1, for the prompt row itself.
					if (activity instanceof ScreenLockProtectActivity) {
						((ScreenLockProtectActivity) activity).setNotifiCount(1);
					} else if (activity instanceof QuickChargingActivity) {
						((QuickChargingActivity) activity).setNotifiCount(1);
					}
				}
			}
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		if (activity != null) {
			// Tells listeners that the screen is showing; onStop sends the same action with false.
			Intent intent = new Intent("com.sybelia.network.ACTION_SCREEN_LOCK_SHOW_STATUS");
			intent.putExtra("isScreenShowing", true);
			activity.sendBroadcast(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent("com.sybelia.network.ACTION_SCREEN_LOCK_SHOW_STATUS");
			intent.putExtra("isScreenShowing", false);
			activity.sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering happens here only when the activity is not finishing; otherwise the
		// receiver is left for cancelBroadcastReceiver.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (receiver != null) {
				getActivity().unregisterReceiver(receiver);
				receiver = null;
			}
		}
		if (appSelectDialog != null && appSelectDialog.isShowing()) {
			appSelectDialog.dismiss();
		}

		if (authorityDialog != null && authorityDialog.isShowing()) {
			authorityDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Lets the host drop the receiver early; an exception from unregistering is printed, not
	 * thrown.
	 */
	public void cancelBroadcastReceiver() {
		if (getActivity() != null) {
			try {
				if (receiver != null) {
					getActivity().unregisterReceiver(receiver);
					receiver = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshAD() {
		if (adapter != null) {
			adapter.refreshAd();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from settings, access is checked again. On success the prompt is hidden, the
		// adapter is marked loaded and its ad refreshed, and a listing is requested; on failure
		// the result is only logged.
		if (requestCode == 1037) {
			HashMap<String, String> parms = new HashMap<String, String>();
			if (getActivity() != null) {
				if (!getActivity().isFinishing()) {
					if (isEnabled(getActivity())) {
						FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权成功");
						// 授权成功
						LogUtil.e("ScreenLock", "锁屏消息通知授权成功");
						if (adapter != null) {
							adapter.isLoaded = true;
							adapter.refreshAd();
						}
						notificationItemView.setVisibility(View.GONE);
						getActivity().sendBroadcast(
								new Intent("com.sybelia.network.ACTION_LIST_NOTIFICATION"));
					} else {
						// 授权失败
						LogUtil.e("ScreenLock", "锁屏消息通知授权失败");
						FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权失败");
					}
				}
			}
		}
	}

	/**
	 * Reads the secure setting of enabled listeners, a colon-separated list of flattened component
	 * names, and returns true when any entry's package equals this app's. Example: "a.b/.S:c.d/.L"
	 * with package c.d gives true. An empty or absent setting gives false, and entries that cannot
	 * be parsed are skipped.
	 */
	public static boolean isEnabled(Context mContext) {
		String pkgName = mContext.getPackageName();
		final String flat = Settings.Secure.getString(
				mContext.getContentResolver(),
				"enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only while access is missing: after 2 s the prompt's logo spins to a Y rotation of 360 over
	 * 1.7 s.
	 */
	public void animationSettingsIcon() {
		if (getActivity() != null) {
			if (!isEnabled(getActivity())) {
				try {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							logoView.animate()
									.rotationY(360)
									.setDuration(1700)
									.start();
						}
					}, 2000);
				} catch (Exception e) {

				}
			}
		}
	}

	public interface BackClickListener {
		void goBack();
	}

	public void init(final Context context, BackClickListener listener) {

		this.listener = listener;
		// The app scan runs off the UI thread because it walks every installed package and loads
		// each label.
		new Thread(new Runnable() {

			@Override
			public void run() {
				installedApps = getInstalledApp(context);
				if (installedApps != null && installedApps.size() > 0) {
					appsLoaded = true;
				}
			}
		}).start();
	}

	/** 获取本地应用列表 */
	public List<ItemInfo> getInstalledApp(Context context) {
		// Both lists are replaced, so the lists a dialog was built with are not touched by a later
		// call.
		installedApps = new ArrayList<ItemInfo>();
		selectedApps = new ArrayList<ItemInfo>();
		ItemInfo itemInfo;

		SharedPreferences mPrefs = ((ApplicationEx) context
				.getApplicationContext()).getGlobalSettingPreference();
		String notificationAppsSerialize = mPrefs.getString(
				"notification_filter_app", "");

		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		try {
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				// System apps are skipped, except for one named package, which is kept even though
				// it is a system app.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
						&& !"com.tencent.mobileqq".equalsIgnoreCase(packageInfo.packageName)) {
					continue;
				}
				itemInfo = new ItemInfo();
				// key holds the app's visible label and value holds its package name.
				itemInfo.key = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				itemInfo.value = packageInfo.packageName;

				// Selection matches whole entries of the stored "a,b," list, as the service does.
				if(("," + notificationAppsSerialize).contains("," + packageInfo.packageName + ",")) {
					itemInfo.checked = true;
					selectedApps.add(itemInfo);
					// Checked apps are inserted at the front, so they end up first, in reverse of
					// their scan order.
					installedApps.add(0, itemInfo);
				}else {
					installedApps.add(itemInfo);
				}
			}
		} catch (Exception e) {
		}

		return installedApps;
	}

	@Override
	public void sortApp() {
		List<ItemInfo> sortList = new ArrayList<ItemInfo>();
		for(int i =0; i< installedApps.size() ;i++){
			if(installedApps.get(i).checked){
				sortList.add(0, installedApps.get(i));
			}else{
				sortList.add(installedApps.get(i));
			}
		}
		installedApps = sortList;
        getActivity().sendBroadcast(
                new Intent("com.sybelia.network.ACTION_LIST_NOTIFICATION"));
	}

	final class ScreenLockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null) {
				if (!getActivity().isFinishing()) {
					try {
						// When the host is ScreenLockProtectActivity showing index 2, the list is
						// rebuilt unconditionally; otherwise it is rebuilt only when the ids
						// changed.
						boolean visible = false;
						Activity activity = getActivity();
						if (activity != null && !activity.isFinishing()) {
							if (activity instanceof ScreenLockProtectActivity) {
								visible = ((ScreenLockProtectActivity) activity)
										.getCurrentIndex() == 2;
							}
						}

						boolean isChange = false;
						if (!visible) {
							// A change is detected when the sizes differ or any held id is missing
							// from the service's ids. Example: held [3, 5] against the service's
							// [5, 7] misses 3, so isChange is true.
							if (notificationIds.size() > 0) {
								if (NotificationMonitorService.notificationIds
										.size() != notificationIds.size()) {
									isChange = true;
								} else {
									for (int i = 0; i < notificationIds.size(); i++) {
										if (!NotificationMonitorService.notificationIds
												.contains(notificationIds.get(i))) {
											isChange = true;
											break;
										}
									}
								}
							} else {

								// With nothing held yet, any notification in the service counts as
								// a change.
								if (NotificationMonitorService.notificationIds
										.size() > 0) {
									isChange = true;
								}
							}
						}

						if (isChange || visible) {
							LogUtil.e("ScreenLock", "NOTIFICATION-- refreshUi:isChange");
							// Both lists are cleared together so that ids and entries stay
							// index-aligned.
							notifications.clear();
							notificationIds.clear();
							// Above KitKat the notification key is also copied;
							// StatusBarNotification.getKey only exists from API 20, and the two
							// branches otherwise match.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
								for (int i = 0; i < NotificationMonitorService.notifications
										.size(); i++) {

									StatusBarNotification s = NotificationMonitorService.notifications
											.get(i);
									// Null slots in the service's list are skipped.
									if (s == null) {
										continue;
									}
									NotificationInfo2 info = new NotificationInfo2();
									// String.valueOf turns a missing title or text into the
									// four-letter string "null".
									info.setNotificationTitle(String.valueOf(s.getNotification().extras
											.getCharSequence(Notification.EXTRA_TITLE)));

									String text = String.valueOf(s
											.getNotification().extras
											.getCharSequence(Notification.EXTRA_TEXT));

									info.setNotificationContent(text);
									info.setPackageName(s.getPackageName());
									// The large icon is set only when the extras carry one;
									// otherwise the info keeps its default.
									if ((Bitmap) s.getNotification().extras
											.getParcelable(Notification.EXTRA_LARGE_ICON) != null) {
										info.setNotificationIcon((Bitmap) s
												.getNotification().extras
												.getParcelable(Notification.EXTRA_LARGE_ICON));
									}
									info.setIsClearable(s.isClearable());
									info.setPendingIntent(s
											.getNotification().contentIntent);
									info.setNotification(s);
									info.setTag(s.getTag());
									info.setId(s.getId());
									info.setKey(s.getKey());
									notificationIds.add(info.getId());
									notifications.add(info);
								}
							} else {
								for (int i = 0; i < NotificationMonitorService.notifications
										.size(); i++) {

									StatusBarNotification s = NotificationMonitorService.notifications
											.get(i);
									if (s == null) {
										continue;
									}
									NotificationInfo2 info = new NotificationInfo2();
									info.setNotificationTitle(String.valueOf(s.getNotification().extras
											.getCharSequence(Notification.EXTRA_TITLE)));

									String text = String.valueOf(s
											.getNotification().extras
											.getCharSequence(Notification.EXTRA_TEXT));

									info.setNotificationContent(text);
									info.setPackageName(s.getPackageName());
									if ((Bitmap) s.getNotification().extras
											.getParcelable(Notification.EXTRA_LARGE_ICON) != null) {
										info.setNotificationIcon((Bitmap) s
												.getNotification().extras
												.getParcelable(Notification.EXTRA_LARGE_ICON));
									}
									info.setIsClearable(s.isClearable());
									info.setPendingIntent(s
											.getNotification().contentIntent);
									info.setNotification(s);
									info.setTag(s.getTag());
									info.setId(s.getId());
									notificationIds.add(info.getId());
									notifications.add(info);
								}
							}
							// The adapter is notified first, then the host activity receives the
							// new list size as its notification count.
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							FragmentActivity activity2 = getActivity();
							if (activity2 != null) {
								if (activity2 instanceof ScreenLockProtectActivity) {
									((ScreenLockProtectActivity) activity2).setNotifiCount(notifications
											.size());
								} else if (activity2 instanceof QuickChargingActivity) {
									((QuickChargingActivity) activity2)
											.setNotifiCount(notifications.size());
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
