/*
 * End-to-end tests of the Wi-Fi tab of MainActivity. Each test fixes the shadow scan list and
 * saved configurations, opens the activity on the Wi-Fi tab and waits for the list to fill. It
 * then acts as the user (taps, dialogs, pull to refresh) or as the system (supplicant, Wi-Fi-state
 * and connectivity broadcasts). Checks cover the list rows, header texts, started intents, toasts,
 * shadow WifiManager state and stored records. Rows are compared through WifiSupport.rows, so
 * group headers show up as bracketed labels among the SSIDs. Records are cleared before each test
 * and the activity destroyed after it, because the provider and harness outlive a test.
 */
package com.sybelia.network.wifi;

import static com.sybelia.network.wifi.WifiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.CheckAllActivity;
import com.sybelia.network.activity.DataPlanSettingActivity;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.callback.WifiConnectFragment;
import com.sybelia.network.dialog.PasswordDialog;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.eventbus.message.EventOpenWifiRequest;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventTodayWeekMonthFolw;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The Wi-Fi tab (WifiConnectFragment, tab 2 of MainActivity): the network list, its header and its actions. */
public class WifiTabTest extends AppHarness.Base {

    /**
     * The capabilities string used for every password-protected network below.
     */
    private static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";
    private static final String NEIGHBOUR = "02:00:00:00:00:31";
    private static final String HOME = "02:00:00:00:00:12";

    /**
     * Set in the per-test setup before openTab runs, because some tests use it to prepare system
     * services first.
     */
    private Context context;
    private ActivityController<MainActivity> controller;
    private View tab;
    private ListView list;

