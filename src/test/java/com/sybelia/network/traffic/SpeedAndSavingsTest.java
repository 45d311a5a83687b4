/*
 * Checks three things: the per-app speed screen, the day's lock-page savings total, and the
 * traffic of running apps. Each test installs stub apps under fixed uids and sets their byte
 * counters through UidTrafficStats. It then drives a screen or a manager and reads the result back
 * as strings through rows() and texts() from TrafficTestBase. The speed tests follow one order:
 * set a baseline, wait for the first load, move the counters, then advance the main looper so the
 * next sampling sees the difference. assertSpeeds turns the formatted speeds back into bytes and
 * compares them within a tolerance.
 */
package com.sybelia.network.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.AppIgnoreListActivity;
import com.sybelia.network.activity.DataUsageReportActivity;
import com.sybelia.network.activity.NetworkSpeedActivity;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficSaver;
import com.sybelia.network.utils.AppTrafficUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Per-app speeds (NetworkSpeedActivity), lock page savings (TrafficSaver), running apps' traffic (boost). */
public class SpeedAndSavingsTest extends TrafficTestBase {

    @Test
    public void speedScreenListsMovingAppsFastestFirst() throws Exception {
        // All three apps start from the same counters, so only the growth after the first load can
        // order the rows.
        installApp("com.example.video", 10101, "Video", false);
        installApp("com.example.mail", 10102, "Mail", false);
        installApp("com.example.idle", 10103, "Idle", false);
        // 5000 received and 7000 sent is the baseline that the screen's first pass reads for each
        // uid.
        UidTrafficStats.setUidBytes(10101, 5000, 7000);
        UidTrafficStats.setUidBytes(10102, 5000, 7000);
        UidTrafficStats.setUidBytes(10103, 5000, 7000);
        Activity screen = launch(NetworkSpeedActivity.class, ActivityIntents.getNetworkSpeedIntent(context, false));
        // The counters must not move before the load finishes, or the baseline would already
        // include the growth.
        awaitLoaded(screen);

        // Two seconds later: Video took 2.4 MB and sent 2.2 MB, Mail took 6 MB, Idle nothing.
        UidTrafficStats.setUidBytes(10101, 5000 + 24 * MB / 10, 7000 + 22 * MB / 10);
        // Idle's counters are left unchanged, so its difference stays zero.
        UidTrafficStats.setUidBytes(10102, 5000 + 6 * MB, 7000);
        ListView list = screen.findViewById(R.id.listview_speed);
        // Worked numbers for two seconds of looper time: Mail gets 6 MB / 2 s = 3 MB/s down and 0
        // up. Video gets 2.4 MB / 2 = 1.2 MB/s down and 2.2 MB / 2 = 1.1 MB/s up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The rows arrive from a worker, so this polls until both moving apps are listed.
        await(() -> rows(list, R.id.tv_name).size() >= 2);
        // Each row string is "name down up", which is the shape assertSpeeds splits on.
        List<String> rows = rows(list, R.id.tv_name, R.id.tv_flow_size, R.id.tv_flow_size_upload);
        // Per second over the two seconds and the few ms the passes take, so up to 10 % less.
        assertSpeeds(rows.get(0), "Mail", 3 * MB, 0);
        assertSpeeds(rows.get(1), "Video", 12 * MB / 10, 11 * MB / 10);
        // The trailing space in "Idle " makes the match cover the whole name.
        assertTrue(rows.toString(), rows.stream().noneMatch(row -> row.startsWith("Idle ")));
    }

    @Test
    public void speedRowOpensAppDetailWhoseIgnoreButtonMarksTheRow() throws Exception {
        installApp("com.example.video", 10101, "Video", false);
        UidTrafficStats.setUidBytes(10101, 5000, 7000);
        Activity screen = launch(NetworkSpeedActivity.class, ActivityIntents.getNetworkSpeedIntent(context, false));
        awaitLoaded(screen);
        // Only the received count grows, which is enough for the single row to appear.
        UidTrafficStats.setUidBytes(10101, 5000 + MB, 7000);
        ListView list = screen.findViewById(R.id.listview_speed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> rows(list, R.id.tv_name).size() == 1);

        // The click is given a freshly built row view; the dialog it opens is then taken as the
        // latest one ShadowDialog saw.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog detail = ShadowDialog.getLatestDialog();
        // "1.0" is the versionName that installApp gives every package.
        assertEquals("Video 1.0", texts(detail.findViewById(android.R.id.content), R.id.tv_app_name, R.id.tv_version));
        detail.findViewById(R.id.add_to_ignore_list_layout).performClick();
        // A new WhiteListDao reads the stored list, so this checks what was persisted and not only
        // what is on screen.
        assertTrue(new WhiteListDao().findAllItemPkgName().contains("com.example.video"));
        // The row shows the Ignored label straight after the click, with no extra looper idle.
        assertEquals("[Video Ignored]", rows(list, R.id.tv_name, R.id.ignore_text).toString());
    }

