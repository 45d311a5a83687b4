/*
 * Robolectric tests of the speed boost screen. setUp installs two user apps, gives each a running
 * process in the shadow ActivityManager, and writes a traffic row for each into traffic.db. open()
 * starts the screen from the intent a plain activity sends, then waits until the Boost button is
 * enabled. boost() presses that button and waits for the SaveResultActivity page. Every controller
 * opened is torn down after the test, and the static lastSaveTime is reset there, so one test's
 * boost never starts the 30-minute cooldown in the next test.
 */
package com.sybelia.network.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.activity.SpeedBoostActivity;
import com.sybelia.network.dao.DaoMaster;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.domain.CleanAppInfo;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.service.PowerAccessibilityService;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.FileSizeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SpeedBoostActivity: the running apps that used the network, then the one-tap boost through the remote
 * service (EventNormalBoost -> WifiRemoteService stops the apps -> EventNormalBoostResult) and its
 * 30-minute cooldown.
 */
public class SpeedBoostTest extends AppHarness.Base {

    /**
     * 1024 * 1024 = 1048576 bytes; the two default apps use 8 * MB + 12 * MB = 20 * MB, the
     * traffic the header must show.
     */
    private static final long MB = 1024 * 1024;
    /**
     * Each controller is kept so tearDown can pause, stop and destroy every screen a test opened,
     * including the second screen the cooldown test opens.
     */
    private final List<ActivityController<SpeedBoostActivity>> opened = new ArrayList<>();
    /**
     * Grows with every runningApp call, and the whole list is handed to setProcesses each time, so
     * an app added mid-test keeps the earlier apps running too.
     */
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private ShadowActivityManager activityManager;

    /**
     * The shadow ActivityManager is fetched before the first runningApp call, because runningApp
     * writes the process list into it.
     */
    @Before
    public void setUp() {
        app = AppHarness.start();
        activityManager = shadowOf((ActivityManager) app.application.getSystemService(Context.ACTIVITY_SERVICE));
        // Clears the boost counters, so the cooldown test can expect exactly 1 clean and 1 boost
        // today after a single press.
        BoostPrefs.getPreferencesEditor(app.application).clear().commit();
        runningApp("com.example.chat", "Chat", 2001, 8 * MB);
        runningApp("com.example.video", "Video", 2002, 12 * MB);
    }

    @After
    public void tearDown() {
        for (ActivityController<SpeedBoostActivity> c : opened) {
            c.pause().stop().destroy();
        }
        // lastSaveTime is static and outlives the activity, so without this reset the next test
        // would start with a save time already set.
        SpeedBoostActivity.lastSaveTime = 0;
    }