    /** The harness (Wi-Fi "TestWifi" connected), these scan results and saved configurations, then the tab. */
    private void openTab(List<android.net.wifi.ScanResult> scans, String... saved) {
        app = startApp();
        shadowOf(wifi(context)).setScanResults(scans);
        for (String ssid : saved) {
            saveConfig(context, ssid);
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                ActivityIntents.getMainIntent(context, MainActivity.TAB_WIFI, false)).setup();
        // The tab fragment is found by the tag FragmentPagerAdapter gives its pages:
        // "android:switcher:" followed by the pager id and the position.
        tab = controller.get().getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + MainActivity.TAB_WIFI).getView();
        list = tab.findViewById(R.id.wifi_connect_listview);
        // More than one row means at least one header and one network are listed.
        await("list", () -> list.getAdapter().getCount() > 1);
    }

    @Before
    public void noRecords() {
        context = RuntimeEnvironment.getApplication();
        // Leftover rows would change how networks are grouped.
        clearRecords(context);
    }

    @After
    public void closeTab() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listGroupsNetworksBySavedConfigRecordAndEncryptionAndReloadsOnPull() throws Exception {
        List<android.net.wifi.ScanResult> scans = new ArrayList<>(Arrays.asList(
                scan("TestWifi", TEST_BSSID, WPA2, -50),
                scan("Office", "02:00:00:00:00:11", "[WPA-PSK-TKIP][ESS]", -65),
                scan("Home", HOME, WPA2, -60),
                scan("Cafe", "02:00:00:00:00:21", "[ESS]", -60),
                scan("Neighbour", NEIGHBOUR, WPA2, -80),
                scan("Neighbour", "02:00:00:00:00:32", WPA2, -72),
                scan("", "02:00:00:00:00:41", WPA2, -40)));
        // Office: connected before, checked safe, 2 MB/s; Home: its new password never got it connected.
        insertRecord(context, "Office", "02:00:00:00:00:11", 2, 5, 2L * 1024 * 1024);
        insertRecord(context, "Home", HOME, 1, 0, 0L);
        // TestWifi, Office and Home are saved; Cafe and both Neighbour entries are not.
        openTab(scans, "TestWifi", "Office", "Home");
        // While the tab shows, the service rescans every 30 s.
        assertEquals(30 * 1000L, wifiListAlarmInterval());
        // Home is saved too, but its failed record puts it among the networks needing a password.
        // The nameless scan gets no row, and Neighbour's two access points share a single row.
        assertEquals(Arrays.asList(label(R.string.free_wifi), "TestWifi", "Office", label(R.string.public_wifi), "Cafe",
                label(R.string.password_needed), "Home", "Neighbour"), rows(list));
        assertEquals("TestWifi", text(tab, R.id.connect_name));
        // The connected network shows the "connected" mark, Office its stored check and speed.
        assertEquals(View.VISIBLE, row("TestWifi").findViewById(R.id.wifi_detail).getVisibility());
        assertEquals(str(R.string.icon_big_good), text(row("TestWifi"), R.id.wifi_detail));
        // Office's stored safety result 5 shows as safe, with its stored speed after the comma.
        assertTrue(text(row("Office"), R.id.wifi_state).startsWith(str(R.string.wifi_safe) + ", "));

        // Pull to refresh scans; the new results replace the list.
        scans.add(scan("Library", "02:00:00:00:00:51", "[ESS]", -45));
        shadowOf(wifi(context)).setScanResults(scans);
        // SwipeRefreshLayout keeps its listener in a private field. Calling it directly runs the
        // same refresh a pull gesture would, without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        await("Library", () -> rows(list).contains("Library"));
        // Library's row comes straight after the public header, ahead of Cafe at -60.
        assertEquals(rows(list).indexOf(label(R.string.public_wifi)) + 1, rows(list).indexOf("Library"));

        // An open network's details warn, need no password and connect as an open configuration.
        Dialog details = tapRow("Cafe");
        View window = details.getWindow().getDecorView();
        assertEquals(str(R.string.dangerous_connection), text(window, R.id.capabilities));
        assertEquals(View.GONE, details.findViewById(R.id.password_linearLayout).getVisibility());
        assertEquals(str(R.string.still_connect), text(window, R.id.connect));
        details.findViewById(R.id.connect).performClick();
        WifiConfiguration cafe = config(context, "Cafe");
        // The open network is saved with key management NONE and is then the network last enabled.
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(cafe.networkId, (int) shadowOf(wifi(context)).getLastEnabledNetwork().first);

        // Once the screen is left, every 5 minutes.
        controller.pause();
        AppHarness.idle();
        assertEquals(5 * 60 * 1000L, wifiListAlarmInterval());
        controller.stop().destroy();
    }

    @Test
    public void passwordDialogConnectsReportsWrongPasswordThenConnectsRecordsAndChecksSafety() {
        openTab(Arrays.asList(scan("TestWifi", TEST_BSSID, WPA2, -50), scan("Neighbour", NEIGHBOUR, WPA2, -70)),
                "TestWifi");

        // A network that needs a password opens the dialog; Connect waits for 8 characters.
        Dialog dialog = tapRow("Neighbour");
        assertEquals("Neighbour", text(dialog.getWindow().getDecorView(), R.id.title_textview));
        assertEquals(str(R.string.capabilities_wpa), text(dialog.getWindow().getDecorView(), R.id.capabilities));
        EditText password = dialog.findViewById(R.id.password_edittext);
        // Seven characters keep Connect disabled; the eighth enables it.
        password.setText("wrongpw");
        assertFalse(dialog.findViewById(R.id.connect).isEnabled());
        password.setText("wrongpw1");
        dialog.findViewById(R.id.connect).performClick();
        assertFalse(dialog.isShowing());
        WifiConfiguration added = config(context, "Neighbour");
        // The key is saved in the quoted form WifiConfiguration uses for a passphrase, and the new
        // network gets priority 9999.
        assertEquals("\"wrongpw1\"", added.preSharedKey);
        assertEquals(9999, added.priority);
        assertEquals(added.networkId, (int) shadowOf(wifi(context)).getLastEnabledNetwork().first);
        assertEquals(str(R.string.tools_bar_wifi_connecting), text(tab, R.id.connect_state));
        // The record is written off the main thread, so the wait also requires a non-empty stored
        // password.
        await("record", () -> record(context, "Neighbour") != null
                && !"".equals(record(context, "Neighbour").getPassWord()));
        WifiRecord record = record(context, "Neighbour");
        assertEquals(NEIGHBOUR, record.getRSSID());
        // The state stays 1 until a connection is confirmed.
        assertEquals(1, (int) record.getLastConnectState());
        // Stored encrypted, never as typed.
        assertFalse(record.getPassWord().contains("wrongpw1"));

        // The supplicant associates, then refuses the password: the saved network is dropped and the user told.
        associate("Neighbour", NEIGHBOUR);
        // The connection info is set to disconnected before the error broadcast, so the app reads
        // a matching state.
        setConnection(context, "Neighbour", NEIGHBOUR, SupplicantState.DISCONNECTED);
        sendSupplicantState(context, SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertEquals("Neighbour " + str(R.string.worng_password), ShadowToast.getTextOfLatestToast());
        // The rejected network must be forgotten, so it is no longer among the saved
        // configurations.
        assertNull(config(context, "Neighbour"));
        assertEquals(str(R.string.connection_failure), text(tab, R.id.connect_name));

        // Second try with the right password: associating, then connected.
        await("list", () -> rows(list).contains("Neighbour"));
        dialog = tapRow("Neighbour");
        ((EditText) dialog.findViewById(R.id.password_edittext)).setText("rightpw12");
        dialog.findViewById(R.id.connect).performClick();
        // Its record says the last password was new: the configuration is added again (no old one to delete).
        added = config(context, "Neighbour");
        assertEquals("\"rightpw12\"", added.preSharedKey);
        assertEquals(9999, added.priority);
        associate("Neighbour", NEIGHBOUR);
        connect(context, "Neighbour", NEIGHBOUR);
        assertEquals("Neighbour", text(tab, R.id.connect_name));

        // Not checked today: the safety check runs (WPA2, DNS 127.0.0.1, no HTTPS interception) and is stored.
        await("safety check", () -> safeResult(context, "Neighbour") == 5);
        record = record(context, "Neighbour");
        // After connecting, the state is 2 and the check time is today.
        assertEquals(2, (int) record.getLastConnectState());
        assertTrue(AppUtils.thisTimeIsToday(record.getSafeTestTime()));
        // Result 5 is shown on the row as safe.
        await("shown", () -> text(row("Neighbour"), R.id.wifi_state).equals(str(R.string.wifi_safe)));
    }

    @Test
    public void savedNetworkConnectsOnTapAndSafetyCheckFlagsWeakEncryptionAndDnsHijack() {
        openTab(Arrays.asList(scan("TestWifi", TEST_BSSID, "[WEP][ESS]", -50), scan("Home", HOME, WPA2, -60)),
                "TestWifi", "Home");

        // The connected WEP network is checked once connected: weak encryption.
        connect(context, "TestWifi", TEST_BSSID);
        // WEP gives result 1, which the row shows as no encryption.
        await("weak", () -> safeResult(context, "TestWifi") == 1);
        await("shown", () -> text(row("TestWifi"), R.id.wifi_state).equals(str(R.string.wifi_not_encryption)));

        // A saved network connects with its configuration; its DHCP server hands out a hijacking DNS.
        click("Home");
        assertEquals(config(context, "Home").networkId, (int) shadowOf(wifi(context)).getLastEnabledNetwork().first);
        // The DHCP info is read, changed and set back, so only the first DNS differs.
        DhcpInfo dhcp = wifi(context).getDhcpInfo();
        dhcp.dns1 = AppHarness.ipInt(85, 255, 120, 1); // a value only: nothing is sent to it
        shadowOf(wifi(context)).setDhcpInfo(dhcp);
        associate("Home", HOME);
        connect(context, "Home", HOME);
        // The hijacking DNS gives result 2, and the header state reports it.
        await("hijack", () -> safeResult(context, "Home") == 2);
        assertEquals(str(R.string.dns_hijacking), text(tab, R.id.connect_state));
    }

    @Test
    public void headerFollowsSpeedAndNetworkTypeAndWifiOffCardsTurnWifiBackOnOrShowTheDataPlan() {
        // A ready SIM with mobile counters adds the data plan card.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        ShadowTrafficStats.setMobileRxBytes(1000);
        openTab(Arrays.asList(scan("TestWifi", TEST_BSSID, WPA2, -50)));

        // The service's speed timer reports bytes per second.
        RemoteEventSender.postRemoteAndLoal(new EventRefreshSpeed(2048, 512), false);
        AppHarness.idle();
        assertEquals("2.0 KB/s", text(tab, R.id.network_speed_num));
        assertEquals("512 B/s", text(tab, R.id.network_upload_speed_num));

        // Wi-Fi goes off while mobile data (LTE) takes over.
        app.connectMobile();
        wifi(context).setWifiEnabled(false);
        // The DISABLING state alone switches the header to its closing text.
        sendWifiState(context, WifiManager.WIFI_STATE_DISABLING);
        assertEquals(str(R.string.closeing_wifi), text(tab, R.id.connect_name));
        // The connectivity broadcast comes before DISABLED, so the header finds mobile data in
        // place when Wi-Fi is reported off.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        sendWifiState(context, WifiManager.WIFI_STATE_DISABLED);
        assertTrue(text(tab, R.id.connect_name), text(tab, R.id.connect_name).contains(str(R.string.network_4g)));
        // With Wi-Fi off, the list holds only two cards: Wi-Fi closed, and the data plan card in
        // its no-plan form.
        assertEquals(Arrays.asList(str(R.string.wifi_closed), str(R.string.data_plan_noneset_title)), rows(list));
        // With no plan set, the data plan card opens the plan settings screen.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(DataPlanSettingActivity.class.getName(), started().getComponent().getClassName());

        // With a 1 GB plan: 300 MB counted before plus 200 MB this month is 49 %; the card opens the plan tab.
        SettingManager settings = new SettingManager(context);
        settings.setLong("total_data_flow", 1024L * 1024 * 1024);
        settings.setLong("use_data_flow", 300L * 1024 * 1024);
        // The month's 200 MB arrives as the event's third value. 500 MB of 1024 MB is about 48.8
        // %, which the card shows rounded to 49.
        EventBus.getDefault().post(new EventTodayWeekMonthFolw(0L, 0L, 200L * 1024 * 1024));
        // Html.fromHtml strips the formatted string's markup, so it compares equal to the plain
        // card text.
        assertEquals(Html.fromHtml(context.getString(R.string.data_plan_overused_title, "49")).toString(), rows(list).get(1));
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(MainActivity.TAB_DATA_PLAN, controller.get().currentTab);

        // The "Wi-Fi is off" card turns Wi-Fi on.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(wifi(context).isWifiEnabled());
        assertEquals(str(R.string.opening_wifi), text(tab, R.id.connect_name));

        // So does the devices screen's request, which also brings this tab to the front.
        wifi(context).setWifiEnabled(false);
        sendWifiState(context, WifiManager.WIFI_STATE_DISABLED);
        EventBus.getDefault().post(new EventOpenWifiRequest());
        AppHarness.idle();
        assertTrue(wifi(context).isWifiEnabled());
        assertEquals(MainActivity.TAB_WIFI, controller.get().currentTab);
        assertEquals(str(R.string.opening_wifi), text(tab, R.id.connect_name));
    }

    @Test
    public void wifiSwitchedOffElsewhereHidesTheHeaderProgress() {
        openTab(Arrays.asList(scan("TestWifi", TEST_BSSID, WPA2, -50)));
        // (nothing in the tab shows this progress yet: the test shows it as a run under way would)
        View progress = tab.findViewById(R.id.title_progressBar);
        progress.setVisibility(View.VISIBLE);

        // Wi-Fi is switched off from the system: the remote service carries the toggle to the tab.
        wifi(context).setWifiEnabled(false);
        // The DISABLING broadcast both shows the closing text and hides the progress bar.
        sendWifiState(context, WifiManager.WIFI_STATE_DISABLING);
        assertEquals(str(R.string.closeing_wifi), text(tab, R.id.connect_name));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void actionSheetDisconnectsForgetsConnectsAndOpensChecks() {
        openTab(Arrays.asList(scan("TestWifi", TEST_BSSID, WPA2, -50), scan("Home", HOME, WPA2, -60)),
                "TestWifi", "Home");
        // The saved TestWifi id, used to see the disconnect and forget actions act on that
        // configuration.
        int testWifi = config(context, "TestWifi").networkId;
        // Marking it enabled lets the later disconnect show up as the shadow no longer reporting
        // it enabled.
        wifi(context).enableNetwork(testWifi, false);

        // The connected network opens the sheet with its "connected" actions.
        Dialog sheet = tapRow("TestWifi");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.connected).getVisibility());
        // The speed test action closes the sheet and opens the check-all screen with checkTag 1.
        sheet.findViewById(R.id.wifi_todo_speed_test).performClick();
        assertFalse(sheet.isShowing());
        Intent check = started();
        assertEquals(CheckAllActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("checkTag", 0));

        // Changing a saved password is left to the system on API 23 and later.
        tapRow("TestWifi").findViewById(R.id.wifi_todo_modify_password).performClick();
        assertEquals(str(R.string.operation_failed_reset_password), ShadowToast.getTextOfLatestToast());
        tapRow("TestWifi").findViewById(R.id.wifi_todo_disconnect).performClick();
        assertFalse(shadowOf(wifi(context)).isNetworkEnabled(testWifi));
        // Forgetting removes the saved configuration, and once the list reloads the row moves
        // under the password header.
        tapRow("TestWifi").findViewById(R.id.wifi_todo_remove_password).performClick();
        assertNull(config(context, "TestWifi"));
        await("forgotten", () -> rows(list).indexOf("TestWifi") > rows(list).indexOf(label(R.string.password_needed)));

        // A saved network's menu icon opens the same sheet; Connect enables its saved configuration.
        row("Home").findViewById(R.id.wifi_detail).performClick();
        sheet = ShadowDialog.getLatestDialog();
        // The name is read from the sheet's root view, since text() looks up a view by id under a
        // root.
        assertEquals("Home", text(sheet.findViewById(R.id.name).getRootView(), R.id.name));
        assertEquals(View.GONE, sheet.findViewById(R.id.connected).getVisibility());
        sheet.findViewById(R.id.wifi_todo_connect).performClick();
        assertEquals(config(context, "Home").networkId, (int) shadowOf(wifi(context)).getLastEnabledNetwork().first);
        await("record", () -> record(context, "Home") != null);
        // Connecting from the sheet writes a record with state 2.
        assertEquals(2, (int) record(context, "Home").getLastConnectState());

        // The old (API < 23) password editor saves the new password without connecting.
        WifiInfo2 item = new WifiInfo2();
        item.setSsid("Home");
        item.setEncryptionMode(3);
        PasswordDialog editor = new PasswordDialog(controller.get(), item, new WifiHelper(controller.get()),
                (WifiConnectFragment) controller.get().getFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.main_viewpager + ":" + MainActivity.TAB_WIFI));
        editor.show();
        ((EditText) editor.findViewById(R.id.password_edittext)).setText("newpass12");
        editor.findViewById(R.id.connect).performClick();
        WifiConfiguration replaced = config(context, "Home");
        assertEquals("\"newpass12\"", replaced.preSharedKey);
        // The replaced configuration holds the new key but is not enabled.
        assertFalse(shadowOf(wifi(context)).isNetworkEnabled(replaced.networkId));
    }

    private Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private String str(int id) {
        return context.getString(id);
    }

    private String label(int id) {
        return "[" + str(id) + "]";
    }

    /**
     * Returns the interval of the last scheduled alarm whose intent action ends in
     * ".action.CHECKINGWIFI", or -1 when there is none.
     */
    private long wifiListAlarmInterval() {
        long interval = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".action.CHECKINGWIFI")) {
                interval = alarm.interval;
            }
        }
        return interval;
    }

    /** The supplicant associates with the network: "connecting" in the header and on its row. */
    private void associate(String ssid, String bssid) {
        setConnection(context, ssid, bssid, SupplicantState.ASSOCIATING);
        sendSupplicantState(context, SupplicantState.ASSOCIATING, -1);
        assertEquals(str(R.string.tools_bar_wifi_connecting), text(tab, R.id.connect_state));
        await("connecting row", () -> row(ssid).findViewById(R.id.connecting_progressBar).getVisibility() == View.VISIBLE);
    }

    private void click(String ssid) {
        // rows() gives the adapter position of the SSID. The row view is built fresh, and the
        // position doubles as the item id.
        int position = rows(list).indexOf(ssid);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns the newest dialog and fails unless it is showing, so a tap that opens nothing fails
     * here.
     */
    private Dialog tapRow(String ssid) {
        click(ssid);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Rebuilds the listed SSID's row from the adapter, so it reflects the latest data.
     */
    private View row(String ssid) {
        return list.getAdapter().getView(rows(list).indexOf(ssid), null, list);
    }
}
