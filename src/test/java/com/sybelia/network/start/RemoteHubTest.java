/*
 * Exercises, in one Robolectric process, the event bridge that carries EventBus events between the
 * local side and WifiRemoteService, and the jobs that service runs: the speed meter, package add
 * and remove, the repeating alarm, boot and referrer broadcasts, flight mode and connection type.
 * Each test starts the app through AppHarness, registers subscribers on the default EventBus,
 * fires broadcasts or hands intents to the live service, and drains pending work with
 * AppHarness.idle() before asserting. The shared recorder is unregistered and the shadow traffic
 * counters reset after every test, so one test's subscription and byte counts never reach the
 * next.
 */
package com.sybelia.network.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;

import com.sybelia.network.AppHarness;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventFlightmodeChanged;
import com.sybelia.network.eventbus.message.EventPackageAdd;
import com.sybelia.network.eventbus.message.EventPackageRemove;
import com.sybelia.network.eventbus.message.EventPeriodicCheck;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventRepeatingTask;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.eventbus.message.RemoteServiceConnectedEvent;
import com.sybelia.network.service.IRemoteService;
import com.sybelia.network.service.WifiRemoteService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** The event bridge (LocalService <-> WifiRemoteService in one process) and WifiRemoteService's hub jobs. */
public class RemoteHubTest extends AppHarness.Base {

    /** Records every event of the hub's kinds that reaches a subscriber, in arrival order. */
    public static class Recorder {
        /**
         * Filled under the recorder's lock by add and counted by count; tests also read it
         * directly, but only after AppHarness.idle() has run the deliveries.
         */
        public final List<Object> events = new ArrayList<Object>();
        /**
         * Speed events go to a blocking queue rather than the ordered list, so a test can wait
         * with a timeout for the timer-driven posts.
         */
        public final BlockingQueue<EventRefreshSpeed> speeds = new LinkedBlockingQueue<EventRefreshSpeed>();

        /**
         * EventBus finds these handlers by the onEvent name and the parameter type, so each event
         * kind the hub posts needs its own overload here to be recorded.
         */
        public void onEvent(EventPackageAdd e) { add(e); }
        public void onEvent(EventPackageRemove e) { add(e); }
        public void onEvent(EventPeriodicCheck e) { add(e); }
        public void onEvent(EventRepeatingTask e) { add(e); }
        public void onEvent(EventRefreshSpeed e) { speeds.add(e); }

        /**
         * Synchronized so that an add never interleaves with a count walking the same list.
         */
        private synchronized void add(Object e) { events.add(e); }

