/*
 * Drives the app's notifications through EventBus events and reads them back from the shadow
 * NotificationManager, applying each notification's RemoteViews to check texts, visibility and
 * click targets. Bar tests build their own ToolsBarController through start; push tests start the
 * whole app through startApp, backdate the service's createTime and move the default time zone
 * with localHour so the hour rules see the wanted local hour. The throttle state lives in the
 * "remote_service_config" preferences, which tests write directly to set up a limit. tearDown
 * destroys the controller and restores the zone, because both would otherwise carry into later
 * tests.
 */
package com.sybelia.network.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.CheckAllActivity;
import com.sybelia.network.activity.DataUsageReportActivity;
import com.sybelia.network.activity.DevicesNeoActivity;
import com.sybelia.network.activity.FirewallAppRecommendActivity;
import com.sybelia.network.activity.NetworkSpeedActivity;
import com.sybelia.network.activity.ProcessInfoActivity;
import com.sybelia.network.activity.SettingActivity;
import com.sybelia.network.activity.SpeedBoostActivity;
import com.sybelia.network.activity.SpyProtectActivity;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.eventbus.message.AppConnectInfo;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventNetworkStateChanged;
import com.sybelia.network.eventbus.message.EventNotificationCpuInfo;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.EventToosBarIsShow;
import com.sybelia.network.eventbus.message.EventWeakerSignal;
import com.sybelia.network.eventbus.message.NetControlEvent;
import com.sybelia.network.eventbus.message.TrafficCounters;
import com.sybelia.network.eventbus.message.TypedAppInfoEvent;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.ToolsBarController;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileSizeUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;

/**
 * The notifications of WifiRemoteService: the ongoing tool bar (id 12003, ToolsBarController),
 * shown or hidden by "is_show_tools" and EventToosBarIsShow and rebuilt on connection and speed
 * events; and the pushes of PushToolsBar: an event the app posts, the throttles in
 * "remote_service_config", the notification and the screen its intent opens. The hour rules read
 * the local time, so those tests move the default time zone to the hour they need.
 */
