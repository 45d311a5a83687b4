/*
 * Exercises the devices screen through the whole app as AppHarness starts it. Each test writes ARP
 * rows, starts the harness and opens activities through controllers it keeps; the real scan
 * threads run while the test waits on the main looper. Every screen opened with open() is paused,
 * stopped and destroyed in @After, and the vendor database is reset before and after each test so
 * earlier results do not leak. await() alternates looper time with real sleeps, because the scan
 * runs on its own threads and posts its results back. The mDNS test starts a real JmDNS on
 * loopback and checks that its name reaches the stored device.
 */
package com.sybelia.network.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.adapter.WifiDeviceAdapter;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.utils.AppUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import de.greenrobot.event.EventBus;

/**
 * The devices screen (DevicesNeoActivity) with the app's services: its scan, list, stored result,
 * offline screen, protect switch and protection log (SpyProtectActivity), and the mDNS names.
 * In package activity for the screen's package-private parts (its header holder and mDNS browser).
 */
public class DevicesScreenTest extends AppHarness.Base {

    /**
     * The SSID with quotes, as WifiInfo returns it; the screen's scan state and stored device
     * lists are looked up by it.
     */
    static final String SSID = "\"TestWifi\"";
    /**
     * The MAC that connectWifi(5) gives the phone; used to skip the phone's own row.
     */
    static final String OWN = "02:00:00:00:00:05";
    /**
     * The same row as the first of AppHarness.DEFAULT_ARP_ROWS.
     */
    static final String GATEWAY = "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        wlan0";
    /**
     * Its MAC prefix makes the vendor lookup give the label the first test expects for row 1.
     */
    static final String PI = "127.0.0.2        0x1         0x2         b8:27:eb:00:00:02     *        wlan0";
    /**
     * Its MAC prefix gives the vendor label the first test looks for.
     */
    static final String VM = "127.0.0.9        0x1         0x2         00:0c:29:00:00:09     *        wlan0";

    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void freshVendorDatabase() throws Exception {
        // The earlier scans are awaited before the vendor database is reset.
        com.sybelia.network.devices.DeviceScanTest.awaitEarlierScans();
        com.sybelia.network.devices.DeviceStoreTest.resetVendorDatabase();
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<? extends Activity> screen : screens) {
            // JUnit runs this @After before Base's, so every screen goes through onPause, onStop
            // and onDestroy while the services still exist.
            screen.pause().stop().destroy();
        }
        // Runs what the destroys posted before the database is reset.
        AppHarness.idle();
        com.sybelia.network.devices.DeviceStoreTest.resetVendorDatabase();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so the returned
        // activity is resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time plus a 30 ms sleep: about 30 s of looper time and
        // at least 9 s of real time before it fails.
        for (int i = 0; i < 300; i++) {
            // Looper time comes first, so results that worker threads posted are delivered before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives the worker threads time to post, since looper time does not
            // advance them.
            Thread.sleep(30);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static List<String> rows(ListView list) {
        // The list has header and footer views, so its adapter is a HeaderViewListAdapter and the
        // device rows sit in the wrapped adapter.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.ip)).getText() + " " + ((TextView) row.findViewById(R.id.vendor)).getText());
        }
        return rows;
    }

    /** The list's footer (the offline-devices button row). */
    static View footer(ListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The footer's position comes after the headers and every row: with one header and three
        // devices it is position 4.
        return adapter.getView(list.getHeaderViewsCount() + adapter.getWrappedAdapter().getCount(), null, list);
    }

    /** Opens the screen as the home tab does, and waits for the scan it starts by itself to end. */
    DevicesNeoActivity openAndAwaitScan() throws InterruptedException {
        DevicesNeoActivity screen = open(DevicesNeoActivity.class, ActivityIntents.getDevicesIntent(app.application, -1));
        awaitScanEnd(screen);
        return screen;
    }

    static void awaitScanEnd(DevicesNeoActivity screen) throws InterruptedException {
        // Both must hold: the refresh button is visible again and the header progress is hidden.
        await("the scan to end", () -> screen.findViewById(R.id.tv_detect).getVisibility() == View.VISIBLE
                && screen.promptController.headerProgressLayout.getVisibility() == View.GONE);
    }

