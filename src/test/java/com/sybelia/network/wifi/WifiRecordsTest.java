/*
 * Tests what WifiConfigManager writes into the per-network records, with the harness running and
 * the scan list fixed to TestWifi (WPA2) and Other (open). Updates are handled by the manager's
 * worker. Tests therefore either poll the provider with await or flush the worker with drain
 * before reading rows back through WifiSupport. Bus events are captured by a Reports subscriber,
 * registered only in the test that needs it.
 */
package com.sybelia.network.wifi;

import static com.sybelia.network.wifi.WifiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.os.Handler;

import com.sybelia.network.AppHarness;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.eventbus.message.TypedAppInfoEvent;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** WifiConfigManager: what the app records per network in WIFI_CONFIGURATION_BEAN (through CoreContentProvider). */
public class WifiRecordsTest extends AppHarness.Base {

    /** Registered on the bus like the app's subscribers. */
    public static class Reports {
        /**
         * Collects every delivered event in arrival order, so a test can check both how many
         * arrived and what they hold.
         */
        final List<TypedAppInfoEvent> events = new ArrayList<>();

        /**
         * The bus finds this method by its onEvent name, the convention of this greenrobot
         * EventBus, so the name must stay as it is.
         */
        public void onEvent(TypedAppInfoEvent event) {
            events.add(event);
        }
    }

    private Context context;

    @Before
    public void start() {
        app = startApp();
        context = app.application;
        // Rows left by an earlier test would otherwise be found by record() and break the per-test
        // expectations.
        clearRecords(context);
        shadowOf(wifi(context)).setScanResults(Arrays.asList(
                scan("TestWifi", TEST_BSSID, "[WPA2-PSK-CCMP][ESS]", -50),
                scan("Other", "02:00:00:00:00:22", "[ESS]", -70)));
    }

    @Test
    public void connectedBroadcastStampsTheRecordOfTodayAndReportsTheSsid() {
        // An existing row with state 2 and no connect time; the connect must stamp today's connect
        // time on this row.
        insertRecord(context, "TestWifi", TEST_BSSID, 2, 0, 0L);
        Reports reports = new Reports();
        EventBus.getDefault().register(reports);
        try {
            connect(context, "TestWifi", TEST_BSSID);
            assertTrue(AppUtils.thisTimeIsToday(record(context, "TestWifi").getLastDayConnectTime()));
            assertEquals(1, reports.events.size());
            assertEquals(3, reports.events.get(0).type);
            assertEquals("\"TestWifi\"", reports.events.get(0).label);
        } finally {
            // Unregistering in finally keeps this subscriber off the default bus, which outlives
            // the test, even when an assertion fails.
            EventBus.getDefault().unregister(reports);
        }
    }

    @Test
    public void speedSafetyAndStateGoToTheConnectedNetworksRow() {
        insertRecord(context, "Other", "02:00:00:00:00:22", 0, 0, 7L);
        WifiConfigManager records = WifiConfigManager.getInstance(context);

        // First result for the network: a new row with the scan's details.
        records.updateSpeed(1500000L);
        await("speed row", () -> record(context, "TestWifi") != null);
        WifiRecord row = record(context, "TestWifi");
        assertEquals(TEST_BSSID, row.getRSSID());
        assertEquals(1500000L, (long) row.getHistorySpeed());
        assertTrue(AppUtils.thisTimeIsToday(row.getHistorySpeedTime()));
        // The scan entry's 2437 MHz is stored as this band label.
        assertEquals("2.4GHZ", row.getFrequency());

        // Later results update that row only; a network once connected keeps state 2.
        records.updateSpeed(900000L);
        records.updateSafe(4);
        records.updateState("\"TestWifi\"", 2);
        records.updateState("\"TestWifi\"", 1);
        drain(records);
        row = record(context, "TestWifi");
        assertEquals(900000L, (long) row.getHistorySpeed());
        assertTrue(AppUtils.thisTimeIsToday(row.getSafeTestTime()));
        assertEquals(2, (int) row.getLastConnectState());
        // Other's row, written only by the insert, keeps speed 7, and the table holds just these
        // two rows.
        assertEquals(7L, (long) record(context, "Other").getHistorySpeed());
        assertEquals(2, records(context).size());

        // Nothing is written for a connection missing from the scan list.
        setConnection(context, "Hidden", "02:00:00:00:00:99", SupplicantState.COMPLETED);
        records.updateSafe(5);
        records.updateState("\"Other\"", 1);
        // Waits for the last queued update to land; the two checks below depend on the earlier
        // updateSafe(5) having been handled by then.
        await("state", () -> record(context, "Other").getLastConnectState() == 1);
        assertNull(record(context, "Hidden"));
        assertEquals(4, (int) record(context, "TestWifi").getSafeTestResult());
    }

    @Test
    public void aStateOfOneAccessPointDoesNotSpillOntoTheNextOfTheSameNetwork() {
        // Two access points share one SSID: the first was connected before (state 2), the second
        // never (state 0).
        insertRecord(context, "Other", "02:00:00:00:00:21", 2, 0, 0L);
        insertRecord(context, "Other", "02:00:00:00:00:22", 0, 0, 0L);
        WifiConfigManager records = WifiConfigManager.getInstance(context);
        records.updateState("\"Other\"", 1);
        drain(records);
        List<Integer> states = new ArrayList<>();
        for (WifiRecord row : records(context)) {
            states.add(row.getLastConnectState());
        }
        // Rows are compared in the order the query returns them: the connected one keeps 2, and
        // only the other takes 1.
        assertEquals(Arrays.asList(2, 1), states);
    }

    /** Waits until the manager's worker has run every update posted before this call. */
    private static void drain(WifiConfigManager records) {
        try {
            java.lang.reflect.Field field = WifiConfigManager.class.getDeclaredField("handler");
            field.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            ((Handler) field.get(records)).post(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