public class NotificationsTest extends AppHarness.Base {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);
    /**
     * The throttle store the pushes read and write: push_day, per-type counts such as
     * times_signal, and last push times such as last_all_push_time.
     */
    private final SharedPreferences config = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
    /**
     * Taken when the test object is built, before any localHour call, so tearDown can undo the
     * JVM-wide default change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Null in tests that only use the app's own controller, so tearDown destroys just the one this
     * class built.
     */
    private ToolsBarController bar;

    @After
    public void tearDown() {
        if (bar != null) {
            bar.onDestroy();
        }
        TimeZone.setDefault(zone);
    }

    /** A controller of its own, without the services (which hold another one). */
    private void start() {
        // app is inherited from AppHarness.Base; it is started here only if the test has not
        // already started it.
        if (app == null) {
            app = AppHarness.startWithoutServices();
        }
        bar = new ToolsBarController();
        bar.onCreate(context); // as WifiRemoteService.onCreate does, with the application context
    }

    /** A view of a posted notification, its RemoteViews applied. */
    private View view(int notificationId, int viewId) {
        // contentView holds the notification's RemoteViews; applying them to a fresh FrameLayout
        // inflates the layout with the values last set, so findViewById sees what the user would.
        // With no notification under that id the call fails, so tests assert on presence first.
        return notifications.getNotification(notificationId).contentView.apply(context, new FrameLayout(context))
                .findViewById(viewId);
    }

    private String text(int notificationId, int viewId) {
        // The cast requires viewId to name a TextView in the notification layout.
        return ((TextView) view(notificationId, viewId)).getText().toString();
    }

    private View barView(int id) {
        // 12003 is the id the tool bar is posted under.
        return view(12003, id);
    }

    private String text(int id) {
        return text(12003, id);
    }

    /** Taps a view of the bar and answers the activity intent it started. */
    private Intent click(int id) {
        // The click fires the intent set on the view; getNextStartedActivity then returns the
        // activity intent it started, or null if none.
        barView(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static EventConnectionTypeChanged mobile4g(String operator) {
        // A connected LTE mobile network; the bar titles it as the operator name followed by 4G,
        // as "Carrier 4G" in the tests shows.
        EventConnectionTypeChanged e = new EventConnectionTypeChanged(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // typeName carries the operator name the title is built from.
        e.typeName = operator;
        return e;
    }

    /** The Wi-Fi broadcast as WifiRemoteService forwards it. */
    private static EventNetworkStateChanged wifiState(NetworkInfo.State state) {
        // Only CONNECTED counts as up; every other state builds a disconnected Wi-Fi info.
        boolean up = state == NetworkInfo.State.CONNECTED;
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, up, state));
        return new EventNetworkStateChanged(intent);
    }

    /**
     * Waits for device scans of services of earlier tests: a scan goes on after its service is
     * destroyed, and its last (sticky) result would change the device count shown.
     */
    private static void awaitEarlierDeviceScans() throws InterruptedException {
        // Threads are matched by name; join waits at most 30 seconds for each and returns at once
        // for a thread that has already ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WifiConnectionMonitor-DeviceScan")) {
                t.join(30000);
            }
        }
    }

    /** Today's base_data counts as sent, so the settings screen starts no report thread. */
    private static void noDailyReport() {
        // commit rather than apply, so the day is written before the settings screen reads it.
        ApplicationEx.getInstance().getGlobalSettingPreference().edit()
                .putInt("used_day_base", AppUtils.getTodayDayInYear()).commit();
    }

    @Test
    public void settingsSwitchRemovesAndRestoresTheServiceBar() {
        // The full app with its services, whose controller posts the bar at start.
        app = AppHarness.start();
        assertNotNull(notifications.getNotification(12003));
        noDailyReport();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The toolbar row flips is_show_tools; idle lets the resulting event run, removing the bar
        // the first time and posting it again on the second click.
        settings.get().findViewById(R.id.setting_toolbar_layout).performClick();
        AppHarness.idle();
        assertEquals(false, new SettingManager(context).getBoolean("is_show_tools", true));
        assertNull(notifications.getNotification(12003));

        settings.get().findViewById(R.id.setting_toolbar_layout).performClick();
        AppHarness.idle();
        assertNotNull(notifications.getNotification(12003));
        settings.pause().stop().destroy();
    }

    @Test
    public void settingAndShowEventShowAndHideTheBar() {
        start();
        // no connection yet: the app name and the prompt, no speed row
        assertEquals(context.getString(R.string.app_name), text(R.id.tv_push_title));
        assertEquals(context.getString(R.string.tools_bar_title), text(R.id.tv_push_content));
        assertEquals(View.GONE, barView(R.id.ll_realspeed).getVisibility());

        // the settings screen stores the switch and posts type 0; types 1 and 2 are the pushes'
        EventBus.getDefault().post(new EventToosBarIsShow(2, false));
        assertNotNull(notifications.getNotification(12003));
        new SettingManager(context).setBoolean("is_show_tools", false);
        // With the switch stored off, a type 0 event removes the bar.
        EventBus.getDefault().post(new EventToosBarIsShow(0, false));
        assertNull(notifications.getNotification(12003));
        // while the setting is off, neither a show event nor a connection change posts it
        EventBus.getDefault().post(new EventToosBarIsShow(0, true));
        // A connection change while the switch is off must not repost the bar either.
        EventBus.getDefault().post(mobile4g("Carrier"));
        assertNull(notifications.getNotification(12003));

        new SettingManager(context).setBoolean("is_show_tools", true);
        // Turned on again, the bar comes back titled with the connection posted while it was
        // hidden.
        EventBus.getDefault().post(new EventToosBarIsShow(0, true));
        assertEquals("Carrier 4G", text(R.id.tv_push_title));
    }

    @Test
    public void speedEventsRewriteTheSpeedTextsOnlyWhenConnectedAndChanged() {
        start();
        // not connected: speed samples change nothing
        nm.cancel(12003);
        // 2048 bytes down and 512 up; with no connection known the sample is dropped.
        EventBus.getDefault().post(new EventRefreshSpeed(2048, 512));
        AppHarness.idle();
        assertNull(notifications.getNotification(12003));

        // Reposts the bar so the connection and speed events below have a notification to rebuild.
        bar.displayToolBar();
        EventBus.getDefault().post(mobile4g("Carrier"));
        EventBus.getDefault().post(new EventRefreshSpeed(3 * 1024 * 1024, 0));
        AppHarness.idle();
        assertEquals("Carrier 4G", text(R.id.tv_push_title));
        // The download text is the formatted size plus "/s"; 3 MiB goes through the same
        // FileSizeUtils call, so the expectation follows its rounding and locale.
        assertEquals(FileSizeUtils.formatFileSize(context, 3 * 1024 * 1024) + "/s", text(R.id.tv_download_content));
        // A zero upload rate reads "0 B/s".
        assertEquals("0 B/s", text(R.id.tv_upload_content));
        assertEquals(View.VISIBLE, barView(R.id.ll_realspeed).getVisibility());
        // on mobile data the second button opens the running processes
        assertEquals(ProcessInfoActivity.class.getName(), click(R.id.ll_wifi_check).getComponent().getClassName());

        // the same sample again is dropped; a new one is posted
        nm.cancel(12003);
        // The same 3 MiB / 0 pair as before: with the bar cancelled, nothing reposts it.
        EventBus.getDefault().post(new EventRefreshSpeed(3 * 1024 * 1024, 0));
        AppHarness.idle();
        assertNull(notifications.getNotification(12003));
        // Only the upload changes, to 1536, which is enough for the bar to be posted again with
        // the new upload text.
        EventBus.getDefault().post(new EventRefreshSpeed(3 * 1024 * 1024, 1536));
        AppHarness.idle();
        assertEquals(FileSizeUtils.formatFileSize(context, 1536) + "/s", text(R.id.tv_upload_content));
    }

    @Test
    public void wifiConnectionShowsTheNetworkNameAndDeviceCount() throws Exception {
        // Must come before the sticky post below, or a scan ending later could replace that result
        // and change the count.
        awaitEarlierDeviceScans();
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> online = new HashMap<>();
        // Three online devices keyed by address, which the bar shows as "3 devices".
        for (String ip : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"}) {
            online.put(ip, new EventScanWifiDeviceUpdate.DeviceInfo());
        }
        start(); // Wi-Fi "TestWifi" from the harness
        // Posted sticky like a scan result, so it is still held when the Wi-Fi connect event below
        // rebuilds the bar.
        EventBus.getDefault().postSticky(new EventScanWifiDeviceUpdate(1, 0, online, null, "", 3, 3, 0));

        EventBus.getDefault().post(wifiState(NetworkInfo.State.CONNECTED));
        assertEquals("Connected to TestWifi", text(R.id.tv_push_title));
        assertEquals("3 devices", text(R.id.tv_tools_check));
        // the bar's two buttons open the speed screen and the device list (from 2)
        assertEquals(NetworkSpeedActivity.class.getName(), click(R.id.ll_push_jump).getComponent().getClassName());
        Intent devices = click(R.id.ll_wifi_check);
        assertEquals(DevicesNeoActivity.class.getName(), devices.getComponent().getClassName());
        // The device list is opened with from set to 2 when the bar is the source.
        assertEquals(2, devices.getIntExtra("from", -1));

        // a Wi-Fi disconnect goes back to the bar without a connection
        EventBus.getDefault().post(wifiState(NetworkInfo.State.DISCONNECTED));
        // Back to the app name as title with the speed row hidden, as before any connection.
        assertEquals(context.getString(R.string.app_name), text(R.id.tv_push_title));
        assertEquals(View.GONE, barView(R.id.ll_realspeed).getVisibility());
    }

    /** A time zone in which it is now the given hour (or the next one, near its end). */
    public static void localHour(int hour) {
        // The current UTC hour: whole hours since the epoch, modulo 24.
        int utcHour = (int) ((System.currentTimeMillis() / 3600000L) % 24);
        // Maps the difference into -12..11. With a wanted hour of 3 at UTC hour 20: (3 - 20) % 24
        // = -17, + 36 = 19, % 24 = 19, - 12 = 7, and 20 + 7 = 27, which is 3 the next day.
        int offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
        // A SimpleTimeZone built from only an offset has no daylight saving, so the offset holds
        // all day.
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "push-test"));
    }

    /** The app with its service running for two minutes (pushes wait for the first minute). */
    private void startApp() {
        app = AppHarness.start();
        // Backdated two minutes so the first-minute hold of the push rules has passed.
        app.remoteService.get().createTime = System.currentTimeMillis() - 120000;
    }

    private Intent opens(int notificationId) {
        // The PendingIntent shadow returns the Intent it was built from, so target and extras are
        // checked without sending it.
        return shadowOf(notifications.getNotification(notificationId).contentIntent).getSavedIntent();
    }

    private String screen(int notificationId) {
        return opens(notificationId).getComponent().getClassName();
    }

    @Test
    public void weakSignalPushOpensTheSignalCheckAndHoldsBackOthersForAnHour() {
        // Noon, an hour at which the push rules allow pushes.
        localHour(12);
        startApp();
        EventBus.getDefault().post(new EventWeakerSignal());
        // Notification id 2 is the weak-signal push.
        assertEquals(context.getString(R.string.push_wifi_conn_weak_signals_title), text(2, R.id.tv_push_title));
        assertEquals(CheckAllActivity.class.getName(), screen(2));
        assertEquals("click_notification_weak_signals", opens(2).getStringExtra("NOTIFICATION_FLAG"));

        // switching the signal push off in the settings removes it; turned on again, another
        // weak signal within 150 minutes of the last one (and the hour of any push) is held back
        noDailyReport();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The signal row turns the push off; idle lets the setting change cancel notification 2.
        settings.get().findViewById(R.id.setting_signal_layout).performClick();
        AppHarness.idle();
        assertNull(notifications.getNotification(2));
        // The second click turns the push back on before the activity is closed.
        settings.get().findViewById(R.id.setting_signal_layout).performClick();
        settings.pause().stop().destroy();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(notifications.getNotification(2));

        // CPU pushes skip the one-hour gap
        EventBus.getDefault().post(new EventNotificationCpuInfo(87));
        // The CPU push is posted under id 12 and opens the running processes.
        assertEquals(ProcessInfoActivity.class.getName(), screen(12));
        assertEquals("click_notification_cpu", opens(12).getStringExtra("NOTIFICATION_FLAG"));
    }

    @Test
    public void nothingIsPushedAtNightInTheFirstMinuteOrWithTheSwitchOff() {
        // 3 a.m. local time, when the night rule holds every push back.
        localHour(3);
        startApp();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(notifications.getNotification(2));

        localHour(12);
        // The service is 30 seconds old, inside the first minute.
        app.remoteService.get().createTime = System.currentTimeMillis() - 30000;
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(notifications.getNotification(2));

        app.remoteService.get().createTime = System.currentTimeMillis() - 120000;
        // With the hour and age fine, the switch alone holds the push back.
        new SettingManager(context).setBoolean("is_show_wifi_signal", false);
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(notifications.getNotification(2));

        new SettingManager(context).setBoolean("is_show_wifi_signal", true);
        // All three conditions met, so the push is posted.
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNotNull(notifications.getNotification(2));
    }

    /** The DAY_OF_YEAR that is delta days away from today, as the throttles store it. */
    public static int day(int delta) {
        // Calendar uses the default zone, so this follows localHour; across a year end day(-1)
        // gives the last day of the previous year, not 0.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, delta);
        return day.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void dailyLimitCountsPerTypeAndStartsAgainOnANewDay() {
        localHour(12);
        startApp();
        long now = System.currentTimeMillis();
        // The signal count for today is already 3, with the last signal push three hours ago and
        // any push two hours ago, so only the daily count can hold the next one back.
        config.edit().putInt("push_day", day(0)).putInt("times_signal", 3)
                .putLong("last_time_signal", now - 3 * 3600000L).putLong("last_all_push_time", now - 2 * 3600000L).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(notifications.getNotification(2));

        // A push_day of yesterday makes the counts start over: the push is posted, push_day
        // becomes today and times_signal restarts at 1.
        config.edit().putInt("push_day", day(-1)).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNotNull(notifications.getNotification(2));
        assertEquals(day(0), config.getInt("push_day", 0));
        assertEquals(1, config.getInt("times_signal", 0));
    }

    @Test
    public void deviceScanPushFollowsTheProtectionSwitch() {
        localHour(12);
        startApp();
        // protection off: a prompt to turn it on, not within three days of the last push day
        config.edit().putInt("push_day", day(0)).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(2, 0, 0, "TestWifi"));
        assertNull(notifications.getNotification(9));
        // Five days back passes the three-day rule.
        config.edit().putInt("push_day", day(-5)).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(2, 0, 0, "TestWifi"));
        assertEquals(context.getString(R.string.push_device_protect_notopen_title), text(9, R.id.tv_push_title));
        assertEquals(DevicesNeoActivity.class.getName(), screen(9));
        // The prompt opens the device list with from set to 5.
        assertEquals(5, opens(9).getIntExtra("from", -1));

        // protection on: new devices, then blocked ones, under id 8; the protect records open
        AppUtils2.setDeviceProtectStatus(context, true);
        // Zeroed so the hour gap after the prompt just posted does not hold this push back.
        config.edit().putLong("last_all_push_time", 0).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(2, 0, 0, "TestWifi"));
        assertEquals(context.getString(R.string.push_wifi_scan_newdev_title, 2), text(8, R.id.tv_push_title));
        assertEquals(SpyProtectActivity.class.getName(), screen(8));
        // The new-device push opens the protect records with from set to 1.
        assertEquals(1, opens(8).getIntExtra("from", -1));

        // last_spoof_time is zeroed too; the blocked-device text then replaces the new-device text
        // under the same id 8.
        config.edit().putLong("last_all_push_time", 0).putLong("last_spoof_time", 0).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(2, 1, 0, "TestWifi"));
        assertEquals(context.getString(R.string.push_wifi_scan_blackdev_title_single), text(8, R.id.tv_push_title));
    }

    @Test
    public void backgroundPushesOpenTheBoostScreenWithTheirApps() {
        localHour(12);
        startApp();
        HashMap<String, Long> apps = new HashMap<>();
        apps.put("com.example.maps", 5000L);
        apps.put("com.example.video", 7000L);
        // Type 2 with two apps is posted under id 5, its content naming the count "2".
        EventBus.getDefault().post(new TypedAppInfoEvent().setType(2).setAppInfo(apps));
        // The expected text goes through the same fromHtml and toString as the shown text, so any
        // markup in the resource is handled alike.
        assertEquals(Html.fromHtml(context.getString(R.string.push_back_traffic_contents, "2")).toString(),
                text(5, R.id.tv_push_content));
        assertEquals(SpeedBoostActivity.class.getName(), screen(5));
        assertEquals(5, opens(5).getIntExtra("PushToolsBar_type", -1));
        // The map arrives as the serializable extra; equals compares its entries.
        assertEquals(apps, opens(5).getSerializableExtra("PushToolsBar_data"));

        // background connections skip the one-hour gap
        EventBus.getDefault().post(new AppConnectInfo(10123, "com.example.chat", "Chat", 42));
        assertEquals(10, opens(10).getIntExtra("PushToolsBar_type", -1));
        assertEquals(Collections.singletonMap("com.example.chat", 42L), opens(10).getSerializableExtra("PushToolsBar_data"));

        // and neither is the tip about an app the firewall added, once a day
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        // Installed so the push can read the label "Chat" through the package manager.
        shadowOf(context.getPackageManager()).installPackage(chat);
        NetControlInfo control = new NetControlInfo();
        control.setPkgname("com.example.chat");
        // A firewall event with one added package; notification 11 names its label and opens the
        // recommend screen.
        EventBus.getDefault().post(new NetControlEvent().setAppInfo(new ArrayList<>(Collections.singletonList(control))));
        assertEquals(context.getString(R.string.push_lockscreen_auto_add_app_content, "Chat"), text(11, R.id.tv_push_content));
        assertEquals(FirewallAppRecommendActivity.class.getName(), screen(11));
    }

    @Test
    public void usageSummaryOnlyInTheEveningAndOncePerDay() {
        TrafficCounters counters = new TrafficCounters();
        // 5 MiB used today, the figure the summary reports.
        counters.todayBytes = 5L * 1024 * 1024;
        localHour(12);
        startApp();
        EventBus.getDefault().post(counters);
        // Noon is outside the evening window, so no summary.
        assertNull(notifications.getNotification(6));

        localHour(20);
        EventBus.getDefault().post(counters);
        assertEquals(DataUsageReportActivity.class.getName(), screen(6));
        assertEquals("click_notification_data_usage", opens(6).getStringExtra("NOTIFICATION_FLAG"));
        // Cancelled so a repost would show as non-null; it stays null because today's summary was
        // already sent.
        nm.cancel(6);
        EventBus.getDefault().post(counters);
        assertNull(notifications.getNotification(6));
    }
}