    /** An installed user app with a running process and this day's traffic in traffic.db. */
    private void runningApp(String packageName, String label, int pid, long bytesToday) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The uid is derived from the pid, e.g. 10000 + 2001 = 12001 for Chat; the process below
        // gets the same uid so the two match.
        info.applicationInfo.uid = 10000 + pid;
        shadowOf(app.application.getPackageManager()).installPackage(info);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, pid, null);
        // pkgList ties the process to its installed package; the assertions later check
        // force-stops by package name.
        process.pkgList = new String[] {packageName};
        process.uid = info.applicationInfo.uid;
        processes.add(process);
        activityManager.setProcesses(processes);

        // Opens traffic.db through its own DaoMaster, so the row is in place before the screen
        // reads the day's traffic.
        new DaoMaster(new DaoMaster.UpgradeOpenHelper(app.application, "traffic.db", null).getWritableDatabase())
                .newSession().getTrafficInfoDao()
                .insertOrReplace(new TrafficInfo(packageName, 0, 0, 0, "", hours(bytesToday), ""));
    }

    /** The 24 hourly slots of a traffic row, the bytes used in the first two hours. */
    private static String hours(long bytes) {
        // Splits the day's bytes evenly between the first two hourly slots; 8 * MB gives
        // 4194304|4194304. An odd count would lose one byte to the integer division.
        StringBuilder slots = new StringBuilder(bytes / 2 + "|" + bytes / 2);
        // Starting at 2 adds 22 more "|0" slots, so the row always has 24 slots.
        for (int i = 2; i < 24; i++) {
            slots.append("|0");
        }
        return slots.toString();
    }

    private SpeedBoostActivity open() throws InterruptedException {
        // A plain activity stands in as the caller, so the intent ActivityIntents.toSpeedBoost
        // starts can be captured from its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityIntents.toSpeedBoost(home, false);
        // The screen is built from that captured intent, so it gets the same extras it gets in the
        // app.
        ActivityController<SpeedBoostActivity> c = Robolectric.buildActivity(SpeedBoostActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        opened.add(c);
        // Waits up to 10 s of real time. The real sleep gives the background loading threads time
        // to run, and idleFor runs what they post to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!c.get().findViewById(R.id.btn_boost).isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return c.get();
    }

    /** Presses Boost and waits for the result page it opens. */
    private Intent boost(SpeedBoostActivity screen) throws InterruptedException {
        // Only the click happens here. The boost itself runs in the remote service, so the loop
        // below keeps idling the main looper until a page is started.
        screen.findViewById(R.id.btn_boost).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The first page started must be the result page, and the boost screen must
                // already be finishing.
                assertEquals(SaveResultActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(screen.isFinishing());
                return next;
            }
            Thread.sleep(20);
        }
        // Reached only after 10 s with no page started. The return after it never runs but keeps
        // the compiler satisfied.
        fail("no result page");
        return null;
    }

    @Test
    public void boostOnTheSettingsPagesRecordsEachStoppedAppInTheHistoryAndGrayListAppsInTheGrayList() throws Exception {
        // the overlay may be drawn and the accessibility service is on: the apps are stopped one by one
        ShadowSettings.setCanDrawOverlays(true);
        // Enables exactly one accessibility service, PowerAccessibilityService, given as its
        // flattened component name.
        Settings.Secure.putString(app.application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app.application, PowerAccessibilityService.class).flattenToString());
        runningApp("com.android.vending", "Play Store", 2003, 6 * MB); // on the gray list (assets/grayList.txt)
        // Earlier history for Chat: 2 stops, 4096 as max download speed, last boost time 10. After
        // the boost the count must be 2 + 1 = 3, the speed must be unchanged, and the time must be
        // later.
        DatabaseManager.createDaoSession(app.application, true).getCleanedAppInfoDao()
                .insertOrReplace(new CleanAppInfo("com.example.chat", 2, 4096L, 10L));

        SpeedBoostActivity screen = open();
        screen.findViewById(R.id.btn_boost).performClick();
        // no settings page answers here, so each app's 3 s wait runs out; then the result page
        long end = System.currentTimeMillis() + 20000;
        // Idles 200 ms per round for up to 20 s in total, long enough for three apps whose 3 s
        // waits run out in turn.
        Intent next;
        do {
            assertTrue("no result page", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            next = shadowOf(screen).getNextStartedActivity();
        } while (next == null || next.getComponent() == null); // (the settings pages have none)
        assertEquals(SaveResultActivity.class.getName(), next.getComponent().getClassName());

        // the remote service writes the history: one more stop for chat, a first one for the others
        // (the store, the smallest, comes last: its gray record is the last write)
        DaoSession db = DatabaseManager.createDaoSession(app.application, true);
        // Shares the 20 s deadline above and polls until the gray record exists; that record is
        // the last write, so the history rows checked next are complete.
        while (db.getCleanGrayAppInfoDao().count() < 1) {
            assertTrue("no history", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        CleanAppInfo chat = db.getCleanedAppInfoDao().load("com.example.chat");
        assertEquals(3, chat.getCleanTimes());
        assertEquals(4096L, (long) chat.getMaxDownloadSpeed());
        assertTrue(chat.getLastBoostTime() > 10L);
        assertEquals(1, db.getCleanedAppInfoDao().load("com.example.video").getCleanTimes());
        assertEquals(1, db.getCleanedAppInfoDao().load("com.android.vending").getCleanTimes());
        // only the store is on the gray list: its record is new and unread
        List<CleanGrayAppInfo> gray = db.getCleanGrayAppInfoDao().loadAll();
        // Chat and Video are not on the gray list, so only the store's record may be here.
        assertEquals(1, gray.size());
        assertEquals("com.android.vending", gray.get(0).getPname());
        assertFalse(gray.get(0).getAlreadyRead());
    }

    @Test
    public void boostStopsTheListedAppsInTheRemoteServiceOnceIn30Minutes() throws Exception {
        // Header count "2" and traffic 20 MB come from the two apps made in setUp.
        SpeedBoostActivity screen = open();
        assertEquals(app.application.getString(R.string.speed_boost_apps_found, "2"),
                ((TextView) screen.findViewById(R.id.tv_boost_count)).getText().toString());
        assertEquals(app.application.getString(R.string.speed_boost_apps_traffic,
                FileSizeUtils.formatFileSize(app.application, 20 * MB)),
                ((TextView) screen.findViewById(R.id.tv_boost_size)).getText().toString());

        Intent page = boost(screen);
        // The remote service force-stops both listed packages through the shadow ActivityManager.
        assertTrue(activityManager.isPackageForceStopped("com.example.chat"));
        assertTrue(activityManager.isPackageForceStopped("com.example.video"));
        // Extras of the result page: start_from 1, result_type 2 for apps stopped, and 2 as the
        // number of apps.
        assertEquals(1, page.getIntExtra("start_from", -1));
        assertEquals(2, page.getIntExtra("result_type", -1));
        assertEquals(2, page.getIntExtra("apps", -1));
        assertEquals(1, BoostPrefs.getCleanTimes(app.application));
        assertEquals(1, BoostPrefs.getTodayBoostTimes(app.application));
        // A save time is now set, which starts the cooldown the second half of the test relies on.
        assertTrue(SpeedBoostActivity.lastSaveTime > 0);

        // within 30 minutes the remote service stops nothing more: the "already at its best" page
        runningApp("com.example.game", "Game", 2003, 30 * MB);
        // Opens a new screen with Game added. Chat and Video were just stopped, so only Game is
        // counted.
        screen = open();
        // the apps just stopped are left out of the list for a while
        assertEquals(app.application.getString(R.string.speed_boost_apps_found, "1"),
                ((TextView) screen.findViewById(R.id.tv_boost_count)).getText().toString());
        page = boost(screen);
        // Within the cooldown nothing is stopped, not even the new Game.
        assertFalse(activityManager.isPackageForceStopped("com.example.game"));
        // result_type 1 with 0 apps is the page shown when nothing was stopped.
        assertEquals(1, page.getIntExtra("result_type", -1));
        assertEquals(0, page.getIntExtra("apps", -1));
    }

    @Test
    public void appKeptFromTheGridLeavesTheHeaderCount() throws Exception {
        SpeedBoostActivity screen = open();
        ListView list = screen.findViewById(R.id.lv_boost_apps);
        // The first list row holds a grid of apps. Its first cell opens a dialog, and the dialog's
        // add layout keeps that app off the boost.
        GridView grid = list.getAdapter().getView(0, null, list).findViewById(R.id.grid_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.battery_saver_dialog_add_layout).performClick();
        // The kept app leaves the grid, 2 to 1, and the header count follows it.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(app.application.getString(R.string.speed_boost_apps_found, "1"),
                ((TextView) screen.findViewById(R.id.tv_boost_count)).getText().toString());
    }
}
