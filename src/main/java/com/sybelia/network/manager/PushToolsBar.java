/*
 * Posts the app's own notifications and a news-and-weather screen in response to EventBus events,
 * and limits how often they appear. Each onEvent handler first asks a gate (stopPushTools or
 * stopNewsToast) whether to stay quiet. The gate reads and updates the timestamps and per-day
 * counters kept in the "remote_service_config" SharedPreferences. If the gate allows it, the
 * handler builds a RemoteViews notification, mostly through showPushToolsBar, then records its own
 * feature time and the shared last-push time. onCreate must run before any handler, because it
 * sets the context and package manager and registers for sticky events. The news path runs from
 * connectWifiNewsToast, through an optional article request and a main-looper Handler, into
 * showNewsToast, with isPreparing blocking overlapping runs.
 */
package com.sybelia.network.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.database.HubiiDatabase;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.domain.TrafficSummary;
import com.sybelia.network.eventbus.message.AppConnectInfo;
import com.sybelia.network.eventbus.message.EventHubiiListResponse;
import com.sybelia.network.eventbus.message.EventNotificationCpuInfo;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.EventToosBarIsShow;
import com.sybelia.network.eventbus.message.EventTypedStats;
import com.sybelia.network.eventbus.message.EventWeakerSignal;
import com.sybelia.network.eventbus.message.NetControlEvent;
import com.sybelia.network.eventbus.message.TrafficCounters;
import com.sybelia.network.eventbus.message.TypedAppInfoEvent;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NotifyReporter;
import com.sybelia.network.view.WeatherToastView;
import com.sybelia.network.weather.Address;
import com.sybelia.network.weather.WeatherManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Apart from the context, the two system services and the two news-run fields, this object keeps
 * no state. Every throttle value lives in SharedPreferences, so the limits carry over when a new
 * instance is created and registered.
 */
public final class PushToolsBar {
    private boolean isEnabled = true;
    private Context context;
    /**
     * Used to turn a package name into a readable app label in the mobile-traffic and lock-app
     * handlers. It is only set in onCreate.
     */
    private PackageManager pm;
    /**
     * Set in onCreate and fetched again before each post. cancelNotification uses it without
     * fetching it, so cancelling before onCreate would hit a null reference.
     */
    private NotificationManager nm;

    /**
     * True while a news-screen run is under way. connectWifiNewsToast raises it. It is lowered on
     * each failure branch, or one second after the news screen has been launched, so a second WiFi
     * event during that window is ignored.
     */
    Boolean isPreparing = Boolean.valueOf(false);
    /**
     * Records when the latest news run began. It is written together with raising isPreparing.
     */
    long lastNewsRequestTime = 0;

