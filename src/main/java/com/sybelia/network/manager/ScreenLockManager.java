/*
 * Decides when a remote service should launch a quick-charging page and a screen-lock protection
 * page after the screen goes off. One instance, created through initInstance, registers a
 * broadcast receiver for screen and cover events, a call-state listener and an EventBus
 * subscription, and unregister removes them all. Screen-off broadcasts try the charging page
 * directly. EventVpnShowLock events run showScreenLockPage, either at once or through a 100 ms
 * delayed runnable; it passes a chain of gates and then a traffic threshold before launching.
 * Listeners write the shared coverOpen, inCall and screenOff flags that the gates read, while
 * getScreenSettingFromServer stores thresholds in SettingManager and the static getters read them
 * back with defaults.
 */
package com.sybelia.network.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.activity.QuickChargingActivity;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.beans.ScreenLockSchedule;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventVpnShowLock;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.RequestParams;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Final with a private constructor, so instances come only from initInstance, which keeps at most
 * one live manager in the static field.
 */
public final class ScreenLockManager {

    /**
     * Cleared by unregister, so a later initInstance call builds a fresh manager with new
     * registrations.
     */
    private static ScreenLockManager instance = null;
    /**
     * Owns the receiver and listener registrations, and serves as the Context for every broadcast,
     * activity start and settings lookup in the instance methods.
     */
    private WifiRemoteService service;
    /**
     * Starts true, so a device that never sends a cover broadcast passes the cover gates in
     * showQuickChargingPage and showScreenLockPage.
     */
    private boolean coverOpen = true;
    private TelephonyManager telephonyManager;
    /**
     * True while ringing or off-hook and false when idle, as set by the call-state listener; it is
     * read together with isCalling, which checks the foreground app instead.
     */
    public boolean inCall = false;
    /**
     * Written only by the screen receiver and read by the delayed showLockRunnable, so before the
     * first screen-off broadcast the runnable treats the screen as on.
     */
    private boolean screenOff = false;

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            // Ringing also broadcasts the finish-lock-screen action so an open lock page is
            // closed; off-hook and idle only update inCall.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    // finish activity
                    service.sendBroadcast(new Intent("com.sybelia.network.action_finish_lock_screen"));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    break;
                default:
            }
        }
    };

    /**
     * Registers everything unregister later removes: one receiver for screen and cover actions,
     * the call-state listener, and the EventBus subscription that delivers EventVpnShowLock to
     * onEvent.
     */
    private ScreenLockManager(WifiRemoteService service) {
        this.service = service;
        coverOpen = true;
        inCall = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.samsung.cover.OPEN");
        filter.addAction("com.samsung.ssrm.COVER_OPEN");
        filter.addAction("com.huawei.android.cover.STATE");
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        this.service.registerReceiver(screenReceiver, filter);

        // LISTEN_CALL_STATE keeps inCall current; unregister passes the same listener object with
        // LISTEN_NONE to stop it.
        telephonyManager = (TelephonyManager) this.service.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * When a manager is already alive it is returned and the service argument is ignored; only the
     * first call after startup or after unregister uses it.
     */
    public static ScreenLockManager initInstance(WifiRemoteService service) {
        if (instance != null) {
            return instance;
        }
        instance = new ScreenLockManager(service);
        return instance;
    }

    /**
     * Clears the singleton, then detaches the receiver, swallowing the exception thrown for a
     * receiver that is not registered. It also stops call-state callbacks, drops any pending
     * delayed show and leaves EventBus.
     */
    public final void unregister() {
        instance = null;
        try {
            service.unregisterReceiver(screenReceiver);
        } catch (Exception e) { }

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacks(showLockRunnable);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reports a call when the foreground app can handle ACTION_CALL. It collects the package names
     * of every activity resolving that action, then compares them with the first running process
     * name above API 20, or with the top task's top activity package on older releases. Example:
     * if the dialer package is listed and its process comes first in getRunningAppProcesses, the
     * result is true; an empty process or task list leaves it false.
     */
    public final boolean isCalling() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        List<ResolveInfo> list = service.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        boolean isCalling = false;
        if (service !=null && list != null) {
            List<String> callerList = new ArrayList<String>();
            for (ResolveInfo app : list) {
                callerList.add(app.activityInfo.packageName);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfo = manager.getRunningAppProcesses();
                if (procInfo != null && procInfo.size() != 0) {
                    // The first running process is taken as the foreground one; a process name
                    // matches only when it equals a collected package name.
                    String topProc = procInfo.get(0).processName;
                    isCalling = callerList.contains(topProc);
                }
            } else {
                ActivityManager manager = (ActivityManager) service.getSystemService(
                        Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> TaskInfo = manager
                        .getRunningTasks(1);
                if (TaskInfo != null && TaskInfo.size() != 0) {
                    String topActivity = TaskInfo.get(0).topActivity.getPackageName();
                    isCalling = callerList.contains(topActivity);
                }
            }
        }
        return isCalling;
    }

    /**
     * Keeps screenOff and coverOpen current; each cover branch closes an open lock page as soon as
     * the cover reports closed.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOff = false;
                LogUtil.logError("ScreenLock", "ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LogUtil.logError("ScreenLock", "ACTION_SCREEN_OFF");
                // Screen-off is the trigger for the charging page, while the lock page arrives
                // separately through EventVpnShowLock.
                screenOff = true;
                showQuickChargingPage();
            } else if (action.equals("com.samsung.cover.OPEN")) {
                // A missing coverOpen extra defaults to false, so such a broadcast counts as a
                // closed cover; the next two branches read the same extra the same way.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    // finish activity
                    service.sendBroadcast(new Intent("com.sybelia.network.action_finish_lock_screen"));
                }
            } else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    // finish activity
                    service.sendBroadcast(new Intent("com.sybelia.network.action_finish_lock_screen"));
                }
            } else if (action.equals("com.huawei.android.cover.STATE")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    // finish activity
                    service.sendBroadcast(new Intent("com.sybelia.network.action_finish_lock_screen"));
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // This cover action reports an integer state where any non-zero value means
                // closed; 0, including a missing extra, means open.
                boolean closed = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) != 0;
                coverOpen = !closed;
                if (!coverOpen) {
                    // finish activity
                    service.sendBroadcast(new Intent("com.sybelia.network.action_finish_lock_screen"));
                }
            }
        }
    };

    /**
     * Latest cover state from the receiver; true until a cover broadcast says otherwise.
     */
    public final boolean isCoverOpen() {
        return coverOpen;
    }

    /**
     * Starts QuickChargingActivity only when the device is charging, no call is ringing, active or
     * in the foreground, the quick-charge option is on and the cover is open. After a launch it
     * marks the page as shown in AppUtils2 and broadcasts the screen-boost action. A failed launch
     * is printed and swallowed, so the screen-off receiver keeps working.
     */
    public final void showQuickChargingPage() {
        if (service.isCharging() && !inCall && !isCalling() && AppUtils2.isQuickChargeOn(service)
                && coverOpen) {
            try {
                final Intent intent = new Intent();
                // NEW_TASK is required because the activity is started from a service context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(service, QuickChargingActivity.class);
                service.startActivity(intent);
                AppUtils2.setQuickChargeShown(service, true);
                service.sendBroadcast(new Intent("com.sybelia.network.ACTION_SCREEN_BOOST"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * EventBus delivers EventVpnShowLock here through the onEvent naming convention. With the
     * screen-off switch at 1, its default, the screen state is read from PowerManager at once; any
     * other value defers to showLockRunnable, which relies on the receiver's screenOff flag. In
     * the immediate branch a lit screen is reported without counting a failure, whereas the
     * deferred branch counts it.
     */
    public final void onEvent(EventVpnShowLock message) {
        // Each event is logged to analytics in its own short session.
        FlurryAgent.onStartSession(service.getBaseContext());
        FlurryAgent.logEvent("锁屏(Service) -onEvent");
        FlurryAgent.onEndSession(service.getBaseContext());

        if (ScreenLockManager.getSwitchScreenOff(service) == 1) {
            if (isScreenOff(service)) {
                LogUtil.logError("ScreenLock", "onEventVpnShowLock  - run showScreenLockPage");
                showScreenLockPage(service);
            } else {
                showLockBlocked("屏幕未在off状态", false);
                LogUtil.logError("ScreenLock", "onEventVpnShowLock  - screen is not in off status");
            }
        } else {
            // Removing before posting collapses several events within 100 ms into a single check.
            handler.removeCallbacks(showLockRunnable);
            handler.postDelayed(showLockRunnable, 100);
        }
    }

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the manager and the runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable showLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (screenOff) {
                LogUtil.logError("ScreenLock", "onEventVpnShowLock  - run showScreenLockPage");
                showScreenLockPage(service);
            } else {
                showLockBlocked("屏幕未在off状态", true);
                LogUtil.logError("ScreenLock", "onEventVpnShowLock  - screen is not in off status");
            }
        }
    };

    /**
     * Runs the gates in order and returns at the first that fails, reporting the reason through
     * showLockBlocked. Gates that pass true count a failure while the VPN is off, which feeds the
     * compensation rule below; the interval, daily-cap and time-slot gates pass false, so routine
     * throttling never earns compensation. Only when every gate passes does reachesThreshold
     * decide whether ScreenLockProtectActivity starts.
     */
    private void showScreenLockPage(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection-type event is built only to ask whether the active network is mobile; the
        // lock page is shown only on mobile data.
        EventConnectionTypeChanged event = new EventConnectionTypeChanged(
                connManager.getActiveNetworkInfo());
        if (!event.isMobile()) {
            LogUtil.logError("ScreenLock",
                    "showScreenLockPage - not connect mobileNet, connectType is "
                            + event.type);
            showLockBlocked("未连接移动网络", true);
            return;
        }

        if (!NetControlManager.getInstance(
                service.getApplicationContext())
                .isSuppertNMVPN()) {
            LogUtil.logError("ScreenLock", "showScreenLockPage - don't SuppertNMVPN");
            showLockBlocked("不支持VPN防火墙", true);
            return;
        }
        // Both checks are needed: inCall covers ringing and off-hook states from the listener,
        // while isCalling covers a call app in the foreground.
        if (isCalling() || inCall) {
            LogUtil.logError("ScreenLock", "showScreenLockPage -isCalling");
            showLockBlocked("isCalling", true);
            return;
        }

        // The charging page takes priority; the boost broadcast is sent here as well, as in
        // showQuickChargingPage.
        if (AppUtils2.isQuickChargeShowing(context)) {
            // quickCharge优先展示
            LogUtil.logError("ScreenLock", "showScreenLockPage - quickCharging is showing");
            showLockBlocked("QuickCharge优先展示", true);
            service.sendBroadcast(new Intent("com.sybelia.network.ACTION_SCREEN_BOOST"));
            return;
        }

        if (coverOpen == false) {
            LogUtil.logError("ScreenLock", "showScreenLockPage -saverActivity isn't null or cover not Open");
            showLockBlocked("!CoverOpen", true);
            return;
        }

        // Applies in both VPN modes: the page waits at least 30,000 ms after the last
        // presentation. Example: last shown at t and now t+20,000 ms gives an interval of 20,000,
        // below 30,000, so it returns without counting a failure.
        long lastLockPresentTime = AppUtils2.getLastScreenLockPresentTime(service);
        long showAgainInterval = System.currentTimeMillis() - lastLockPresentTime;
        // 解锁后 不再弹 时间段 30s
        if (showAgainInterval < 30000L) {
            LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(false) --page showAgain less 30s");
            showLockBlocked("解锁→显示间隔<30s", false);
            return;
        }

        // With the VPN enabled the whole throttling block below is skipped, and the page depends
        // only on reachesThreshold.
        final NetControlManager manager = NetControlManager.getInstance(service.getApplicationContext());
        boolean vpnMode = manager.isEnableNMVPN();
        if (!vpnMode) {
            //VPN开启时强制显示，不在限制之内
            boolean isAccessVpnToday = manager.isAccessVpnToday();
            // Once the VPN was accessed today, the VPN-off page is not shown again that day.
            if (isAccessVpnToday) {
                LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(false) --isAccessVpnToday");
                showLockBlocked("未开启-isAccessVpnToday", false);
                return;
            }

            // Both this gap and the firewall-dialog gap use 7,200,000 ms (two hours), so the page
            // waits two hours after its own last showing and after the last firewall reminder
            // dialog.
            long lastOffLockShowTime = AppUtils2.getLastScreenOffLockPresentTime(context);
            showAgainInterval = System.currentTimeMillis()
                    - lastOffLockShowTime;
            // 未开启提示，2个小时至少间隔
            if (showAgainInterval < 7200000L) {
                LogUtil.logDebug("ScreenLock",
                        "showScreenLockPageImp(false) --page(firewall_off) showAgain less 2h");
                showLockBlocked("未开启-解锁→显示间隔<2h", false);
                return;
            }

            long lastFwRemindDialogShowTime = AppUtils2.getLastFirewallRemindDialogTime(service);
            long dialogShowInterval = System.currentTimeMillis() - lastFwRemindDialogShowTime;
            if (dialogShowInterval < 7200000L) {
                LogUtil.logDebug("ScreenLock",
                        "showScreenLockPageImp(false) -- last FirewallRemindDialog show less 2h");
                showLockBlocked("未开启-防火墙对话框弹出<2h", false);
                return;
            }

            // 未开启提示，每天显示的次数，每天配置
            int todayFrequency = AppUtils2.getTodayScreenLockShowFrequency(context);
            // Daily cap from the server's times_day setting, default 1; with the default, the
            // first showing of the day blocks every later one.
            int allowTimes = getOffShowTimesDay(context);
            LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(?) --todayShow:" + todayFrequency
                    + " times, maxShow:" + allowTimes + " times");
            if (todayFrequency >= allowTimes) {
                showLockBlocked("未开启-超过显示次数", false);
                LogUtil.logDebug("ScreenLock",
                        "showScreenLockPageImp(false) --today show too much");
                return;
            }

            // Hour 0 to 23 in the device's default time zone, checked against the configured show
            // slots.
            int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // 补偿功能，当天显示失败次数达到补偿次数时，在规定时间段之外也执行正常显示逻辑
            boolean isCompensate = false;
            // Compensation example: with the default of 15, once 15 failures are counted today the
            // time-slot gate is bypassed. The count grows only through showLockBlocked calls that
            // pass true while the VPN is off.
            int failedTimes = AppUtils2.getTodayShowFailedFrequency(context);
            final int compensationTimes = getCompensateTimes(context);
            if (failedTimes >= compensationTimes) {
                isCompensate = true;
            }

            // 当不在展示时间段内，并且不是补偿时间时，直接返回
            if (!isCompensate && !ScreenLockManager.isBetweenShowSlot(context, currHour)) {
                showLockBlocked("未开启-未在规定时间段", false);
                LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(false) --time is out of ShowTimeDurings");
                return;
            }
        }

        // Show time is recorded only for the VPN-off page, and a launch failure is printed and
        // swallowed without counting a failure.
        if (reachesThreshold(manager, vpnMode)) {
            LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(true)");
            try {
                final Intent intent2 = new Intent();
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.setClass(context, ScreenLockProtectActivity.class);
                context.startActivity(intent2);
                if (!vpnMode) {
                    AppUtils2.setLastScreenOffLockShowTime(context);
                }
                LogUtil.logError("ScreenLock", "showScreenLockPageImp -start ScreenLockProtectActivity");

                if (service != null) {
                    FlurryAgent.onStartSession(service.getBaseContext());
                    FlurryAgent.logEvent("锁屏(Service) -显示成功");
                    FlurryAgent.onEndSession(service.getBaseContext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            LogUtil.logDebug("ScreenLock", "showScreenLockPageImp(false) --unreach Threshold");
            // Falling short of the threshold counts as a failure, so repeated low-traffic
            // screen-offs can build up compensation.
            showLockBlocked("未达到显示阀值", true);
        }
    }

    /**
     * Uses the three-value setting array: index 0 is the traffic threshold with the VPN on, index
     * 1 the blocked-count threshold, index 2 the traffic threshold with it off. With the VPN on,
     * enough traffic or enough blocked attempts summed over all apps suffices; with it off, only
     * traffic counts. Example with defaults: VPN on, traffic 300,000 is below 500,000, but block
     * counts {a=0, b=2} sum to 2, at least 1, so true; VPN off, traffic 60,000 reaches 50,000 and
     * also gives true.
     */
    private boolean reachesThreshold(final NetControlManager manager, boolean vpnMode) {
        boolean reachesThreshold = false;
        long[] sets = getLockSetting(service);
        Object[] datas = ScreenLockManager
                .getLastLockDataFlow(manager, service);
        // Index 0 holds the summed traffic as a Long; the app count at index 1 is not used here.
        long totalFlow = (Long) datas[0];
        int blockCount = 0;

        if (vpnMode) {
            if (totalFlow >= sets[0]) {
                reachesThreshold = true;
            } else {
                Map<String, Integer> appBlockCountMap = manager.getBlockAppAndCount();
                if (appBlockCountMap != null) {
                    for (String key : appBlockCountMap.keySet()) {
                        blockCount += appBlockCountMap.get(key);
                    }
                }
                if (blockCount >= sets[1]) {
                    reachesThreshold = true;
                }
            }
        } else {
            if (totalFlow >= sets[2]) {
                reachesThreshold = true;
            }
        }
        return reachesThreshold;
    }

    /**
     * Reads today's year and day of year before reusing the same Calendar for the given time, so
     * this order of calls matters. Comparing both fields keeps the same day of a different year
     * from matching: the same day-of-year one year earlier differs in YEAR and gives false.
     */
    public static boolean isToday(long time) {
        boolean isToday = false;
        Calendar now = Calendar.getInstance();
        int todayYear = now.get(Calendar.YEAR);
        int todayDayInYear = now.get(Calendar.DAY_OF_YEAR);
        now.setTimeInMillis(time);
        int yearShow = now.get(Calendar.YEAR);
        int dayInYearShow = now.get(Calendar.DAY_OF_YEAR);

        if (todayYear == yearShow && todayDayInYear == dayInYearShow) {
            isToday = true;
        }
        return isToday;
    }

    /**
     * 得到当前流量 和 上一次锁屏后使用了mo流量
     */
    public static Object[] getLastLockDataFlow(NetControlManager manager,
                                               Context mContext) {
        // Sums every non-null value from getAppData into one total and returns it with the map
        // size as {Long total, Integer entry count}; a null map gives {0, 0}. Example: {a=1200,
        // b=null, c=800} returns {2000, 3}.
        long nowFlow = 0, lastScreenOffLockFlow;
        // A null manager is replaced by the shared instance, so callers may pass null.
        if (manager == null) {
            manager = NetControlManager.getInstance(mContext.getApplicationContext());
        }
        // 上次锁屏内 使用过的流量
        Map<String, Long> lastDataFlow = manager.getAppData();
        int count = 0;
        if (lastDataFlow != null) {
            count = lastDataFlow.size();
            for (Long value : lastDataFlow.values()) {
                if (value != null) {
                    nowFlow += value;
                }
            }
        }
        lastScreenOffLockFlow = nowFlow;
        return new Object[]{lastScreenOffLockFlow, count};
    }

    /**
     * 屏幕已经灭屏
     */
    public static boolean isScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // isInteractive is used above API 19 and the older isScreenOn at or below it; either way a
        // display that is not on counts as off.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            boolean isScreenOn = powerManager.isInteractive();
            if (!isScreenOn) {
                return true;
            }
        } else {
            boolean isScreenOn = powerManager.isScreenOn();
            if (!isScreenOn) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取锁屏配置
     */
    public static void getScreenSettingFromServer(final Context context) {
        // Fetches the lock-page configuration asynchronously and stores it in SettingManager under
        // the keys the static getters below read, with matching defaults. The request sends the
        // JSON built by makeBasicParam4Json plus the action name, and v is an MD5 of that JSON
        // text with a fixed suffix. If the basic parameters cannot be added, nothing is sent.
        LogUtil.logDebug("ScreenLock", "getScreenSettingFromServer");
        String url = "http://api.example/view/portal/api.php";
        Map<String, String> params = new HashMap<String, String>();
        final JSONObject json = new JSONObject();
        AQuery query = new AQuery(context);
        try {
            json.put("action", "lock_controller");
            boolean result = RequestParams.makeBasicParam4Json(context, json);
            if (result) {
                params.put("data", json.toString());
                params.put("v", AppUtils.MD5Encode(json.toString() + "_SALT_PLACEHOLDER"));
                LogUtil.logDebug("lock_controller", "ajax = " + url);
                query.ajax(url, params, JSONObject.class,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject data, AjaxStatus status) {
                                // A null response is ignored, and the previously stored settings
                                // stay in effect.
                                LogUtil.logDebug("lock_controller", "callback json:" + (data != null ? data.toString() : "null"));
                                if (data != null) {
                                    try {

                                        JSONObject status_json = data.getJSONObject("status");
                                        int status_code = status_json.getInt("code");
                                        // Only status code 0 is applied. Values are written one at
                                        // a time, so if a later key is missing, the JSONException
                                        // is caught after the earlier keys were already saved.
                                        if (status_code == 0) {
                                            ApplicationEx ctx = ApplicationEx.getInstance();
                                            if (ctx != null) {
                                                SettingManager settings = ctx.getSettingManagerInstance(context);
                                                JSONObject settingJson = data.getJSONObject("data");
                                                // 读取服务端配置
                                                int flow = settingJson.getInt("flow");

                                                // Server flow values are multiplied by 1000 before
                                                // storage; example: flow 500 becomes 500,000, the
                                                // same as the getLockSetting default.
                                                long last_flow = flow * 1000;
                                                settings.setLong("lock_controller_flow", last_flow);
                                                int prevent_times = settingJson
                                                        .getInt("prevent_times");
                                                settings.setInt(
                                                        "lock_controller_prevent_times",
                                                        prevent_times);
                                                flow = settingJson.getInt("flow_none");
                                                int flow_none = flow * 1000;
                                                settings.setLong(
                                                        "lock_controller_flow_disable",
                                                        flow_none);

                                                int times_day = settingJson
                                                        .getInt("times_day");
                                                settings.setInt(
                                                        "lock_controller_times_day",
                                                        times_day);
                                                // Stored as raw text; isBetweenShowSlot later hands
                                                // it to ScreenLockSchedule.
                                                String times_show = settingJson
                                                        .getString("time_show");
                                                settings.setString(
                                                        "lock_controller_times_show",
                                                        times_show);

                                                int compensate_times = settingJson
                                                        .getInt("times_compensate");
                                                settings.setInt(
                                                        "lock_controller_times_compensate",
                                                        compensate_times);

                                                int switchfor4x = settingJson
                                                        .getInt("switch4x");
                                                settings.setInt(
                                                        "lock_controller_switchfor4",
                                                        switchfor4x);

                                                int delayshow = settingJson
                                                        .getInt("delayshow");
                                                settings.setInt(
                                                        "lock_controller_delayshow",
                                                        delayshow);

                                                int switchScreenOff = settingJson
                                                        .getInt("switchscreenoff");
                                                settings.setInt(
                                                        "lock_controller_swtich_screenoff",
                                                        switchScreenOff);

                                                int protectKill = settingJson
                                                        .getInt("protectkill");
                                                settings.setInt(
                                                        "lock_controller_protectkill",
                                                        protectKill);

                                                // 远程配置的是否当日 更新生效
                                                settings.setInt(
                                                        "lock_enable_day", AppUtils
                                                                .getTodayDayInYear());

                                                // 防火墙对话框弹出开关
                                                int swithFirewallDialog = settingJson
                                                        .getInt("switch_firewall_dialog");
                                                settings.setInt("switch_firewall_dialog", swithFirewallDialog);

                                                // 防火墙对话框 每天弹出次数
                                                int times = settingJson.getInt
                                                        ("firewall_dialog_times_day");
                                                settings.setInt("firewall_dialog_times_day", times);

                                                LogUtil.logDebug("lock_controller", "parse success, flow:" + last_flow
                                                        + ", prevent_times:" + prevent_times
                                                        + ", flow_none:" + flow_none
                                                        + ", times_compensate:" + compensate_times
                                                        + ", switchScreenOff:" + switchScreenOff
                                                        + ", protectkill:" + protectKill
                                                        + ", times_day:" + times_day + ", time_show:"
                                                        + times_show + ", switchfor4: " + switchfor4x
                                                );
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        });
            } else {
                LogUtil.logDebug("lock_controller", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {traffic threshold with VPN on, blocked-count threshold, traffic threshold with VPN
     * off}. It defaults to {500,000, 1, 50,000} when there is no application instance or settings
     * manager; the int count is widened into the long array.
     */
    public static long[] getLockSetting(Context context) {
        long mFlow = 500 * 1000;
        int mPrevent_times = 1;
        long mFlow_none = 50 * 1000;
        long[] result = new long[]{mFlow, mPrevent_times, mFlow_none};
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                mFlow = settings.getLong("lock_controller_flow", 500 * 1000);
                mPrevent_times = settings.getInt("lock_controller_prevent_times", 1);
                mFlow_none = settings.getLong("lock_controller_flow_disable", 50 * 1000);
            }
        }
        result[0] = mFlow;
        result[1] = mPrevent_times;
        result[2] = mFlow_none;
        return result;
    }

    /**
     * Daily cap for the VPN-off page, default 1 when no settings are available.
     */
    public static int getOffShowTimesDay(Context context) {
        int maxShow = 1;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                maxShow = settings.getInt("lock_controller_times_day", 1);
            }
        }
        return maxShow;
    }

    /**
     * Passes the time_show string from the server, or null when settings are unavailable, to
     * ScreenLockSchedule, which decides whether the hour falls inside a show slot.
     */
    public static boolean isBetweenShowSlot(Context context, int currHourInDay) {
        String str = null;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                str = settings.getString("lock_controller_times_show", null);
            }
        }

        ScreenLockSchedule s = new ScreenLockSchedule(str);
        return s.isBetween(currHourInDay);
    }

    /**
     * Stored switch4x value, default 1 when no settings are available.
     */
    public static int getSwitchFor4(Context context) {
        int switchFor4x = 1;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                switchFor4x = settings.getInt("lock_controller_switchfor4", 1);
            }
        }
        return switchFor4x;
    }

    /**
     * Stored delayshow value, default 4 when no settings are available.
     */
    public static int geDelayShow(Context context) {
        int delayShow2 = 4;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                delayShow2 = settings.getInt("lock_controller_delayshow", 4);
            }
        }
        return delayShow2;
    }

    // 锁屏显示次数补偿
    public static int getCompensateTimes(Context context) {
        // Default of 15 failures; showScreenLockPage compares today's failure count with this
        // value.
        int times = 15;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                times = settings.getInt("lock_controller_times_compensate", 15);
            }
        }
        return times;
    }

    /**
     * At 1, the default, onEvent checks PowerManager at once; any other value routes the check
     * through the 100 ms runnable.
     */
    public static int getSwitchScreenOff(Context context) {
        int switchScreenOff = 1;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                switchScreenOff = settings.getInt("lock_controller_swtich_screenoff", 1);
            }
        }
        return switchScreenOff;
    }

    /**
     * Stored protectkill value, default 1 when no settings are available.
     */
    public static int getProtectKill(Context context) {
        int protectKill = 1;
        ApplicationEx ctx = ApplicationEx.getInstance();
        if (ctx != null) {
            SettingManager settings = ctx.getSettingManagerInstance(context);
            if (settings != null) {
                protectKill = settings.getInt("lock_controller_protectkill", 1);
            }
        }
        return protectKill;
    }

    /**
     * Reports why a lock page was not shown as an analytics event. When statisticFailure is true
     * and the VPN is off, it also adds one to today's failure count, which drives compensation.
     * With the VPN on, nothing is counted, because compensation is checked only on the VPN-off
     * path.
     */
    private void showLockBlocked(String detail, boolean statisticFailure) {
        if (service != null) {
            if (statisticFailure) {
                // 防火墙未开启时统计失败频次
                boolean vpnEnable = NetControlManager.getInstance(service.getApplicationContext()).isEnableNMVPN();
                if (!vpnEnable) {
                    AppUtils2.writeTodayShowFailedFrequency(service);
                }
            }

            FlurryAgent.onStartSession(service.getBaseContext());
            FlurryAgent.logEvent("锁屏(Service) -显示被阻止:" + detail);
            FlurryAgent.onEndSession(service.getBaseContext());
        }
    }
}
