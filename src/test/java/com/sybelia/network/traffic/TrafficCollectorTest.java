/*
 * Checks what TrafficManager records per app in two setups. In the first, it runs inside
 * WifiRemoteService as the harness starts it, and the collector is pulled out by reflection. In
 * the second, a collector is built directly and run from onCreate to onDestroy. Both tests wait
 * for a baseline pass, move the per-uid counters, then trigger or wait for the next pass. The
 * results are read from TrafficRankManager and TrafficRankInfoDao. The second test seeds
 * yesterday's rows with larger last-counter values than the device now reports.
 */
package com.sybelia.network.traffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.sybelia.network.dao.TrafficRankInfoDao;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.TrafficManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.service.WifiRemoteService;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The per-app traffic collector (TrafficManager) and the tables the ranking and report screens read from it. */
public class TrafficCollectorTest extends TrafficTestBase {

    @Test
    public void serviceCollectorRecordsEachAppsMobileUseForTheRanking() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        installApp("com.example.mail", 10102, "Mail", false);
        UidTrafficStats.setUidBytes(10101, 5000, 7000);
        UidTrafficStats.setUidBytes(10102, 5000, 7000);
        // Video is in the foreground and Mail is cached, so their use lands on opposite sides of
        // the foreground/background split checked at the end.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process("com.example.video", 10101, RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("com.example.mail", 10102, RunningAppProcessInfo.IMPORTANCE_CACHED)));
        app.startServices();
        // The collector is a private field of the running remote service, so it can only be
        // reached by reflection.
        Field field = WifiRemoteService.class.getDeclaredField("trafficTracker");
        field.setAccessible(true);
        TrafficManager collector = (TrafficManager) field.get(app.remoteService.get());
        // The first pass must take the baselines before the counters move; otherwise the growth
        // would be lost.
        awaitPass(collector);

        // Video grows by 3 MB + 1 MB = 4194304 bytes, and Mail by 200 × 1024 = 204800 bytes.
        UidTrafficStats.setUidBytes(10101, 5000 + 3 * MB, 7000 + MB);
        UidTrafficStats.setUidBytes(10102, 5000 + 200 * 1024, 7000);
        nextPass(collector);

        TrafficRankManager ranking = TrafficRankManager.getInstance(context);
        // The TreeMap sorts by package name, which keeps the toString order fixed.
        Map<String, Long> today = new TreeMap<>();
        for (TrafficRankInfo info : ranking.getRankInfoListToday()) {
            today.put(info.getPname(), info.recentTraffic);
        }
        assertEquals("{com.example.mail=204800, com.example.video=4194304}", today.toString());
        // 4194304 + 204800 = 4399104 bytes for the day.
        assertEquals(4 * MB + 200 * 1024, ranking.getTodayValue());
        TrafficRankInfoDao counters = db().getTrafficRankInfoDao();
        TrafficRankInfo video = counters.load("com.example.video");
        // The device is on mobile data, so the Wi-Fi received total stays 0.
        assertEquals(3 * MB + " " + MB + " 0", video.getMobiTotalRx() + " " + video.getMobiTotalTx() + " "
                + video.getWifiTotalRx());
        // On screen or not: what Video did in the foreground, Mail in the background.
        assertEquals(0, counters.getBgMobileData("com.example.video"));
        assertEquals(200 * 1024, counters.getBgMobileData("com.example.mail"));
    }

    @Test
    public void newDayMovesYesterdaysHoursIntoTheDayListAndRebootRestartsCounters() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        // What yesterday's passes left: 6 MB in two hours, counters at 9000 received / 1000 sent.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Noon on the previous day, so the seeded rows belong to yesterday.
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        long[] hours = new long[24];
        hours[9] = 2 * MB;
        // 2 MB at hour 9 plus 4 MB at hour 12 makes the 6 MB day total.
        hours[12] = 4 * MB;
        // The same seeded row is written under both the mobile key and the total key for the
        // package.
        for (String key : Arrays.asList(TrafficManager.mobileKeys.getKey("com.example.video"),
                TrafficManager.totalKeys.getKey("com.example.video"))) {
            // The three joined slot lists have 60, 24 and 31 entries; only the 24-entry one
            // carries values.
            db().getTrafficInfoDao().insertOrReplace(new TrafficInfo(key, yesterday.getTimeInMillis(), 6 * MB, 10,
                    join(new long[60]), join(hours), join(new long[31])));
        }
        db().getTrafficRankInfoDao().insertOrReplace(new TrafficRankInfo("com.example.video",
                0, 0, 0, 0, 6 * MB, 0, 0, 0, 0L, 0L, 6 * MB, 0L, 9000L, 1000L));
        UidTrafficStats.setUidBytes(10101, 700, 300); // the phone restarted: counters began again

        // A fresh collector on the service's preferences; onDestroy in finally stops it even if
        // the wait fails.
        TrafficManager collector = new TrafficManager();
        collector.onCreate(context, serviceConfig());
        try {
            awaitPass(collector);
        } finally {
            collector.onDestroy();
        }
        // Index 0 is today and 1 is yesterday. Today's expected 1000 is 700 + 300, the counters'
        // full values after their restart. Yesterday keeps its 6 MB.
        List<Map<String, Long>> days = TrafficRankManager.getInstance(context).getReportHis(Arrays.asList(0, 1));
        assertEquals("1000 " + 6 * MB, days.get(0).get("com.example.video") + " " + days.get(1).get("com.example.video"));
    }

    /**
     * The pid is derived from the uid only so that it is unique, e.g. 10101 gives 4101; the uid
     * and importance are what the collector reads.
     */
    private static RunningAppProcessInfo process(String pkg, int uid, int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, uid - 6000, new String[] {pkg});
        process.uid = uid;
        process.importance = importance;
        return process;
    }

    /**
     * Joins with "|" and no leading separator: {1, 2, 3} gives "1|2|3", and an empty array gives
     * "".
     */
    private static String join(long[] values) {
        StringBuilder text = new StringBuilder();
        for (long value : values) {
            text.append(text.length() == 0 ? "" : "|").append(value);
        }
        return text.toString();
    }
}
