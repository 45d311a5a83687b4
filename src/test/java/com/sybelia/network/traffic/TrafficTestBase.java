/*
 * Shared setup for the traffic tests. Before each test it clears three static singletons by
 * reflection, marks the SIM ready and installs the platform package. After each test it destroys
 * launched activities newest first, clears the singletons again and drops sticky events. collect()
 * runs a TrafficManager through a baseline pass and one more pass with grown counters. awaitPass
 * and nextPass synchronise with the collector's handler thread. rows, texts and await turn screens
 * into strings and poll for a result. UidTrafficStats stands in for the platform counters, per
 * uid.
 */
package com.sybelia.network.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.TrafficManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Setup of the traffic area: per-uid counters, a ready SIM, the platform package "android" (the
 * ranking compares signatures with it), and the singletons of traffic.db put back between tests.
 */
@Config(shadows = TrafficTestBase.UidTrafficStats.class)
public abstract class TrafficTestBase extends AppHarness.Base {

    /**
     * 1024 × 1024 = 1048576 bytes.
     */
    protected static final long MB = 1024 * 1024;
    protected Context context;
    /**
     * Controllers of activities started through launch(), kept so tearDown can destroy them.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUpTraffic() throws Exception {
        // Clears anything a previous test left behind before this test touches the database or the
        // managers.
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // A ready SIM is the default; WidgetsTest switches it to absent for its last case.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // Uid 1000 with the system flag and the system signature.
        installApp("android", 1000, "Android System", true);
    }

    /** Starts an activity as the system does (create, start, resume); it is destroyed after the test. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives create, start, resume and makes the activity visible, so its views exist
        // on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    @After
    public void tearDownTraffic() throws Exception {
        // Destroyed newest first; an activity that already finished may throw on these calls, and
        // that is ignored.
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and gone
            }
        }
        launched.clear();
        resetSingletons();
        // Sticky events would otherwise be handed to the next test's subscribers as soon as they
        // register.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Nulls the static fields, so the next use in the following test does not find the previous
     * instance.
     */
    private static void resetSingletons() throws Exception {
        setStatic(DatabaseManager.class, "openHelper");
        setStatic(TrafficRankManager.class, "instance");
        setStatic(NetControlManager.class, "instance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        // An instance still registered on the bus would go on receiving events after the field
        // drops it, so it is unregistered first.
        if (old != null && EventBus.getDefault().isRegistered(old)) {
            EventBus.getDefault().unregister(old);
        }
        field.set(null, null);
    }

    /** An installed app with its own uid; system apps carry FLAG_SYSTEM and the platform key. */
    protected void installApp(String pkg, int uid, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        // Two fixed signatures: one shared by every system package, one by every other.
        info.signatures = new Signature[] {new Signature(system ? "0a0b" : "0c0d")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The app without its services, on mobile data. */
    protected void startOnMobile() {
        // app is the harness field inherited from AppHarness.Base; the later start of services
        // uses it.
        app = AppHarness.startWithoutServices();
        app.connectMobile();
    }

    protected DaoSession db() {
        return DatabaseManager.createDaoSession(context, true);
    }

    protected SharedPreferences serviceConfig() {
        // The preferences the collector is given in onCreate, in this helper and in
        // TrafficCollectorTest.
        return context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
    }

    /**
     * Two sampling passes of the collector as WifiRemoteService runs it: the first takes the
     * baselines, then each uid's counters grow (triples uid, rx, tx) and the next pass, one sample
     * interval later, records that; the device's mobile counter, if kept, grows on mobile data.
     */
    protected void collect(long... uidRxTx) throws Exception {
        // A uid without a counter answers UNSUPPORTED (negative), so it gets a 5000/7000 baseline
        // before the first pass reads it.
        for (int i = 0; i < uidRxTx.length; i += 3) {
            if (TrafficStats.getUidRxBytes((int) uidRxTx[i]) < 0) {
                UidTrafficStats.setUidBytes((int) uidRxTx[i], 5000, 7000);
            }
        }
        TrafficManager collector = new TrafficManager();
        collector.onCreate(context, serviceConfig());
        try {
            awaitPass(collector);
            // The device's mobile counter is read after the baseline pass, so only the growth
            // below is added to it.
            long mobile = TrafficStats.getMobileRxBytes();
            for (int i = 0; i < uidRxTx.length; i += 3) {
                int uid = (int) uidRxTx[i];
                // Adds the deltas to the current values. For example collect(10101, 3 * MB, MB)
                // from 5000/7000 gives 3150728 received and 1055576 sent, and the mobile sum grows
                // by 4 MB.
                UidTrafficStats.setUidBytes(uid, TrafficStats.getUidRxBytes(uid) + uidRxTx[i + 1],
                        TrafficStats.getUidTxBytes(uid) + uidRxTx[i + 2]);
                mobile += uidRxTx[i + 1] + uidRxTx[i + 2];
            }
            // The device counter is only moved when it is supported (non-negative) and the
            // connection is mobile.
            if (TrafficStats.getMobileRxBytes() >= 0 && NetworkUtil.isMobile(context)) {
                ShadowTrafficStats.setMobileRxBytes((int) mobile);
            }
            nextPass(collector);
        } finally {
            collector.onDestroy();
        }
    }

    /** Lets one sample interval pass and waits for the collector's pass that it brings. */
    protected static void nextPass(TrafficManager collector) throws Exception {
        // One minute of main-looper time, used as one sample interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitPass(collector);
    }

    /** Waits (bounded) until the collector's thread has finished the pass that is due now. */
    protected static void awaitPass(TrafficManager collector) throws Exception {
        // The runnable posted here runs after the work already queued on the collector's handler.
        // Its countdown therefore signals that the due pass has finished.
        Field field = TrafficManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field.get(collector)).post(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no sampling pass within 10 s");
        }
    }

    /** The texts of the views with these ids under a view, joined by spaces; "-" for a hidden one. */
    protected static String texts(View parent, int... ids) {
        // For example, the ids for name and version give "Video 1.0"; a view that is not VISIBLE
        // contributes "-", so the fields keep their positions.
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            TextView view = parent.findViewById(id);
            text.append(text.length() > 0 ? " " : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }

    /** Each row of a list, without its header and footer views, as texts(row, ids). */
    protected static List<String> rows(ListView list, int... ids) {
        // A list with header or footer views wraps its adapter; unwrapping it keeps those views
        // out of the count and the indexes.
        ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each row, bound to that
            // row's data.
            rows.add(texts(adapter.getView(i, null, list), ids));
        }
        return rows;
    }

    /** Waits until the screen's loading view has gone (its worker delivered). */
    protected static void awaitLoaded(Activity screen) throws Exception {
        View loading = screen.findViewById(R.id.loading_layout);
        await(() -> loading.getVisibility() == View.GONE);
    }

    /** Polls a condition for up to 10 s, idling the main looper in between. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The condition is checked before the first sleep, so a
        // condition that already holds returns at once. Between checks the main looper is idled so
        // posted results are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
            AppHarness.idle();
        }
    }

    /** Per-uid counters (Robolectric answers UNSUPPORTED for every uid): set ones count, others stay so. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Maps uid to {rx, tx}. It is concurrent because the collector's thread reads it while the
         * test thread writes.
         */
        private static final Map<Integer, long[]> counters = new ConcurrentHashMap<>();

        public static void setUidBytes(int uid, long rx, long tx) {
            counters.put(uid, new long[] {rx, tx});
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            long[] value = counters.get(uid);
            // Unknown uids answer UNSUPPORTED, as the platform does.
            return value == null ? TrafficStats.UNSUPPORTED : value[0];
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            long[] value = counters.get(uid);
            return value == null ? TrafficStats.UNSUPPORTED : value[1];
        }

        @Resetter
        public static void reset() {
            counters.clear();
            ShadowTrafficStats.restoreDefaults();
        }
    }
}