    @Test
    public void screenScansListsAndStoresTheDevicesAndShowsTheOfflineOnes() throws Exception {
        // Rows are written before start() so the first scan already reads them.
        AppHarness.setArpRows(GATEWAY, PI, VM);
        app = AppHarness.start();
        DevicesNeoActivity screen = openAndAwaitScan();

        ListView list = screen.findViewById(R.id.list_view);
        List<String> shown = rows(list);
        // Three ARP rows plus the phone give three rows: the gateway row is not listed and no
        // device appears twice.
        assertEquals("each device once: " + shown, 3, shown.size());
        // The phone's row comes first with an empty vendor, hence the trailing space.
        assertEquals("own device first", "127.0.0.5 ", shown.get(0));
        assertTrue(shown.toString(), shown.contains("127.0.0.9 (VMware)"));
        assertTrue(shown.toString(), shown.get(1).startsWith("127.0.0.2 (Raspberry Pi"));
        // The footer stays hidden while no stored device is offline.
        assertEquals(View.GONE, footer(list).getVisibility());
        assertTrue(DevicesNeoActivity.isWifiScanInited(screen, SSID));

        // A row opens the stored details; there the user marks the device known and gives it a remark.
        ListAdapter devices = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 1 is the .2 device; a null convertView makes getView build a fresh row view.
        View piRow = devices.getView(1, null, list);
        piRow.findViewById(R.id.ll_root).performClick();
        // The click shows a details dialog; getLatestDialog returns the newest one.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        ListView infos = details.findViewById(R.id.lv_infos);
        StringBuilder infoText = new StringBuilder();
        for (int i = 0; i < infos.getAdapter().getCount(); i++) {
            infoText.append(((TextView) infos.getAdapter().getView(i, null, infos).findViewById(R.id.tv_content)).getText()).append(';');
        }
        // The semicolons around each value make these checks match whole entries only.
        assertTrue(infoText.toString(), infoText.toString().contains(";127.0.0.2;"));
        assertTrue(infoText.toString(), infoText.toString().contains(";b8:27:eb:00:00:02;"));
        details.findViewById(R.id.tv_known).performClick();
        ((TextView) details.findViewById(R.id.et_remark)).setText("Kids tablet");
        // Closing the dialog saves the changes; the idle lets the update posted to the list run.
        details.findViewById(R.id.btn_close).performClick();
        AppHarness.idle();
        // The row view built before the change now shows the known label and the remark.
        assertEquals(screen.getString(R.string.device_know), ((TextView) piRow.findViewById(R.id.add)).getText().toString());
        assertEquals("Kids tablet", ((TextView) piRow.findViewById(R.id.deviceCategory)).getText().toString());
        EventScanWifiDeviceUpdate.DeviceInfo pi = DeviceDatabase.getInstance(screen).queryDeviceInfo("b8:27:eb:00:00:02", null);
        // deviceType 1 marks a known device, and the remark is stored as extra.
        assertEquals(1, pi.deviceType);
        assertEquals("Kids tablet", pi.extra);

        // The Raspberry Pi leaves; a refresh finds it gone and offers the offline list.
        AppHarness.setArpRows(GATEWAY, VM);
        // The refresh scan reads the rewritten file, now without the .2 device.
        screen.findViewById(R.id.tv_detect).performClick();
        awaitScanEnd(screen);
        // Only the phone and the .9 device remain.
        assertEquals(2, rows(list).size());
        assertEquals(View.VISIBLE, footer(list).getVisibility());
        footer(list).findViewById(R.id.btn_device_offline).performClick();
        // The footer button only records the start; the test opens DeviceOfflineActivity itself
        // from that intent.
        Intent toOffline = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceOfflineActivity.class.getName(), toOffline.getComponent().getClassName());
        DeviceOfflineActivity offline = open(DeviceOfflineActivity.class, toOffline);
        ListView offlineList = offline.findViewById(R.id.lv_offline);
        // Only the device that left is offline.
        assertEquals(1, offlineList.getAdapter().getCount());
        View row = offlineList.getAdapter().getView(0, null, offlineList);
        assertEquals("127.0.0.2", ((TextView) row.findViewById(R.id.ip)).getText().toString());

