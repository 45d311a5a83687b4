/*
 * Tests the device database, the vendor lookup and the device info queries, called the way the
 * devices screen calls them. Each test gets the DeviceDatabase singleton for the app context, and
 * the VendorDatabase singleton is closed and cleared by reflection before and after each test.
 * device() and scan() build the MAC-keyed maps that a scan hands to the database. The tests cover
 * protection records for new strangers, pending new devices, lookups from several threads,
 * upgrading an old vendor.db, and NetBIOS name queries answered by a local UDP responder.
 */
package com.sybelia.network.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sybelia.network.beans.DeviceInfo;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.database.DevicesProvider;
import com.sybelia.network.database.VendorDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.manager.DeviceInfoQuerier;
import com.sybelia.network.manager.DeviceQueryPool;
import com.sybelia.network.utils.AppUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device database (DeviceDatabase over DeviceDatabase2, DevicesProvider), the vendor lookup
 * (VendorDatabase over assets/deviceVendor.dat) and the device info queries (DeviceQueryPool and
 * DeviceInfoQuerier), called as the devices screen calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    static final String SSID = "\"TestWifi\"";
    /**
     * This phone's MAC; the provider must list it first.
     */
    static final String OWN = "02:00:00:00:00:05";
    /**
     * An unknown device, expected to get a protection record and the Raspberry Pi Foundation
     * vendor.
     */
    static final String STRANGER = "b8:27:eb:00:00:02";
    /**
     * The device marked known in the tests, so it never gets a protection record.
     */
    static final String KNOWN = "00:0c:29:00:00:09";

    Context context;
    DeviceDatabase database;

    @Before
    public void setUp() throws Exception {
        // Runs before the context is taken, so no test uses a vendor helper made with an earlier
        // test's context.
        resetVendorDatabase();
        context = RuntimeEnvironment.getApplication();
        database = DeviceDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        resetVendorDatabase();
    }

    /** The vendor helper is a singleton holding the context (and database path) of the test that made it. */
    public static void resetVendorDatabase() throws Exception {
        // Reads the private static field "instance" by reflection, closes the old helper if there
        // is one, then sets the field to null, so the next getInstance makes a new helper.
        Field instance = VendorDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        VendorDatabase old = (VendorDatabase) instance.get(null);
        if (old != null) {
            old.close();
        }
        instance.set(null, null);
    }

    static EventScanWifiDeviceUpdate.DeviceInfo device(String mac, String ip, long seen) {
        EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
        info.macAddress = mac;
        info.ip = ip;
        info.lastSeenTime = seen;
        return info;
    }

    /**
     * Keyed by MAC address, so two devices with the same MAC keep only the last one given.
     */
    static HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> scan(EventScanWifiDeviceUpdate.DeviceInfo... devices) {
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> map = new HashMap<>();
        for (EventScanWifiDeviceUpdate.DeviceInfo d : devices) {
            map.put(d.macAddress, d);
        }
        return map;
    }

    @Test
    public void scanResultIsStoredPerNetworkAndOnlyNewStrangersGetAProtectionRecord() {
        // Turns protection on and marks KNOWN as known, so of the three devices only STRANGER
        // qualifies for a record.
        AppUtils2.setDeviceProtectStatus(context, true);
        database.setDeviceKnow(KNOWN, 1);
        long now = System.currentTimeMillis();
        // The screen reads the network's list (which makes its table) before it saves a scan.
        assertTrue(database.queryDeviceInfoList(SSID, true).isEmpty());
        // OWN is also passed as this phone's MAC, which keeps it out of the protection records.
        database.saveWifiScanResult(scan(device(OWN, "127.0.0.5", now), device(STRANGER, "127.0.0.2", now),
                device(KNOWN, "127.0.0.9", now)), SSID, OWN, context, true);

        List<DeviceInfo> records = database.queryProtectRecordList(
                DeviceInfo.dayFormatter.format(new Date(now + 86400000L)), 10, SSID);
        // Only STRANGER gets a record: OWN is this phone and KNOWN is marked known.
        assertEquals(1, records.size());
        assertEquals(STRANGER + "=127.0.0.2", records.get(0).getMac() + "=" + records.get(0).getIp());

        // The provider lists the network's devices, this phone first.
        Cursor cursor = context.getContentResolver().query(DevicesProvider.CONTENT_URI, null, SSID, null, null);
        List<String> rows = new ArrayList<>();
        // The selection argument is the SSID, which picks the network's table. Column 1 holds the
        // MAC, the column named ip holds the address.
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("ip")) + "=" + cursor.getString(1));
        }
        cursor.close();
        assertEquals("127.0.0.5=" + OWN, rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("127.0.0.2=" + STRANGER, "127.0.0.9=" + KNOWN)));
        // Another network has its own list.
        assertTrue(database.queryDeviceInfoList("\"Other\"", true).isEmpty());

        // A scan of a network whose list was never read fails, and leaves the database free to write.
        database.saveWifiScanResult(scan(device(STRANGER, "127.0.0.2", now)), "\"Unread\"", OWN, context, true);
        // A new call to getInstance must still be able to write, which shows the failed save above
        // left nothing open.
        assertTrue(DeviceDatabase.getInstance(context).setDeviceRemark(STRANGER, "Pi"));
    }

    @Test
    public void pendingNewDevicesArePoppedOnceAndStoredWithVendorAndCategory() {
        long now = System.currentTimeMillis();
        // saveNewDevices returns how many devices it added as pending; a MAC already pending is
        // not counted again.
        assertEquals(2, database.saveNewDevices(scan(device("ac:22:0b:00:00:03", "127.0.0.3", now),
                device(STRANGER, "127.0.0.2", now)), SSID, context));
        // Seen again before the screen took them: not counted again.
        assertEquals(0, database.saveNewDevices(scan(device(STRANGER, "127.0.0.2", now)), SSID, context));

        // What the devices screen and the protection screen do when they open.
        database.saveScanNewDevices(context, database.popNewDevices(SSID), SSID, true);
        assertTrue(database.popNewDevices(SSID).isEmpty());

        List<EventScanWifiDeviceUpdate.DeviceInfo> online = database.queryDeviceInfoList(SSID, true);
        assertEquals(2, online.size());
        for (EventScanWifiDeviceUpdate.DeviceInfo info : online) {
            if (info.macAddress.equals("ac:22:0b:00:00:03")) {
                assertEquals("127.0.0.3", info.ip);
                // The stored vendor is "Android ASUSTek" and the category status 5, both checked
                // here.
                assertEquals("Android ASUSTek", info.vendor);
                assertEquals("Android", 5, info.status);
            } else {
                assertEquals(STRANGER + "=127.0.0.2 Raspberry Pi Foundation", info.macAddress + "=" + info.ip + " " + info.vendor);
            }
        }
    }

    @Test
    public void vendorLookupsFromTheQueryThreadsAndTheScreenAtOnceAllAnswer() throws Exception {
        final VendorDatabase vendors = VendorDatabase.getInstance(context);
        // initDatabsee is called before the threads start, so they all share one ready helper.
        vendors.initDatabsee();
        // DeviceInfoQuerier looks vendors up on 5 threads while the screen looks them up too.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        // 6 threads × 50 lookups = 300 queries over b8:27:eb:00:00:00 to …:09 (i % 10). Any lookup
        // that returns another name counts as missing.
        final AtomicInteger missing = new AtomicInteger();
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 50; i++) {
                    if (!"Raspberry Pi Foundation".equals(vendors.queryName("b8:27:eb:00:00:0" + (i % 10)))) {
                        missing.incrementAndGet();
                    }
                }
            }));
        }
        for (Future<?> run : runs) {
            // get waits up to 60 s for each run and rethrows any exception a thread hit.
            run.get(60, TimeUnit.SECONDS);
        }
        pool.shutdown();
        assertEquals("lookups that found no vendor", 0, missing.get());
    }

    @Test
    public void upgradeOfAVersion1VendorDatabaseAddsTheAppleEntry() {
        // vendor.db as version 1 of the app left it: the same table, older names, no 98:01:A7.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("vendor.db"), null);
        // Writes the table directly, with one row and no Apple entry, standing in for a version 1
        // database.
        old.execSQL("CREATE TABLE VENDOR ( MAC INTEGER PRIMARY KEY NOT NULL , NAME TEXT NOT NULL )");
        old.execSQL("INSERT INTO VENDOR(MAC,NAME) VALUES(?,?)", new Object[] {0x0B22AC, "ASUSTek"});
        // Version 1 makes the open helper inside getInstance upgrade the file when it is opened.
        old.setVersion(1);
        old.close();

        VendorDatabase vendors = VendorDatabase.getInstance(context);
        // The old row still answers, now with the "Android " prefix, and the Apple entry is found
        // after the upgrade.
        assertEquals("Android ASUSTek", vendors.queryName("ac:22:0b:00:00:01"));
        assertEquals("Apple", vendors.queryName("98:01:a7:00:00:01"));
    }

    @Test
    public void queryPoolAsksNetBiosOfDevicesNotQueriedTodayAndStoresTheAnswers() throws Exception {
        // Queried within the last day: skipped.
        database.saveDeviceInfo("02:00:00:00:00:06", "OLD-NAME", null, null, 0, OWN, false);
        final List<EventScanWifiDeviceUpdate.DeviceInfo> finished = new CopyOnWriteArrayList<>();
        DeviceInfoQuerier querier = new DeviceInfoQuerier(context);
        // The listener must run on the main looper, which the loop below idles.
        querier.setOnDevicesQueryListener(info -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            finished.add(info);
        });
        DeviceQueryPool pool = new DeviceQueryPool();
        try (final DatagramSocket netbios = new DatagramSocket(137, InetAddress.getByName("127.0.0.7"))) {
            Thread responder = new Thread(() -> answerNodeStatus(netbios, "MEDIA-PC", "WORKGROUP"));
            responder.start();
            // As the devices screen submits a scan batch: own MAC and the gateway address.
            pool.submit(new DeviceQueryPool.DeviceQueryTask(scan(device("00:0d:3a:00:00:07", "127.0.0.7", 1),
                    device(STRANGER, "127.0.0.8", 1), device("02:00:00:00:00:06", "127.0.0.6", 1)),
                    querier, OWN, "127.0.0.1", context));
            // Waits up to 10 s for two finished queries, idling the main looper so the posted
            // listener calls run.
            for (int i = 0; i < 200 && finished.size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Joined only after the query results are in, so a slow responder cannot cut the wait
            // short.
            responder.join(5000);
        } finally {
            pool.shutdown();
            querier.shutdown();
        }
        // Two queries finish: the PC and the stranger. The device queried within the last day is
        // skipped.
        assertEquals(2, finished.size());

        EventScanWifiDeviceUpdate.DeviceInfo pc = database.queryDeviceInfo("00:0d:3a:00:00:07", null);
        assertEquals("MEDIA-PC", pc.nickname);
        assertEquals("Microsoft", pc.vendor);
        // The answered name is stored as the nickname, with Microsoft as vendor, status 4 and
        // deviceType 0.
        assertEquals("PC", 4, pc.status);
        assertEquals(0, pc.deviceType);
        EventScanWifiDeviceUpdate.DeviceInfo silent = database.queryDeviceInfo(STRANGER, null);
        // The stranger gave no answer, so only its vendor is filled in.
        assertNull(silent.nickname);
        assertNull("no reverse name", silent.hostname);
        assertEquals("Raspberry Pi Foundation", silent.vendor);
        // The skipped device keeps the nickname it had before.
        assertEquals("OLD-NAME", database.queryDeviceInfo("02:00:00:00:00:06", null).nickname);
    }

    /** A NetBIOS name service answering one node status request with these names. */
    static void answerNodeStatus(DatagramSocket socket, String... names) {
        try {
            // 576 bytes is room enough for any request this responder reads.
            byte[] buf = new byte[576];
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            socket.setSoTimeout(10000);
            // Skips the scanner's 32-byte ARP probes; a node status request is 50 bytes.
            do {
                // Every read waits at most 10 s, because of the timeout set above.
                socket.receive(request);
            } while (request.getLength() != 50);
            int len = request.getLength();
            // The answer starts with the request's own bytes, followed by 4 bytes, a 2-byte
            // length, a 1-byte count and 18 bytes per name. For 2 names that is 50 + 4 + 2 + 1 +
            // 36 = 93 bytes. copyOf fills the added bytes with zeros.
            byte[] answer = Arrays.copyOf(buf, len + 4 + 2 + 1 + 18 * names.length);
            int pos = len + 4;
            answer[pos++] = 0;
            // The high length byte stays 0 and the low byte is 1 + 18 per name, e.g. 19 for the
            // one name used here.
            answer[pos++] = (byte) (1 + 18 * names.length);
            answer[pos++] = (byte) names.length;
            for (String name : names) {
                // Each name is padded with spaces to 15 ASCII bytes. The other 3 bytes of its
                // 18-byte slot stay zero.
                byte[] padded = String.format("%-15s", name).getBytes("US-ASCII");
                System.arraycopy(padded, 0, answer, pos, 15);
                pos += 18;
            }
            // Sent back to the address and port the request came from.
            socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
        } catch (Exception e) {
            // Failures, including the 10 s timeout, are rethrown unchecked and end the responder
            // thread. The test then fails on the missing name instead of waiting on it.
            throw new IllegalStateException(e);
        }
    }
}
