/*
 * Runs the LAN device scan of the remote service against ARP rows the test supplies, and collects
 * what it posts on the default EventBus. The Collector records every update and new-device event.
 * awaitEnd polls for the final report (mode -1) whose offline field carries the refresh id. Before
 * each test registers, it waits for scan threads left by earlier tests, so their reports cannot
 * land in this collector. The first test follows a refresh from probe to final report; the second
 * follows an ordinary scan of a network marked scanned, and the new devices it records.
 */
package com.sybelia.network.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sybelia.network.AppHarness;
import com.sybelia.network.activity.DevicesNeoActivity;
import com.sybelia.network.beans.DeviceInfo;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventDeviceRefresh;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The LAN device scan of WifiRemoteService (WifiDeviceScanner) over 127.0.0.0/24 with the test's ARP
 * table: what it reports, and the new devices it records for the protection log.
 */
public class DeviceScanTest extends AppHarness.Base {

    /**
     * The SSID keeps its quotes, the form Android reports; the scan reports and the database use
     * this same string.
     */
    static final String SSID = "\"TestWifi\"";
    /**
     * This phone's own MAC. It is not in the ARP rows, yet it is expected in the results at
     * 127.0.0.5.
     */
    static final String OWN_MAC = "02:00:00:00:00:05";

    /** Subscriber on the app's bus (EventBus 2.4 needs a public class with public onEvent). */
    public static class Collector {
        /**
         * Copy-on-write lists, because events are added on the bus's posting thread while the test
         * thread iterates over them.
         */
        final List<EventScanWifiDeviceUpdate> updates = new CopyOnWriteArrayList<>();
        final List<EventScanWifiDeviceUpdateNew> unread = new CopyOnWriteArrayList<>();

        public void onEvent(EventScanWifiDeviceUpdate event) {
            updates.add(event);
        }

        public void onEvent(EventScanWifiDeviceUpdateNew event) {
            unread.add(event);
        }

        /** The last report (mode -1) of a finished scan with this refresh id. */
        EventScanWifiDeviceUpdate awaitEnd(int refreshId) throws InterruptedException {
            // 300 rounds of 50 ms give about 15 s. AppHarness.idle lets main-thread work run
            // between the checks.
            for (int i = 0; i < 300; i++) {
                for (EventScanWifiDeviceUpdate e : updates) {
                    // For these reports, offline holds the refresh id and mode -1 marks the end of
                    // the scan.
                    if (e.mode == -1 && e.offline == refreshId) {
                        return e;
                    }
                }
                Thread.sleep(50);
                AppHarness.idle();
            }
            throw new AssertionError("no finished scan " + refreshId + " in " + updates.size() + " reports");
        }
    }

    Collector collector = new Collector();

    @Before
    public void register() throws InterruptedException {
        // Waits before registering, so reports from an earlier test's scan finish outside this
        // collector.
        awaitEarlierScans();
        EventBus.getDefault().register(collector);
    }