        /**
         * Matches with isInstance, so subclasses count too; after two repeating-alarm runs,
         * count(EventRepeatingTask.class) is 2 while count(EventPeriodicCheck.class) may still be
         * 1.
         */
        synchronized int count(Class<?> type) {
            int n = 0;
            for (Object e : events) {
                if (type.isInstance(e)) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * JUnit builds a new test instance per test, so each test gets a fresh, empty recorder that
     * unregister removes afterwards.
     */
    private final Recorder recorder = new Recorder();

    /** Records what WifiRemoteService hands to the bridge for the other process. */
    public static class Bridge {
        /**
         * Holds the payloads in the order the service handed them over; only tests that register a
         * Bridge fill it.
         */
        public final List<Parcelable> sent = new ArrayList<Parcelable>();

        public void onEvent(RemoteEventSender e) { sent.add(e.event); }
    }

    @After
    public void unregister() {
        // Removes the shared recorder even when a test failed before reaching its own cleanup.
        EventBus.getDefault().unregister(recorder);
        // Undoes the rx and tx totals that the speed test and the traffic tests set on the shadow.
        ShadowTrafficStats.restoreDefaults();
    }

    /**
     * Reads pkgName from either package event; any other event type throws ClassCastException,
     * which fails the assertion that called it.
     */
    private static String pkg(Object event) {
        return event instanceof EventPackageAdd ? ((EventPackageAdd) event).pkgName : ((EventPackageRemove) event).pkgName;
    }

    @Test
    public void bridgeDeliversEachEventOnceToEachSubscriber() {
        // The sticky RemoteServiceConnectedEvent proves the bridge is connected before anything is
        // posted through it.
        app = AppHarness.start();
        assertNotNull(EventBus.getDefault().getStickyEvent(RemoteServiceConnectedEvent.class));
        Recorder second = new Recorder();
        EventBus.getDefault().register(recorder);
        EventBus.getDefault().register(second);

        // Three paths: remote only, remote and local, and remote with the sticky flag; each
        // subscriber must see each event exactly once, in the order posted.
        RemoteEventSender.postRemote(new EventPackageAdd("remote"), false);
        RemoteEventSender.postRemoteAndLoal(new EventPackageAdd("both"), false);
        RemoteEventSender.postRemote(new EventPackageRemove("sticky"), true);
        // Delivery through the bridge is not immediate; idle runs it before the lists are read.
        AppHarness.idle();

        // The second recorder is removed here because the After method only removes the shared
        // one.
        EventBus.getDefault().unregister(second);
        for (Recorder r : new Recorder[] {recorder, second}) {
            // A count of 3 rather than 4 shows that the remote-and-local post reaches a subscriber
            // only once, not once per path.
            assertEquals(3, r.events.size());
            assertEquals("remote", pkg(r.events.get(0)));
            assertEquals("both", pkg(r.events.get(1)));
            assertEquals("sticky", pkg(r.events.get(2)));
        }
        // The sticky flag keeps the last EventPackageRemove retrievable after delivery.
        assertEquals("sticky", EventBus.getDefault().getStickyEvent(EventPackageRemove.class).pkgName);
    }

    @Test
    public void speedMeterPostsTrafficDeltaPerSecond() throws Exception {
        // Set before start so the meter's first sample has these totals as its baseline and the
        // first tick reports 0.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        app = AppHarness.start(); // Wi-Fi: the 2 s speed timer runs
        EventBus.getDefault().register(recorder);

        EventRefreshSpeed first = recorder.speeds.poll(10, TimeUnit.SECONDS);
        assertNotNull("no speed posted", first);
        assertEquals(0, first.downloadSpeed);
        // Grows the totals by 4,000,000 received and 1,000,000 sent between two ticks.
        ShadowTrafficStats.setTotalRxBytes(1000 + 4000000);
        ShadowTrafficStats.setTotalTxBytes(500 + 1000000);
        EventRefreshSpeed next = recorder.speeds.poll(10, TimeUnit.SECONDS);
        assertNotNull(next);
        // 4 MB received in the ~2 s between two ticks.
        assertTrue("rx " + next.downloadSpeed, next.downloadSpeed > 1500000 && next.downloadSpeed <= 2700000);
        assertTrue("tx " + next.uploadSpeed, next.uploadSpeed > 375000 && next.uploadSpeed <= 675000);
        // Both rates divide by the same interval, so upload stays a quarter of download, within 1
        // for integer rounding.
        assertEquals(next.downloadSpeed / 4, next.uploadSpeed, 1);
    }

    @Test
    public void packageAddAndRemoveReachTheServiceThroughRemoteReceiver() {
        app = AppHarness.start();
        EventBus.getDefault().register(recorder);
        Intent removedForUpdate = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.updated"))
                .putExtra(Intent.EXTRA_REPLACING, true);
        for (Intent broadcast : new Intent[] {
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")),
                removedForUpdate,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old"))}) {
            // Cleared on every pass so getNextStartedService returns only the start caused by this
            // broadcast.
            shadowOf(app.application).clearStartedServices();
            // Expects exactly one manifest receiver to take each broadcast.
            assertEquals(1, app.sendManifestBroadcast(broadcast));
            Intent started = shadowOf(app.application).getNextStartedService();
            assertNotNull("RemoteReceiver did not start the service for " + broadcast, started);
            assertEquals(WifiRemoteService.class.getName(), started.getComponent().getClassName());
            // The recorded start intent is handed to the running service instance by hand, since
            // Robolectric only records startService calls.
            app.remoteService.get().onStartCommand(started, 0, 1);
            AppHarness.idle();
        }
        // Only two events: the removal carrying EXTRA_REPLACING as true, sent for an update,
        // produced none.
        assertEquals(2, recorder.events.size());
        assertEquals("com.example.game", ((EventPackageAdd) recorder.events.get(0)).pkgName);
        assertEquals("com.example.old", ((EventPackageRemove) recorder.events.get(1)).pkgName);
    }

    @Test
    public void repeatingAlarmRunsThePeriodicCheckAtMostEveryFiveMinutes() {
        app = AppHarness.start();
        EventBus.getDefault().register(recorder);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm repeating = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Picks the alarm with a 60,000 ms interval; if there were several, the last one in
            // the list wins.
            if (alarm.interval == 60 * 1000) {
                repeating = alarm;
            }
        }
        assertNotNull("no 60 s repeating alarm", repeating);
        // The intent the alarm would deliver, taken from its PendingIntent so the test can run the
        // tick without waiting.
        Intent tick = shadowOf(repeating.operation).getSavedIntent();

        // Two ticks back to back: each posts EventRepeatingTask, but the periodic check runs only
        // on the first because the second falls within its minimum gap.
        app.remoteService.get().onStartCommand(tick, 0, 1);
        app.remoteService.get().onStartCommand(tick, 0, 2);
        AppHarness.idle();
        assertEquals(1, recorder.count(EventPeriodicCheck.class));
        assertEquals(2, recorder.count(EventRepeatingTask.class));
        // The stored last-run time must be recent, which shows that the first tick recorded it.
        long last = app.application.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE)
                .getLong("repeating_check_last_time", 0);
        assertTrue(System.currentTimeMillis() - last < 60 * 1000);
    }

    @Test
    public void bootStartsTheServiceAndReferrerStoresTheChannel() throws Exception {
        // Started without services, so the started-service list holds only what the boot broadcast
        // causes.
        app = AppHarness.startWithoutServices();
        shadowOf(app.application).clearStartedServices();
        assertEquals(1, app.sendManifestBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        Intent started = shadowOf(app.application).getNextStartedService();
        assertNotNull(started);
        assertEquals(WifiRemoteService.class.getName(), started.getComponent().getClassName());

        // The receiver must URL-decode the extra, pick out the channel and sub_ch parameters, and
        // keep the whole decoded string as well.
        String referrer = "utm_source=google&channel=fb01&sub_ch=s7";
        assertEquals(1, app.sendManifestBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"))));
        android.content.SharedPreferences prefs =
                app.application.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        assertEquals("fb01", prefs.getString("channel", null));
        assertEquals("s7", prefs.getString("sub_ch", null));
        assertEquals(referrer, prefs.getString("referrer", null));
    }

    @Test
    public void flightModeIsHandedToTheBridgeForTheMainProcess() {
        app = AppHarness.start();
        Bridge bridge = new Bridge();
        EventBus.getDefault().register(bridge);
        // The airplane flag is written before the broadcast so the receiver reads 1 when it checks
        // the setting.
        Settings.System.putInt(app.application.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        app.application.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        AppHarness.idle();
        // Unregistered before reading, so nothing is added to the list while the loop walks it.
        EventBus.getDefault().unregister(bridge);

        EventFlightmodeChanged sent = null;
        // Keeps the last flight-mode payload and skips any other events the service sent at the
        // same time.
        for (Parcelable e : bridge.sent) {
            if (e instanceof EventFlightmodeChanged) {
                sent = (EventFlightmodeChanged) e;
            }
        }
        assertNotNull("flight mode stayed in the service's process", sent);
        assertTrue(sent.flightModeOn);
    }

    @Test
    public void mobileConnectionStaysMobileAfterCrossingTheBridge() throws Exception {
        app = AppHarness.start();
        // lastConnection is per process: a Wi-Fi broadcast first makes the mobile one a change
        app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        app.connectMobile();
        app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        // The sticky event the service's side posted in this process after the second broadcast.
        EventConnectionTypeChanged sent = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        assertTrue(sent.isMobile());

        // What the main process gets: the event parcelled by IRemoteService's proxy, posted sticky there.
        IRemoteService.ConnectListener.asInterface(app.remoteService.get().onBind(null)).transact(true, sent);
        EventConnectionTypeChanged received = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        // A different object shows it went through a parcel round trip, and isMobile shows the
        // type survived it.
        assertTrue(received != sent);
        assertTrue(received.isMobile());
    }
}