    @Test
    public void speedScreenTitleBarOpensTheIgnoreList() {
        // No apps are installed here; only the title bar's link is exercised.
        Activity screen = launch(NetworkSpeedActivity.class, ActivityIntents.getNetworkSpeedIntent(context, false));
        screen.findViewById(R.id.tv_ignore_list).performClick();
        // The ignore list is started for a result, so it is looked up among the activities started
        // for a result.
        assertEquals(AppIgnoreListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void lockPageSavingsAddUpForTheDayAndShowInTheReport() throws Exception {
        // The figure is an estimate with a random share: only how it adds up is checked.
        long first = TrafficSaver.saveTraffic(MB, 3, context);
        assertTrue(first > 0);
        assertEquals(first, TrafficSaver.getTodayTrafficSave());
        assertEquals(first, TrafficSaver.saveTraffic(MB, 3, context)); // nothing blocked since
        // Larger arguments raise the day's total above the first figure.
        assertTrue(TrafficSaver.saveTraffic(3 * MB, 5, context) > first);

        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        // The report needs a day of usage: 4 MB received by Video, recorded over two collector
        // passes.
        collect(10101, 4 * MB, 0);
        new SettingManager(context).setBoolean("nm_vpnfw_enabled", true);
        Activity report = launch(DataUsageReportActivity.class, ActivityIntents.getDataUsageReportIntent(context, false));
        awaitLoaded(report);
        // Only the first row's saved-share text is read; the pattern accepts any decimal
        // percentage.
        String saved = rows(report.findViewById(R.id.listview_report), R.id.flow_save_percent).get(0);
        assertTrue(saved, saved.matches("The firewall saved [0-9.]+% of today's data"));

        // A new day starts from nothing.
        ApplicationEx.getInstance().getGlobalSettingPreference().edit()
                .putLong("screen_last_traffic_save_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        // With the last save time set 24 hours back, the stored total no longer counts as today's:
        // it reads 0, and the next save also returns 0.
        assertEquals(0, TrafficSaver.getTodayTrafficSave());
        assertEquals(0, TrafficSaver.saveTraffic(3 * MB, 5, context));
    }

    @Test
    public void boostSeesTodaysTrafficOfRunningApps() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        // 3 MB received plus 1 MB sent gives the 4 MB expected below.
        collect(10101, 3 * MB, MB);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.example.video", 4321, new String[] {"com.example.video"});
        // The constructor takes the pid (4321), so the uid is set afterwards; this uid is what
        // ties the process to the counters.
        process.uid = 10101;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        List<ProcessInfo> running = new AppTrafficUtils().getRunningAppData(context, ApplicationEx.getInstance(), null);
        assertEquals(1, running.size());
        assertEquals("Video " + 4 * MB, running.get(0).label + " " + running.get(0).bytes);
    }

    /**
     * Splits "name down up" on spaces, strips "/s", drops the capital letters and scales by the
     * unit. For example "1.2MB/s" becomes 1.2 × 1048576 ≈ 1258291 bytes, a "KB" value is
     * multiplied by 1024, and a bare "B" value by 1.
     */
    private static void assertSpeeds(String row, String name, long down, long up) {
        String[] parts = row.split(" ");
        assertEquals(row, name, parts[0]);
        for (int i = 1; i <= 2; i++) {
            String value = parts[i].replace("/s", "");
            double bytes = Double.parseDouble(value.replaceAll("[A-Z]", ""))
                    * (value.endsWith("MB") ? MB : value.endsWith("KB") ? 1024 : 1);
            long expected = i == 1 ? down : up;
            // A value passes if it lies between 0.9 and 1.05 times the expected figure. For Mail's
            // 3 MB = 3145728 that is about 2831155 to 3303014. An expected 0 accepts only 0.
            assertTrue(row, bytes <= expected * 1.05 && bytes >= expected * 0.9);
        }
    }
}