    /** A scan still running from an earlier test's (destroyed) service would post into this test. */
    public static void awaitEarlierScans() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("WifiConnectionMonitor-DeviceScan")) {
                // Gives each leftover scan thread up to 3 s; a thread still running after that is
                // left running.
                thread.join(3000);
            }
        }
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(collector);
    }

    @Test
    public void refreshScanProbesTheSubnetAndReportsArpNeighboursByMac() throws Exception {
        AppHarness.setArpRows(
                "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        wlan0", // gateway
                "127.0.0.2        0x1         0x2         b8:27:eb:00:00:02     *        wlan0",
                "127.0.0.9        0x1         0x2         00:0c:29:00:00:09     *        wlan0",
                "127.0.0.3        0x1         0x0         00:00:00:00:00:00     *        wlan0", // incomplete
                "127.0.1.4        0x1         0x2         02:00:00:00:01:04     *        wlan0"); // not in the /24
        byte[] probe = new byte[64];
        DatagramPacket packet = new DatagramPacket(probe, probe.length);
        try (DatagramSocket host9 = new DatagramSocket(137, InetAddress.getByName("127.0.0.9"))) {
            host9.setSoTimeout(15000);
            app = AppHarness.start();
            // What the devices screen's refresh posts.
            RemoteEventSender.postRemote(new EventDeviceRefresh(37), true);
            host9.receive(packet);
        }
        // Each probe is 32 bytes long.
        assertEquals("the NetBIOS-port probe that fills the ARP table", 32, packet.getLength());

        EventScanWifiDeviceUpdate end = collector.awaitEnd(37);
        assertEquals(SSID, end.label);
        // ipString carries the gateway's address, 127.0.0.1.
        assertEquals("127.0.0.1", end.ipString);
        assertEquals(new HashSet<>(Arrays.asList(OWN_MAC, "b8:27:eb:00:00:02", "00:0c:29:00:00:09")),
                end.onlineDevices.keySet());
        for (EventScanWifiDeviceUpdate.DeviceInfo info : end.onlineDevices.values()) {
            assertEquals(info.macAddress.equals(OWN_MAC) ? "127.0.0.5" : info.macAddress.startsWith("b8") ? "127.0.0.2"
                    : "127.0.0.9", info.ip);
        }
        // Every batch before the end reports progress (mode 0) with the devices new in it.
        int batches = 0;
        HashSet<String> reported = new HashSet<>();
        for (EventScanWifiDeviceUpdate e : collector.updates) {
            // Progress reports carry the same refresh id and a smaller online value than the final
            // report. For them, offlineDevices holds the devices new in that batch.
            if (e.offline == 37 && e.mode == 0 && e.online < end.online) {
                batches++;
                reported.addAll(e.offlineDevices.keySet());
            }
        }
        // The final report's online counts the batches including itself, so with online = 4 three
        // progress reports are expected. Their new devices together must equal the final device
        // set.
        assertEquals(end.online - 1, batches);
        assertEquals(end.onlineDevices.keySet(), reported);
        // The scan stores its device count, 3, under this setting for later reads.
        assertEquals(3, new SettingManager(app.application).getInt("last_device_scan_count", 0));
    }

    @Test
    public void scanOfAKnownNetworkRecordsNewStrangeDevicesForProtection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As a first visit of the devices screen leaves the network: its table made, marked scanned.
        DeviceDatabase database = DeviceDatabase.getInstance(context);
        // Reading the list creates the network's table, which saving a scan needs.
        database.queryDeviceInfoList(SSID, true);
        // Together with the check below, marks the network as already scanned, which is what turns
        // the new devices of a scan into protection records.
        new SettingManager(context).setBoolean("wifi_scan_init__TestWifi_", true);
        assertTrue(DevicesNeoActivity.isWifiScanInited(context, SSID));
        AppUtils2.setDeviceProtectStatus(context, true);
        // Marks this MAC as known, so it gets no protection record.
        database.setDeviceKnow("00:0c:29:00:00:09", 1);
        AppHarness.setArpRows(
                "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        wlan0",
                "127.0.0.2        0x1         0x2         b8:27:eb:00:00:02     *        wlan0",
                "127.0.0.9        0x1         0x2         00:0c:29:00:00:09     *        wlan0",
                "127.0.0.7        0x1         0x2         00:00:0c:00:00:07     *        wlan0");

        // Starting the remote service starts an ordinary scan.
        app = AppHarness.start();
        // An ordinary scan started by the service reports under refresh id 0.
        collector.awaitEnd(0);
        // The new-device event may come after the final report, so this waits up to 5 s more.
        for (int i = 0; i < 100 && collector.unread.isEmpty(); i++) {
            Thread.sleep(50);
        }
        EventScanWifiDeviceUpdateNew unread = collector.unread.get(collector.unread.size() - 1);
        assertEquals(SSID, unread.ssid);
        // Two new devices: the stranger at .2 and the one at .7. This phone and the known device
        // are not counted.
        assertEquals(2, unread.newDeviceCount);

        // Queries with the day string for tomorrow and 10 as the second argument; both of today's
        // new devices must be in the result.
        List<DeviceInfo> records = database.queryProtectRecordList(
                DeviceInfo.dayFormatter.format(new Date(System.currentTimeMillis() + 86400000L)), 10, SSID);
        assertEquals(2, records.size());
        for (DeviceInfo record : records) {
            assertEquals(record.getMac().equals("b8:27:eb:00:00:02") ? "127.0.0.2" : "127.0.0.7", record.getIp());
        }
        // The pending new devices (not this phone, not the known device) wait for the devices screen.
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> pending = database.popNewDevices(SSID);
        // Popping returns the pending devices, keyed by MAC, with their IPs.
        assertEquals(new HashSet<>(Arrays.asList("b8:27:eb:00:00:02", "00:00:0c:00:00:07")), pending.keySet());
        assertEquals("127.0.0.7", pending.get("00:00:0c:00:00:07").ip);
    }
}