    /**
     * Must run before any event arrives. registerSticky also delivers the latest sticky event of
     * each subscribed type straight away, so a handler can fire during this call, before nm is
     * assigned below. The isRegistered check keeps a repeated onCreate from registering the same
     * subscriber twice, which EventBus rejects.
     */
    public final void onCreate(Context c) {
        this.context = c;
        pm = this.context.getPackageManager();

        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().registerSticky(this);
        }

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * After this no onEvent method is invoked. The fields keep their values, so cancelNotification
     * and the gates can still be called directly.
     */
    public final void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);

    }

    /**
     * Builds and posts one notification whose texts, button and click target depend on pushType:
     * 12 for CPU, 2 for weak signal, 5 for background traffic, 3 for mobile traffic, 10 for
     * background connections, 7 for data plan. pushType is both the notification id and the
     * PendingIntent request code, so a new push of the same type replaces the old one. Any other
     * value posts nothing. Cases 5, 3, 10 and 7 read dataBottom, and case 12 reads apps, so those
     * arguments must not be null for them.
     */
    public final void showPushToolsBar(int pushType, TrafficSummary dataBottom, HashMap<String, Long> apps) {

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Lollipop and later use the white layout, older releases the dark one. Both must define
        // ll_root, tv_push_title, tv_push_content and btn_function, because every branch below
        // writes those ids.
        int layoutRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.push_tools_bar_white : R.layout.push_tools_bar_back;
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutRes);
        // RemoteViews has no dedicated setter for this, so setLayoutDirection is called by name
        // through setInt. This mirrors the custom layout for right-to-left locales.
        int direction = LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        view.setInt(R.id.ll_root, "setLayoutDirection", direction);

        CharSequence title = "";
        CharSequence content = null;
        CharSequence btn = "";
        // Tag handed to the target screen so it can tell which notification was tapped. It is
        // separate from the "show_..." tag reported to NotifyReporter when the notification is
        // posted.
        String NOTIFICATION_FLAG = "";
        // Turns true only in a branch that has filled in the title, content, button and intentP.
        // It stays false for an unknown pushType, or for case 7 with an unknown inner type, and
        // then nothing is posted.
        boolean hanleNotification = false;
        PendingIntent intentP = null;
        switch (pushType) {
            case 12:
                // Map.get returns a Long that is auto-unboxed into a long. A missing "cpu_percent"
                // key therefore throws a NullPointerException. onEvent(EventNotificationCpuInfo)
                // always puts that key.
                long percent = apps.get("cpu_percent");
                String notiTitle = context.getResources().getString(R.string.cpu_notification_title, AppUtils.formatNumber(context, percent));
                // The string resource may carry markup around the formatted percent, hence
                // Html.fromHtml. The content line below is plain text.
                title = Html.fromHtml(notiTitle);

                String describe = context.getResources().getString(R.string.cpu_notification_describe);
                content = describe;

                btn = context.getResources().getString(R.string.push_btn_repair);
                view.setTextViewText(R.id.tv_push_title, title);
                view.setTextViewText(R.id.tv_push_content, content);
                view.setTextViewText(R.id.btn_function, btn);
                NOTIFICATION_FLAG = "click_notification_cpu";
                hanleNotification = true;
                Intent intent = ActivityIntents.getProcessInfoIntentNotify(context, NOTIFICATION_FLAG, true);
                NotifyReporter.postShowNotifyCation(context, "show_notification_cpu");
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code,
                // so the tap always carries this push's extras and not a stale set.
                intentP = PendingIntent.getActivity(context, pushType, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // The boost red point is raised for the CPU, background traffic, mobile traffic
                // and background connection pushes, the four that open boost-style screens.
                RedpointManager.getInstance(context).tryShowRedpointModBoost();
                break;

            case 2:
                title = context.getResources().getString(R.string.push_wifi_conn_weak_signals_title);
                content = context.getResources().getString(R.string.push_wifi_conn_weak_signalst_content);
                view.setTextViewText(R.id.tv_push_title, title);
                view.setTextViewText(R.id.tv_push_content, content);
                btn = context.getText(R.string.push_btn_strengthen);
                view.setTextViewText(R.id.btn_function, btn);
                NOTIFICATION_FLAG = "click_notification_weak_signals";
                hanleNotification = true;
                Intent signStrengIntent = ActivityIntents.getCheckAllIntent(context,
                        1,
                        3,
                        true, NOTIFICATION_FLAG, true);
                NotifyReporter.postShowNotifyCation(context, "show_notification_weak_signals");
                intentP = PendingIntent.getActivity(context, pushType, signStrengIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                break;

            case 5:
                // onEvent(TypedAppInfoEvent) type 2 sets this count to the number of apps in the
                // event map. Above 1 it uses the plural string, exactly 1 the singular string, and
                // 0 or less the plain zero text. For example, 3 apps give
                // push_back_traffic_contents with "3" formatted in.
                int topTrafficCount = dataBottom.getBackTrafficTop();
                title = context.getResources().getString(R.string.push_back_traffic_title);
                if (topTrafficCount > 1) {
                    String temp = context.getResources().getString(R.string.push_back_traffic_contents, AppUtils.formatNumber(context, topTrafficCount));
                    content = Html.fromHtml(temp);
                } else if (topTrafficCount == 1) {
                    String temp = context.getResources().getString(R.string.push_back_traffic_content, AppUtils.formatNumber(context, topTrafficCount));
                    content = Html.fromHtml(temp);
                } else {
                    content = context.getResources().getString(R.string.push_back_traffic_zero_content);
                }
                view.setTextViewText(R.id.tv_push_title, title);
                view.setTextViewText(R.id.tv_push_content, content);
                btn = context.getText(R.string.push_btn_repair);
                view.setTextViewText(R.id.btn_function, btn);
                NOTIFICATION_FLAG = "click_notification_back_traffic";
                hanleNotification = true;
                // The per-app map from the event is handed to the boost screen. The 5 matches this
                // push type.
                Intent backTrafficIntent = ActivityIntents.getSpeedBoostIntent(context, NOTIFICATION_FLAG, apps, 5, true);
                NotifyReporter.postShowNotifyCation(context, "show_notification_back_traffic");
                intentP = PendingIntent.getActivity(context, pushType, backTrafficIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                RedpointManager.getInstance(context).tryShowRedpointModBoost();
                break;

            case 3:
                // onEvent(TypedAppInfoEvent) type 1 fills this in from the package label. It is
                // the only value this branch reads from dataBottom.
                String appName = dataBottom.getTrafficTopAppName();
                title = context.getResources().getString(R.string.push_3g_4g_traffic_title);
                String temp = context.getResources().getString(R.string.push_3g_4g_traffic_content, appName);
                content = Html.fromHtml(temp);
                view.setTextViewText(R.id.tv_push_title, title);
                view.setTextViewText(R.id.tv_push_content, content);
                btn = context.getText(R.string.push_btn_repair);
                view.setTextViewText(R.id.btn_function, btn);
                NOTIFICATION_FLAG = "click_notification_3g_4g_traffic";
                hanleNotification = true;
                Intent mobileTrafficIntent = ActivityIntents.getSpeedBoostIntent(context, NOTIFICATION_FLAG, apps, 3, true);
                NotifyReporter.postShowNotifyCation(context, "show_notification_3g_4g_traffic");
                intentP = PendingIntent.getActivity(context, pushType, mobileTrafficIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Red point from Wifi Speed boost modular feature
                RedpointManager.getInstance(context).tryShowRedpointModBoost();
                break;

            case 10:
                // Both values come from onEvent(AppConnectInfo). Here the app name and the
                // connection count go into the title, and the content is a fixed string.
                String appCName = dataBottom.getTrafficTopAppName();
                int conut = dataBottom.getConnectCount();
                title = Html.fromHtml(context.getResources().getString(R.string.push_back_connect_title, appCName, AppUtils.formatNumber(context, conut)));
                content = context.getResources().getString(R.string.push_back_connect_contents);
                view.setTextViewText(R.id.tv_push_content, content);
                view.setTextViewText(R.id.tv_push_title, title);
                btn = context.getText(R.string.push_back_connect_button);
                view.setTextViewText(R.id.btn_function, btn);
                NOTIFICATION_FLAG = "click_notification_back_connect";
                hanleNotification = true;
                Intent connectIntent = ActivityIntents.getSpeedBoostIntent(context, NOTIFICATION_FLAG, apps, 10, true);
                NotifyReporter.postShowNotifyCation(context, "show_notification_back_connect");
                intentP = PendingIntent.getActivity(context, pushType, connectIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Red point from Wifi Speed boost modular feature
                RedpointManager.getInstance(context).tryShowRedpointModBoost();
                break;

            case 7:
                // The inner type set by onEvent(EventTypedStats): 1 means no data plan is set and
                // 2 means the plan is overused. Any other value leaves isInner false, so nothing
                // is posted.
                int pushContentType = dataBottom.getPushType();
                boolean isInner = false;

                switch (pushContentType) {
                    case 1:
                        long todayFlow = dataBottom.getlTodayFlow();
                        // Builds today's traffic ranking, fills in app info, then sorts it with
                        // RECENT_TRAFFIC_ORDER. The code then treats the first entry as the top
                        // app. An empty list leaves the name empty and the traffic at 0.
                        ArrayList<TrafficRankInfo> rankInfoList = TrafficRankManager.getInstance(context).getRankInfoListToday();
                        TrafficRankInfo.fillAppInfo2(rankInfoList, TrafficRankInfo.createOsAAndRemoveList(context), context);
                        Collections.sort(rankInfoList, TrafficRankInfo.RECENT_TRAFFIC_ORDER);

                        String topAppName = "";
                        long topTraffic = 0;
                        if (rankInfoList.size() > 0) {
                            TrafficRankInfo topInfo = rankInfoList.get(0);
                            topAppName = topInfo.label;
                            topTraffic = topInfo.recentTraffic;
                        }


                        // 1024 * 1024 is 1,048,576 bytes. A top app above that gets the
                        // app-specific title. For example, an app at 2 MiB is named with its
                        // formatted size, while one at 800 KB falls back to the generic title and
                        // a content line showing today's total flow.
                        if (!topAppName.isEmpty() && topTraffic > 1024 * 1024) {
                            // 标题显示应用流量，内容显示未设置流量套餐
                            content = context.getResources().getString(R.string.data_plan_noneset_title);
                            title = Html.fromHtml(context.getResources().getString(R.string.data_plan_noneset_title_app, topAppName, FileSizeUtils.formatFileSize(context, topTraffic)));
                        } else {
                            title = context.getResources().getString(R.string.data_plan_noneset_title);
                            String strContent = context.getResources().getString(R.string.data_plan_noneset_content, FileSizeUtils.formatFileSize(context, todayFlow));
                            content = Html.fromHtml(strContent);
                        }


                        btn = context.getResources().getString(R.string.data_plan_noneset_btn);
                        isInner = true;
                        break;

                    case 2:
                        // The percent is passed as a plain integer format argument. The overused
                        // amount is formatted as a file size before being put into the content.
                        int usePer = dataBottom.getfUsedPercent();
                        String title1_dynamic = context.getResources().getString(R.string.data_plan_overused_title, usePer);
                        title = Html.fromHtml(title1_dynamic);
                        long oveSurPlus = dataBottom.getlSubplus();
                        String content1_dynamic = context.getResources().getString(R.string.data_plan_overused_content, FileSizeUtils.formatFileSize(context, oveSurPlus));
                        content = Html.fromHtml(content1_dynamic);
                        btn = context.getResources().getString(R.string.data_plan_overused_btn);

                        isInner = true;
                        break;

                }

                // Both known inner types share one click flag, one target tab and the request code
                // 7. Only the texts differ.
                if (isInner) {
                    hanleNotification = true;
                    view.setTextViewText(R.id.tv_push_title, title);
                    view.setTextViewText(R.id.tv_push_content, content);
                    view.setTextViewText(R.id.btn_function, btn);

                    NOTIFICATION_FLAG = "click_notification_data_plan";
                    // The flag goes in as an extra because this intent factory takes no flag
                    // argument.
                    Intent dataPlanIntent = ActivityIntents.getMainIntent(context, MainActivity.TAB_DATA_PLAN, true);
                    dataPlanIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
                    NotifyReporter.postShowNotifyCation(context, "show_notification_data_plan");
                    intentP = PendingIntent.getActivity(context, pushType, dataPlanIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                }
                break;

        }

        // Tapping the notification fires intentP, and auto-cancel then removes it. The notify id
        // equals pushType, so a later cancelNotification(pushType) can remove it.
        if (hanleNotification) {
            // The icon is also written to the legacy field after build.
            builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
            Notification notification = builder.build();
            notification.icon = R.drawable.notification_icon;
            nm.notify(pushType, notification);
        }
    }

    /**
     * The id must match the one used in notify, which for showPushToolsBar is pushType. Needs
     * onCreate to have run so that nm is set.
     */
    public final void cancelNotification(int notificationType) {
        nm.cancel(notificationType);
    }

    /**
     * 一小时只展示一条（后台连接、锁屏应用、CPU除外）.
     */
    public final boolean stopPushTools(String lastTimes, String flowTimes, int showLimit) {
        long currentTime = System.currentTimeMillis();
        boolean result = specialsStopPushTools(currentTime);

        if (result) {
            return true;
        }

        // 首先判断1小时内没有push过消息
        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        long lastLockTime = sp.getLong("last_all_push_time", 0);
        // Pushes counted under the background-connection, lock-app and CPU keys skip this hourly
        // gate and only face the per-feature limits below. For example, a CPU push ten minutes
        // after a traffic push still passes here.
        if ((currentTime - lastLockTime) < 3600000L && !flowTimes.equals("back_connections_times") && !flowTimes.equals("lock_apps") && !flowTimes.equals("cpu_usage")) {
            LogUtil.logError("Fast_Network", "1小时限制推送，当前时间：" + currentTime + "上次时间：" + lastLockTime);
            return true;
        }

        boolean isFlow = false;
        Calendar curreanCa = Calendar.getInstance();
        int day = curreanCa.get(Calendar.DAY_OF_YEAR);
        // A key that has never been written defaults to exactly 150 minutes ago. The gap test
        // below uses >=, so a feature's first push always passes it.
        long oldTime = sp.getLong(lastTimes, currentTime - 150 * 60 * 1000);
        int push_day = sp.getInt("push_day", 1);
        int timesBack = sp.getInt(flowTimes, 0);

        LogUtil.logError("Fast_Network", "lastTime:" + oldTime + "=========" + "timesBack:" + timesBack + "========" + "curreanTime" + currentTime + "System.currentTimeMillis() - lastTime==" + (currentTime - oldTime));
        // 150 * 60 * 1000 is 9,000,000 ms, which is 150 minutes since this feature's own last
        // push, read from the lastTimes key.
        if (currentTime - oldTime >= 150 * 60 * 1000) {
            int time = curreanCa.get(Calendar.HOUR_OF_DAY);
            // Hours 0 to 6 and 23 suppress the push. For example, 06:59 has hour 6 and is
            // suppressed, while 07:00 is allowed.
            if (time <= 6 || time >= 23) {
                LogUtil.logError("Fast_Network", "时段" + time);
                isFlow = true;
            } else if (flowTimes.equals("times_dataplan_noneset") ||
                    flowTimes.equals("device_protect_times")
            ) {
                // 三天内展示规则
                if (Math.abs(day - push_day) < 3) {
                    LogUtil.logError("Fast_Network", "times_dataplan_noneset 直接返回 day =" + day + " push_day = " + push_day);
                    isFlow = true;
                }
            }

            if (!isFlow) {
                // push_day is one key shared by every feature. Only the calling feature's counter
                // is compared, or reset when the day changes.
                if (day == push_day) {
                    // With showLimit 3 and timesBack 2, the counter becomes 3 and the push is
                    // allowed. The next call on the same day reads 3 and is suppressed.
                    if (timesBack >= showLimit) {
                        LogUtil.logError("Fast_Network", "次数" + timesBack);
                        isFlow = true;
                    } else {
                        context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt(flowTimes, timesBack + 1).commit();
                    }
                } else {
                    // A new day: push_day moves to today and this feature's counter starts at 1,
                    // counting the push about to be shown. These are two separate synchronous
                    // commits.
                    context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt("push_day", day).commit();
                    context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt(flowTimes, 1).commit();
                }
            }
        } else {
            // Less than 150 minutes since this feature's last push.
            isFlow = true;
        }
        return isFlow;

    }

    /**
     * Read-only check with the opposite sense: it returns true when a push may be shown, and it
     * writes nothing. Compared with stopPushTools it has no startup or foreground check, no quiet
     * hours, no exempt keys and no three-day rule. The one-hour gap is applied to every key.
     */
    public static boolean checkShowCondition(String lastTimes, String pushTimes, int maxTimes, Context context) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        SharedPreferences pref = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        long lastPushTimestamp = pref.getLong("last_all_push_time", 0);
        if ((currentTime - lastPushTimestamp) < 3600000L) {
            return result;
        }

        long lastFeatureTime = pref.getLong(lastTimes, currentTime - 150 * 60 * 1000);

        Calendar curreanCa = Calendar.getInstance();
        int currentDay = curreanCa.get(Calendar.DAY_OF_YEAR);

        int lastPushDay = pref.getInt("push_day", 1);

        int pushedTimes = pref.getInt(pushTimes, 0);

        if (currentTime - lastFeatureTime >= 150 * 60 * 1000) {
            // A new day counts as allowed whatever the stored counter says, matching the reset
            // that stopPushTools performs on a new day.
            if (currentDay != lastPushDay) {
                // 每日次数重置
                result = true;
            } else if (pushedTimes < maxTimes) {
                // 还剩次数可以推送
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true to suppress the news screen. It is allowed only during hours 8 and 9 and hours
     * 19 and 20. For example, 09:45 passes and 10:00 does not. It also needs 7,200,000 ms, which
     * is two hours, since the last news screen. Unlike stopPushTools it updates no counters.
     */
    public final boolean stopNewsToast() {
        long currentTime = System.currentTimeMillis();
        boolean result = specialsStopPushTools(currentTime);
        if (result) {
            return true;
        }

        boolean isNews = false;
        Calendar curreanCa = Calendar.getInstance();
        int time = curreanCa.get(Calendar.HOUR_OF_DAY);
        if ((time < 8 || time > 9) && (time < 19 || time > 20)) {
            result = true;
        }
        if (result) {
            return true;
        }

        SharedPreferences pref = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        long lastPushTimestamp = pref.getLong("last_all_news_time", 0);
        if ((currentTime - lastPushTimestamp) < 7200000L) {
            isNews = true;
        }

        return isNews;
    }

    /**
     * Shared first check for both gates. It suppresses during the first 60,000 ms (one minute)
     * after WifiRemoteService was created, and while this app's process is in the foreground.
     */
    private boolean specialsStopPushTools(long curTime) {
        long startTime = WifiRemoteService.getInstance().getCreateTime();
        if (curTime - startTime < 60000L) {
            LogUtil.logDebug("Fast_Network", "specialsStopPushTools- 服务刚启动1分钟之内不处理消息");
            return true;
        } else if (AppUtils2.isProcessForeground(context)) {
            LogUtil.logDebug("Fast_Network", "specialsStopPushTools- processForeground");
            return true;
        }
        return false;
    }

    // 流量消息通知
    public final void onEvent(TypedAppInfoEvent event) {
        // Type 1 is mobile-data traffic, type 2 background traffic and type 3 the news screen. Any
        // other type is ignored.
        int type = event.type;
        Map<String, Long> appInfo = event.appInfo;
        switch (type) {
            case 1:
                LogUtil.logError("PUSHTOOLS", "数据流量消息通知");
                boolean result = stopPushTools("last_time_mobile_traffic", "times_mobile", 3);
                if (result || appInfo == null) return;
                // Uses whichever entry the map's iterator returns first. An empty map would make
                // next() throw NoSuchElementException, so a type 1 event must carry at least one
                // app.
                Map.Entry<String, Long> entry = appInfo.entrySet().iterator().next();
                TrafficSummary trafficSummary = new TrafficSummary();
                String topAppName = "";
                String packageName = entry.getKey().toString();
                try {
                    // If the package can no longer be found, nothing is posted and no timestamp is
                    // written. The counter raised by stopPushTools stays raised.
                    ApplicationInfo appInfo1 = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    topAppName = appInfo1.loadLabel(pm).toString();
                    trafficSummary.setTrafficTopAppName(topAppName);
                    showPushToolsBar(3, trafficSummary, event.appInfo);

                    SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // This key is the lastTimes value passed to stopPushTools above, so the next
                    // mobile-traffic push waits at least 150 minutes.
                    edit.putLong("last_time_mobile_traffic", System.currentTimeMillis()).commit();
                /* 不同的消息发送时间间隔不能少于1小时 */
                    writeLastPushTime();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case 2:
                result = stopPushTools("last_time_back_traffic", "times_back", 3);

                if (!result && appInfo != null) {
                    TrafficSummary trafficSummaryBack = new TrafficSummary();
                    // The notification only shows how many apps were involved. The full map goes
                    // on to the boost screen through showPushToolsBar.
                    trafficSummaryBack.setBackTrafficTop(appInfo.size());
                    showPushToolsBar(5, trafficSummaryBack, event.appInfo);

                    SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("last_time_back_traffic", System.currentTimeMillis()).commit();
                    writeLastPushTime();
                }
                break;

            case 3:
                // The news path has its own gate and writes the news timestamp, not
                // last_all_push_time.
                result = stopNewsToast();
                if (!result) {
                    connectWifiNewsToast();
                }
                break;
        }
    }

    /**
     * Type 2 is an overused plan and type 1 a plan that is not set, each limited to one push a
     * day. Both use the "data_plan_warnning" time key, so either one starts the 150-minute gap for
     * both. Other types do nothing.
     */
    public final void onEvent(EventTypedStats event) {
        TrafficSummary trafficSummary = new TrafficSummary();
        boolean result;
        boolean isInner = false;
        LogUtil.logError("Fast_Network", "EventDataPlanWarning =" + event.type);
        switch (event.type) {
            case 2:
                trafficSummary.setPushType(2);
                result = stopPushTools("data_plan_warnning", "times_dataplan_overused", 1);
                if (result) return;
                isInner = true;
                break;
            case 1:
                trafficSummary.setPushType(1);

                result = stopPushTools("data_plan_warnning", "times_dataplan_noneset", 1);
                if (result) return;
                isInner = true;
                break;

            default:
                break;
        }

        if (isInner) {
            // The event fields are reused with different meanings: mode is the used percent,
            // bytesIn is what is left of the plan, and bytesOut is today's flow.
            trafficSummary.setfUsedPercent(event.mode);
            trafficSummary.setlSubplus(event.bytesIn);
            trafficSummary.setlTodayFlow(event.bytesOut);
            // apps is null here, which is fine because case 7 in showPushToolsBar never reads it.
            showPushToolsBar(7, trafficSummary, null);
            SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("data_plan_warnning", System.currentTimeMillis()).commit();
            writeLastPushTime();
        }

    }

    /**
     * A once-a-day data-usage summary, shown only between 19:00 and 21:59 (hours 19 to 21). It
     * bypasses stopPushTools, so the hourly gap, quiet hours and counters do not apply. It does
     * not update last_all_push_time either. It uses notification id and request code 6.
     */
    public final void onEvent(TrafficCounters event) {
        if (event == null) {
            return;
        }
        Calendar curreanCa = Calendar.getInstance();
        int time = curreanCa.get(Calendar.HOUR_OF_DAY);
        LogUtil.logError("Fast_Network", "monitor hour =" + time);
        if (time >= 19 && time <= 21) {
            long strFlow = 0;
            strFlow = TrafficRankManager.getInstance(context).getTodayValue();
            // The ranking manager's total for today is preferred. The event's count is used only
            // when that total is 0.
            if (strFlow == 0) {
                // 统计为0时使用事件中的流量
                strFlow = event.todayBytes;
            }

            int dataSize = 0;
            // The number of ranked apps is counted after fillAppInfo2 has run. A null list leaves
            // the count at 0, which selects the title without an app count.
            ArrayList<TrafficRankInfo> mTrafficRankList = TrafficRankManager.getInstance(context.getApplicationContext()).getRankInfoListToday();
            if (mTrafficRankList != null) {
                TrafficRankInfo.fillAppInfo2(mTrafficRankList, TrafficRankInfo.createOsAAndRemoveList(context), context);
                dataSize = mTrafficRankList.size();
            }

            CharSequence title = "";
            // With no traffic at all, the title stays as the empty literal and the check below
            // posts nothing.
            if (strFlow > 0) {
                if (dataSize > 0) {
                    String flow = FileSizeUtils.formatFileSize(context, strFlow);
                    Spanned strTitle = Html.fromHtml(context.getString(R.string.data_usage_today_title_apps, dataSize, flow));
                    title = strTitle;
                } else {
                    String flow = FileSizeUtils.formatFileSize(context, strFlow);
                    Spanned strTitle = Html.fromHtml(context.getString(R.string.data_usage_today_title, flow));
                    title = strTitle;
                }
            }
            LogUtil.logError("Fast_Network", "monitor strTitle =" + title);

            CharSequence content = "";
            String NOTIFICATION_FLAG = "";
            PendingIntent intentP = null;

            int day = curreanCa.get(Calendar.DAY_OF_YEAR);
            int push_day = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt("push_datausage_day", 1);
            LogUtil.logError("Fast_Network", "monitor day =" + day + " push_day = " + push_day);
            // title.equals("") is true only while title is still the empty literal, because a
            // Spanned never equals a String. push_datausage_day allows one summary per day of the
            // year. For example, after one is posted on day 120, later events on day 120 are
            // skipped.
            if (!title.equals("") && day != push_day) {
                content = context.getString(R.string.data_usage_today_content);
                NOTIFICATION_FLAG = "click_notification_data_usage";
                Intent mobileTrafficIntent = ActivityIntents.getDataUsageReportIntent(context, true);
                mobileTrafficIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
                NotifyReporter.postShowNotifyCation(context, "show_notification_data_usage");
                intentP = PendingIntent.getActivity(context, 6, mobileTrafficIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.push_tools_bar_white : R.layout.push_tools_bar_back;
                RemoteViews view = new RemoteViews(context.getPackageName(), layout);
                int direction = LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
                view.setInt(R.id.ll_root, "setLayoutDirection", direction);
                view.setTextViewText(R.id.tv_push_title, title);
                view.setTextViewText(R.id.tv_push_content, content);

                view.setTextViewText(R.id.btn_function, context.getText(R.string.data_usage_today_btn));
                LogUtil.logError("Fast_Network", "monitor show =");
                builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
                Notification notification = builder.build();
                notification.icon = R.drawable.notification_icon;
                nm.notify(6, notification);

                SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("push_datausage_day", day).commit();
            }
        }
    }

    /**
     * The user setting "is_show_wifi_signal", true by default, can turn this push off entirely.
     * Otherwise at most three a day are allowed, and they post under id 2.
     */
    public final void onEvent(EventWeakerSignal event) {
        SettingManager preferences = new SettingManager(context);

        boolean signalswitch = preferences.getBoolean("is_show_wifi_signal", true);

        if (!signalswitch) {
            return;
        }

        boolean result = stopPushTools("last_time_signal", "times_signal", 3);

        if (!result) {
            showPushToolsBar(2, new TrafficSummary(), null);

            SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("last_time_signal", System.currentTimeMillis()).commit();
            writeLastPushTime();
        }
    }


    public final void onEvent(EventToosBarIsShow event) {
        // Cancels the notification whose id equals the event type, for types 1 and 2 only. Type 2
        // matches the weak-signal push.
        switch (event.getType()) {
            case 1:
                cancelNotification(1);
                break;

            case 2:
                cancelNotification(2);
                break;
        }
    }

    // 后台连接数
    public final void onEvent(AppConnectInfo event) {
        // The "back_connections_times" counter is exempt from the hourly gap in stopPushTools, so
        // only the 150-minute gap, quiet hours and three a day apply.
        if (event == null) {
            return;
        }

        boolean result = stopPushTools("back_connections", "back_connections_times", 3);
        if (result) return;

        TrafficSummary trafficSummaryBack = new TrafficSummary();

        String appName = event.getAppName();
        String pName = event.getpName();
        int connectCount = event.getConnect_count();

        trafficSummaryBack.setTrafficTopAppName(appName);
        trafficSummaryBack.setpName(pName);
        trafficSummaryBack.setConnectCount(connectCount);

        // A single-entry map from package name to connection count, handed to the boost screen in
        // the same way as the traffic pushes.
        HashMap<String, Long> info = new HashMap<>();
        info.put(pName, Long.valueOf(connectCount));

        showPushToolsBar(10, trafficSummaryBack, info);

        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("back_connections", System.currentTimeMillis()).commit();
        writeLastPushTime();
    }

    public final void onEvent(EventNotificationCpuInfo event) {
        // The "cpu_usage" counter is also exempt from the hourly gap. dataBottom is null here,
        // which case 12 tolerates because it reads only the "cpu_percent" entry.
        boolean result = stopPushTools("last_cpu_time", "cpu_usage", 3);
        if (result) return;

        HashMap<String, Long> info = new HashMap<>();
        info.put("cpu_percent", (long) event.percent);
        showPushToolsBar(12, null, info);

        // 推送时间
        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("last_cpu_time", System.currentTimeMillis()).commit();
        writeLastPushTime();
    }

    // 锁屏应用
    public final void onEvent(NetControlEvent event) {
        // At most one of these a day, and exempt from the hourly gap. Posts under notification id
        // and request code 11.
        if (stopPushTools("last_lock_app", "lock_apps", 1)) {
            return;
        }
        if (event == null || event.netControls == null || event.netControls.size() <= 0) {
            return;
        }
        List<NetControlInfo> data = event.netControls;
        // Only the first entry names the app in the text. The whole list goes to the
        // firewall-recommend screen below.
        NetControlInfo netControlInfo = data.get(0);
        // 最近执行推荐锁屏操作的应用

        String appName = "";
        try {
            ApplicationInfo appInfo1 = pm.getApplicationInfo(netControlInfo.getPkgname(), ApplicationInfo.FLAG_SYSTEM);
            appName = appInfo1.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If no label could be resolved, nothing is posted and no timestamps are written.
        if (TextUtils.isEmpty(appName)) {
            return;
        }

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.push_tools_bar_white : R.layout.push_tools_bar_back;
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        int direction = LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        view.setInt(R.id.ll_root, "setLayoutDirection", direction);

        CharSequence title = "";
        Spanned stitle = Html.fromHtml(context.getString(R.string.push_lockscreen_app_title));
        title = stitle;

        String content = "";
        Spanned contentString = null;
        content = context.getString(R.string.push_lockscreen_auto_add_app_content, appName);
        contentString = Html.fromHtml(content);

        view.setTextViewText(R.id.tv_push_title, title);
        view.setTextViewText(R.id.tv_push_content, contentString);

        view.setTextViewText(R.id.btn_function, context.getText(R.string.data_usage_today_btn));
        String NOTIFICATION_FLAG = "";
        NOTIFICATION_FLAG = "click_notification_lockscreen_apps";
        Intent mobileTrafficIntent = ActivityIntents.getFirewallRecommendIntent(context, data, true);
        mobileTrafficIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
        NotifyReporter.postShowNotifyCation(context, "show_notification_lockscreen_apps");
        PendingIntent intentP = PendingIntent.getActivity(context, 11, mobileTrafficIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
        Notification notification = builder.build();
        notification.icon = R.drawable.notification_icon;
        nm.notify(11, notification);

        // 推送时间
        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("last_lock_app", System.currentTimeMillis()).commit();
        writeLastPushTime();
    }

    /**
     * The shared timestamp behind the one-hour gap in stopPushTools and checkShowCondition. Every
     * notification path in this class writes it except the daily data-usage summary.
     */
    public final void writeLastPushTime() {
        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("last_all_push_time", System.currentTimeMillis()).commit();
    }

    /**
     * Read by stopNewsToast for its two-hour gap. It is written only after the news screen has
     * actually been launched.
     */
    public final void writeLastNewsTime() {
        SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("last_all_news_time", System.currentTimeMillis()).commit();
    }

    /**
     * Two paths. With device protection off, it prompts the user to turn it on: one a day, covered
     * by the three-day rule, posted under id 9, and only the global time is written. With
     * protection on, it reports new or blacklisted devices: three a day, under id 8. Both variants
     * write "last_spoof_time" and the global time.
     */
    public final void onEvent(EventScanWifiDeviceUpdateNew scanWifiStrignalEvent) {
        if (!AppUtils2.isDeviceProtectEnabled(context)) {
            boolean result = stopPushTools("last_spoof_time", "device_protect_times", 1);
            if (result) return;
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.push_tools_bar_white : R.layout.push_tools_bar_back;
            RemoteViews view = new RemoteViews(context.getPackageName(), layout);
            int direction = LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
            view.setInt(R.id.ll_root, "setLayoutDirection", direction);

            CharSequence title = "";
            CharSequence content = "";
            String NOTIFICATION_FLAG = "";

            Spanned stitle = Html.fromHtml(context.getString(R.string.push_device_protect_notopen_title));
            title = stitle;
            content = context.getString(R.string.push_device_protect_notopen_content);
            view.setTextViewText(R.id.tv_push_title, title);
            view.setTextViewText(R.id.tv_push_content, content);

            view.setTextViewText(R.id.btn_function, context.getText(R.string.push_device_protect_btn));
            NOTIFICATION_FLAG = "click_notification_device_protect_notopen";
            // from 5 is the device list's "protection off" entry: it offers the protect dialog.
            Intent devicesIntent = ActivityIntents.getDevicesIntent(context, 5);
            devicesIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
            NotifyReporter.postShowNotifyCation(context, "show_notification_device_protect_notopen");
            PendingIntent intentP = PendingIntent.getActivity(context, 9, devicesIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
            Notification notification = builder.build();
            notification.icon = R.drawable.notification_icon;
            nm.notify(9, notification);

            writeLastPushTime();
        } else {

            // With protection on, there must be at least one new or blacklisted device. A null
            // event also stops here. The protection-off path never reads the event.
            if (scanWifiStrignalEvent == null || (scanWifiStrignalEvent.newDeviceCount <= 0 && scanWifiStrignalEvent.blackDeviceCount <= 0)) {
                return;
            }

            boolean result = stopPushTools("last_spoof_time", "spoof_network", 3);

            if (!result) {
                boolean spyNew = true;
                // The blacklist variant wins whenever blackDeviceCount is non-zero. For example, 2
                // new devices and 1 blacklisted device give the blacklist texts with a count of 1,
                // which selects the single title.
                if (scanWifiStrignalEvent.blackDeviceCount == 0) {
                    spyNew = true;
                } else spyNew = false;

                int newCnt = 0;

                if (spyNew) {
                    newCnt = scanWifiStrignalEvent.newDeviceCount;
                } else {
                    newCnt = scanWifiStrignalEvent.blackDeviceCount;
                }

                nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.push_tools_bar_white : R.layout.push_tools_bar_back;
                RemoteViews view = new RemoteViews(context.getPackageName(), layout);
                int direction = LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
                view.setInt(R.id.ll_root, "setLayoutDirection", direction);

                String title = "";
                CharSequence content = "";
                String NOTIFICATION_FLAG = "";

                Resources resources = context.getResources();
                if (spyNew) {
                    String addDevice = newCnt > 1 ? resources.getString(R.string.push_wifi_scan_newdev_content) :
                            resources.getString(R.string.push_wifi_scan_newdev_content);
                    // A count above 1 selects the title that has the count formatted in, and a
                    // count of 1 selects the single title. For example, 4 new devices give
                    // push_wifi_scan_newdev_title with 4.
                    title = newCnt > 1 ? resources.getString(R.string.push_wifi_scan_newdev_title, newCnt) :
                            resources.getString(R.string.push_wifi_scan_newdev_title_single);
                    content = addDevice;
                    NOTIFICATION_FLAG = "click_notification_wifi_scan_newdev";
                    // The protect record screen is the one that clears id 8 and reads from 1 as
                    // this notification.
                    Intent devicesIntent = ActivityIntents.getSpyProtect(context, null, 1);
                    devicesIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
                    NotifyReporter.postShowNotifyCation(context, "show_notification_wifi_scan_newdev");
                    PendingIntent intentP = PendingIntent.getActivity(context, 8, devicesIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    String notiTitile = title;
                    Spanned titleStr = null;
                    if (newCnt > 1) {
                        titleStr = Html.fromHtml(notiTitile);
                    } else {
                        titleStr = Html.fromHtml(notiTitile);
                    }

                    view.setTextViewText(R.id.tv_push_title, titleStr);
                    view.setTextViewText(R.id.tv_push_content, content);

                    view.setTextViewText(R.id.btn_function, context.getText(R.string.push_wifi_scan_newdev_btn));
                    builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
                    Notification notification = builder.build();
                    notification.icon = R.drawable.notification_icon;
                    nm.notify(8, notification);
                } else {
                    // 黑名单
                    String addDevice = newCnt > 1 ? resources.getString(R.string.push_wifi_scan_blackdev_content) :
                            resources.getString(R.string.push_wifi_scan_blackdev_content);
                    title = newCnt > 1 ? resources.getString(R.string.push_wifi_scan_blackdev_title, newCnt) :
                            resources.getString(R.string.push_wifi_scan_blackdev_title_single);
                    content = addDevice;
                    NOTIFICATION_FLAG = "click_notification_wifi_scan_newdev";
                    Intent devicesIntent = ActivityIntents.getSpyProtect(context, null, 1);
                    devicesIntent.putExtra("NOTIFICATION_FLAG", NOTIFICATION_FLAG);
                    NotifyReporter.postShowNotifyCation(context, "show_notification_wifi_scan_newdev");
                    // Both variants share id 8, request code 8 and the same click target, so a
                    // blacklist notification replaces a new-device one and the other way round.
                    PendingIntent intentP = PendingIntent.getActivity(context, 8, devicesIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    String notiTitile = title;
                    Spanned titleStr = null;
                    if (newCnt > 1) {
                        titleStr = Html.fromHtml(notiTitile);
                    } else {
                        titleStr = Html.fromHtml(notiTitile);
                    }

                    view.setTextViewText(R.id.tv_push_title, titleStr);
                    view.setTextViewText(R.id.tv_push_content, content);

                    view.setTextViewText(R.id.btn_function, context.getText(R.string.push_wifi_scan_newdev_btn));
                    builder.setContent(view).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intentP);
                    Notification notification = builder.build();
                    notification.icon = R.drawable.notification_icon;
                    nm.notify(8, notification);
                }

                // 推送时间
                SharedPreferences sp = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("last_spoof_time", System.currentTimeMillis()).commit();
                writeLastPushTime();
            }
        }
    }

    /**
     * Writes through SettingManager under its own key. This is separate from the
     * remote_service_config keys that the gates in this class read.
     */
    public static void setDeviceProtectLastPushTime(Context context, long time) {
        SettingManager prefHelper = new SettingManager(context);
        prefHelper.setLong("device_protect_last_push_time", time);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created this object. It moves the article-request callback's results onto that thread. what
     * 1 carries countryLanguage in obj and may need the address loaded first. what 2 carries both
     * values in the data bundle and shows straight away.
     */
    private Handler newsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                String countryLanguage = null;
                countryLanguage = (String) msg.obj;

                Address lastLocation = (Address) msg.getData().getSerializable("address");
                boolean isAddressLoaded = msg.getData().getBoolean("isAddressLoaded", false);
                resolveAddressAndShowNews(countryLanguage, lastLocation, isAddressLoaded);

            } else if (msg.what == 2) {
                String countryLanguage = null;
                countryLanguage = msg.getData().getString("countryLanguage");
                Address lastLocation = (Address) msg.getData().getSerializable("address");
                showNewsToast(lastLocation, countryLanguage);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts a news-screen run. It does nothing if the news feature is off or a run is already in
     * progress. If the database already holds articles for the locale, it shows them at once on
     * this thread. Otherwise it requests an article list and, on any outcome, either hands off to
     * newsHandler or lowers isPreparing.
     */
    public final void connectWifiNewsToast() {
        LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast 1");

        if (!NewsUtils.isStatusOpen(context)) {
            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（skip - openFlag false）");
            return;
        }
        synchronized (isPreparing) {
            // A run already in progress makes this call return at once. Otherwise the flag is
            // raised and the start time is recorded together.
            if (isPreparing) {
                LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（skip - preparing）");
                return;
            }

            isPreparing = Boolean.valueOf(true);
            lastNewsRequestTime = System.currentTimeMillis();
        }
        LocaleUtils.init(context);
        Locale local = LocaleUtils.get().getCurrentLocale();
        String country2 = LocaleUtils.getCountry2Ways(context, local);
        String language = local.getLanguage();
        LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast country =" + country2 + " lang = " + language);
        // This key selects articles both in the hasArticles check here and in getLimitArticleList
        // when the screen is shown.
        final String countryLanguage = NewsUtils.getCountryLanguage(country2, language);
        LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast countryLanguage =" + countryLanguage);
        final boolean hasNews = HubiiDatabase.getInstance(context).hasArticles(countryLanguage);
        if (hasNews) {
            resolveAddressAndShowNews(countryLanguage, null, false);
        } else {
            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（have no 12HourNews - requestNewsList）");
            NewsUtils.callArticleList(context, country2, local.getLanguage(), new NewsUtils.ArticleListListener() {
                @Override
                public void onArticleListEnd(EventHubiiListResponse response) {
                    LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（onArticleListEnd）");
                    // Success with articles lets the handler load the address itself. An empty
                    // list, a failed request or a null response falls back to a weather-only
                    // screen, but only when a valid weather cache exists for the last known
                    // location.
                    if (response != null) {
                        if (response.success) {
                            if (response.articles == null || response.articles.size() <= 0) {
                                LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - requestNewsList success,but list is null）");
                                Address lastLocation = WeatherManager.getLastLocation(context);
                                LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + (lastLocation != null ? lastLocation.getLog() : "null") + "）");
                                if (WeatherToastView.hasValidCache(context, lastLocation)) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = countryLanguage;
                                    msg.getData().putSerializable("address", lastLocation);
                                    msg.getData().putBoolean("isAddressLoaded", true);
                                    newsHandler.sendMessage(msg);
                                } else {
                                    isPreparing = false;
                                    LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - proccessEmptyNews no valid weatherCache）");
                                }
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = countryLanguage;
                                newsHandler.sendMessage(msg);
                            }
                        } else {
                            LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - requestNewsList failed）");
                            Address lastLocation = WeatherManager.getLastLocation(context);
                            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + (lastLocation != null ? lastLocation.getLog() : "null") + "）");
                            if (WeatherToastView.hasValidCache(context, lastLocation)) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = countryLanguage;
                                msg.getData().putSerializable("address", lastLocation);
                                msg.getData().putBoolean("isAddressLoaded", true);
                                newsHandler.sendMessage(msg);
                            } else {
                                isPreparing = false;
                                LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - proccessEmptyNews no valid weatherCache）");
                            }
                        }
                    } else {
                        LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - requestNewsList event is null）");
                        Address lastLocation = WeatherManager.getLastLocation(context);
                        LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + (lastLocation != null ? lastLocation.getLog() : "null") + "）");
                        if (WeatherToastView.hasValidCache(context, lastLocation)) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = countryLanguage;
                            msg.getData().putSerializable("address", lastLocation);
                            msg.getData().putBoolean("isAddressLoaded", true);
                            newsHandler.sendMessage(msg);
                        } else {
                            isPreparing = false;
                            LogUtil.logError("Fast_Network", "PushToolsBar-proccessEmptyNews（failed - proccessEmptyNews no valid weatherCache）");
                        }
                    }
                }
            });
        }
    }

    /**
     * With isAddressLoaded false, it loads the last known location, which may be null. With true,
     * it uses the address it was given. Either way it goes on to showNewsToast.
     */
    final void resolveAddressAndShowNews(String countryLanguage, Address lastLocation, boolean isAddressLoaded) {
        if (!isAddressLoaded) {
            lastLocation = WeatherManager.getLastLocation(context);
            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + (lastLocation != null ? lastLocation.getLog() : "null") + "）");
        }
        showNewsToast(lastLocation, countryLanguage);
    }

    /**
     * Shows up to three cached articles with the location in a separate activity. It gives up,
     * lowering isPreparing, while the lock-screen page is showing, or unless the screen is
     * portrait with the hardware keyboard hidden. For example, landscape, or portrait with a
     * slide-out keyboard open, aborts the run.
     */
    final void showNewsToast(Address lastLocation, String countryLanguage) {
        if (AppUtils2.isScreenLockShowing(context)) {
            isPreparing = false;
            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（failed - FN ScreenLockPage is Showing）");
            return;
        }
        boolean visiable = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;

        if (!visiable) {
            isPreparing = false;
            LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（failed - screen is not Portrait or keyboard is Showing）");
            return;
        }

        int pageSize = 3;
        ArrayList<HubiiArticle> showList = HubiiDatabase.getInstance(context).getLimitArticleList(countryLanguage, pageSize);
        Intent it = ActivityIntents.getNewsToastIntent(context, lastLocation, showList, "show_toast_news_weather");
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
        LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（showNewsToast - Success）");

        writeLastNewsTime();

        // The no-argument Handler binds to the current thread's looper, so this thread must have
        // one. Keeping isPreparing raised for 1000 ms after launch stops a repeat event from
        // starting a second screen straight away.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.logError("Fast_Network", "PushToolsBar-connectWifiNewsToast（showNewsToast - end）");
                isPreparing = false;
            }
        }, 1000);
    }
}