        // Opened again within 5 minutes, the screen shows the stored list without scanning.
        DevicesNeoActivity again = open(DevicesNeoActivity.class, ActivityIntents.getDevicesIntent(app.application, -1));
        // No scan runs this time, so only the refresh button is awaited and the progress must
        // already be hidden.
        await("the stored list", () -> again.findViewById(R.id.tv_detect).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.promptController.headerProgressLayout.getVisibility());
        List<String> stored = rows(again.findViewById(R.id.list_view));
        assertEquals(2, stored.size());
        assertEquals("127.0.0.5 ", stored.get(0));
        assertTrue(stored.get(1), stored.get(1).startsWith("127.0.0.9"));
    }

    @Test
    public void protectSwitchRecordsANewDeviceAndTheLogShowsIt() throws Exception {
        // The network before protection: the gateway and the .9 device.
        AppHarness.setArpRows(GATEWAY, VM);
        app = AppHarness.start();
        DevicesNeoActivity screen = openAndAwaitScan();
        // After a scan with protection off, the header offers to switch it on.
        assertEquals(View.VISIBLE, screen.promptController.openProtectButton.getVisibility());

        screen.promptController.openProtectButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's action button confirms, switching protection on.
        dialog.findViewById(R.id.btn_action).performClick();
        assertTrue(AppUtils2.isDeviceProtectEnabled(screen));
        assertEquals(View.VISIBLE, screen.promptController.viewReportLayout.getVisibility());
        // The unread badge stays hidden until a scan finds a new device.
        assertEquals(View.GONE, screen.promptController.unreadCountView.getVisibility());

        // A stranger joins: the next scan logs it, and the header counts it.
        AppHarness.setArpRows(GATEWAY, VM, PI);
        // The .2 device is new to this network, so this scan logs it.
        screen.findViewById(R.id.tv_detect).performClick();
        awaitScanEnd(screen);
        assertEquals(View.VISIBLE, screen.promptController.unreadCountView.getVisibility());
        // One new device counts as one unread record.
        assertEquals("1", screen.promptController.unreadCountView.getText().toString());

        screen.promptController.viewReportButton.performClick();
        Intent toLog = shadowOf(screen).getNextStartedActivity();
        assertEquals(SpyProtectActivity.class.getName(), toLog.getComponent().getClassName());
        SpyProtectActivity log = open(SpyProtectActivity.class, toLog);
        ListView records = log.findViewById(R.id.lv_record);
        // The record list may or may not have header views, so both adapter shapes are handled.
        ListAdapter adapter = records.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) records.getAdapter()).getWrappedAdapter() : records.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, records);
            shown.append(((TextView) row.findViewById(R.id.tv_ip)).getText()).append(';');
        }
        // Only the new device is logged; each ip ends with ';'.
        assertEquals("127.0.0.2;", shown.toString());
        // Marking the device known from the log updates the devices screen's row too.
        adapter.getView(0, null, records).findViewById(R.id.rl_item_device).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.tv_known).performClick();
        details.findViewById(R.id.btn_close).performClick();
        AppHarness.idle();
        ListView list = screen.findViewById(R.id.list_view);
        // Walks every device except the phone: only the .2 device has type 1, all others 0.
        for (EventScanWifiDeviceUpdate.DeviceInfo info
                : ((WifiDeviceAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getData()) {
            if (!info.macAddress.equals(OWN)) {
                assertEquals(info.macAddress, info.macAddress.equals("b8:27:eb:00:00:02") ? 1 : 0, info.deviceType);
            }
        }
        // Protection is on, so the log hides its switch-on panel.
        assertEquals(View.GONE, log.findViewById(R.id.ll_protect_open).getVisibility());
        // Opening the log leaves the sticky update event with no unread records.
        EventScanWifiDeviceUpdateNew read = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdateNew.class);
        assertEquals(0, read.getAllUnreadProtectCount());

        // Back on the devices screen the badge is gone.
        shadowOf(screen).receiveResult(toLog, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, screen.promptController.unreadCountView.getVisibility());

        // Switched off again; the "protection off" notification's log screen (no SSID: the current
        // network's) offers to switch it on.
        screen.promptController.closeProtectButton.performClick();
        // Confirms switching protection off.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();
        assertEquals(View.VISIBLE, screen.promptController.openProtectButton.getVisibility());
        // A null SSID with 5 opens the log as the protection-off notification does; the screen
        // then shows the current SSID without its quotes.
        SpyProtectActivity offLog = open(SpyProtectActivity.class, ActivityIntents.getSpyProtect(screen, null, 5));
        assertEquals(SSID.replace("\"", ""), ((TextView) offLog.findViewById(R.id.tv_ssid)).getText().toString());
        assertEquals(View.VISIBLE, offLog.findViewById(R.id.ll_protect_open).getVisibility());
        // The log's own action button switches protection back on.
        offLog.findViewById(R.id.btn_action).performClick();
        assertTrue(AppUtils2.isDeviceProtectEnabled(screen));
    }

    @Test
    public void withoutWifiTheScreenAsksToConnectAndDoesNotScan() throws Exception {
        // Services start after connectMobile, so they first see mobile data as the active network.
        app = AppHarness.startWithoutServices().connectMobile().startServices();
        DevicesNeoActivity screen = open(DevicesNeoActivity.class, ActivityIntents.getDevicesIntent(app.application, -1));
        await("the connection state", () -> screen.findViewById(R.id.ll_not_connection_wifi).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_wifi_devices_info).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_detect).getVisibility());
        // Nothing is stored under the SSID, so no scan ran.
        assertTrue(DeviceDatabase.getInstance(screen).queryDeviceInfoList(SSID, true).isEmpty());
        // "Open Wi-Fi" leads to the main screen's Wi-Fi tab.
        screen.findViewById(R.id.open_wifi_button).performClick();
        Intent toMain = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(MainActivity.TAB_WIFI, toMain.getIntExtra("fragment_index", -1));
    }

    @Test
    public void mdnsNamesAreAttachedToTheListedDeviceWithTheSameAddress() throws Exception {
        // mDNS runs on the loopback interface, which holds only 127.0.0.1: the phone is 127.0.0.1 here.
        app = AppHarness.startWithoutServices().connectWifi(1);
        app.startServices();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // A real JmDNS bound to loopback under the name "printer", which is the host name checked
        // at the end.
        JmDNS printer = JmDNS.create(loopback, "printer");
        try {
            printer.registerService(ServiceInfo.create("_ipp._tcp.local.", "Office Printer", 631, "printer"));
            DevicesNeoActivity screen = openAndAwaitScan();
            // Polls in real time for up to 15 s (300 × 50 ms) until the screen's scanner has
            // resolved a service; JmDNS works on its own threads, not the looper.
            for (int i = 0; i < 300 && screen.wifiScanner.getCurrentServiceEvents().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue("no mDNS service resolved", !screen.wifiScanner.getCurrentServiceEvents().isEmpty());
            // The names are attached 2 s after the scan.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            EventScanWifiDeviceUpdate.DeviceInfo own = null;
            // The stored devices for this SSID, including the phone's own entry at .1, which
            // should carry the mDNS name.
            for (EventScanWifiDeviceUpdate.DeviceInfo info : DeviceDatabase.getInstance(screen).queryDeviceInfoList(SSID, true)) {
                if ("127.0.0.1".equals(info.ip)) {
                    own = info;
                }
            }
            assertNotNull(own);
            assertEquals("printer", own.hostName);
        } finally {
            // Closed on a separate thread so the test does not wait for JmDNS to shut down; errors
            // while closing are ignored.
            new Thread(() -> {
                try {
                    printer.close();
                } catch (java.io.IOException ignored) {
                }
            }).start();
        }
    }
}
