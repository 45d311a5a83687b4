/*
 * Exercises the app's charging monitor by sending sticky ACTION_BATTERY_CHANGED broadcasts and
 * checking which QuickChargingActivity start, if any, follows each one. Helpers set the screen
 * state, fix the process in front with usage access denied, and look for the boost broadcast,
 * while startedPages and text come from LockTestBase. Tests cover the screen-off path and the home
 * key closing the page, the screen-on conditions of a launcher in front and an open cover, and the
 * charging page taking precedence over ScreenLockProtectActivity while it shows.
 */
package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.*;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.QuickChargingActivity;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

/** ChargingMonitor on power connect, the quick charging page, and its precedence over the lock page. */
public class ChargingTest extends LockTestBase {

    private void screen(boolean on) {
        // Sets what PowerManager reports as interactive, which decides between the screen-off and
        // screen-on paths.
        shadowOf((PowerManager) app.application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** A battery report (sticky, as the system sends it); answers the page it started, if any. */
    private Intent battery(int status, int level) {
        // Cleared first so the page returned is one this report started.
        shadowOf(app.application).clearNextStartedActivities();
        app.application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppHarness.idle();
        // Null when this report started no charging page.
        return startedPages(app).get(QuickChargingActivity.class.getName());
    }

    private boolean boostSent() {
        // Searches every broadcast sent so far, so a test clears the list first when only later
        // sends should count.
        return shadowOf(app.application).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sybelia.network.ACTION_SCREEN_BOOST".equals(i.getAction()));
    }

    /** The launcher, and which process is in front (read when usage access is not granted). */
    private void inFront(String packageName) {
        // A home activity is registered so the app can resolve which package is the launcher.
        ComponentName launcher = new ComponentName("com.example.launcher", "Home");
        shadowOf(app.application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.application.getPackageManager()).addIntentFilterForActivity(launcher, home);
        AppOpsManager ops = (AppOpsManager) app.application.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is ignored, so the app in front is read from the running processes set
        // below.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.application.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = packageName;
        ActivityManager am = (ActivityManager) app.application.getSystemService(Context.ACTIVITY_SERVICE);
        // A single running process, the one taken as in front.
        shadowOf(am).setProcesses(Collections.singletonList(top));
    }

    @Test
    public void powerConnectedWithScreenOffShowsChargingPageUntilHomeKey() throws Exception {
        app = AppHarness.start();
        screen(false);
        // Charging at 40 with the screen off starts the page, marks it as showing and sends the
        // boost broadcast.
        Intent charging = battery(BatteryManager.BATTERY_STATUS_CHARGING, 40);
        assertNotNull("no charging page on power connect", charging);
        assertTrue(AppUtils2.isQuickChargeShowing(app.application));
        assertTrue(boostSent());

        ActivityController<QuickChargingActivity> page = Robolectric.buildActivity(QuickChargingActivity.class, charging).setup();
        assertEquals("40", text(page.get(), R.id.tv_battery_percent));
        // The "homekey" reason closes the page and clears the showing mark.
        app.application.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        AppHarness.idle();
        assertTrue(page.get().isFinishing());
        assertFalse(AppUtils2.isQuickChargeShowing(app.application));
        page.pause().stop().destroy();

        // later reports while still charging start nothing
        assertNull(battery(BatteryManager.BATTERY_STATUS_CHARGING, 41));
        // the user's switch
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 41);
        // The discharging report ends the charging spell, so the next charging report counts as a
        // new connect; with is_quick_charge_on false it still starts nothing.
        new SettingManager(app.application).setBoolean("is_quick_charge_on", false);
        assertNull(battery(BatteryManager.BATTERY_STATUS_CHARGING, 41));
    }

    @Test
    public void screenOnNeedsTheLauncherInFrontAndAnOpenCover() throws Exception {
        app = AppHarness.start();
        screen(true);
        inFront("com.example.browser");
        // A browser in front holds the page back with the screen on.
        assertNull(battery(BatteryManager.BATTERY_STATUS_CHARGING, 60));
        // A discharging report between attempts makes each charging report a fresh connect.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 60);

        inFront("com.example.launcher");
        // A closed cover holds the page back even with the launcher in front.
        app.application.sendBroadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        AppHarness.idle();
        assertNull(battery(BatteryManager.BATTERY_STATUS_CHARGING, 60));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 60);

        app.application.sendBroadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", true));
        AppHarness.idle();
        // A full battery at 100 still starts the page once the cover is open.
        Intent full = battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        assertNotNull(full);

        // A full battery shows the finish text alone, without the time-left caption.
        QuickChargingActivity page = Robolectric.buildActivity(QuickChargingActivity.class, full).setup().get();
        AppHarness.idle();
        assertEquals("Fully charged", text(page, R.id.tv_charging_time_left));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_charging_time_left).getVisibility());
        // Either hidden or gone; only not being visible is required.
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.tv_left_time_desc).getVisibility());
    }

    @Test
    public void chargingPageHoldsBackTheLockPageUntilItCloses() throws Exception {
        app = AppHarness.start();
        // The firewall switch is on, so a screen-off would start the lock page, which the test
        // expects to be held back.
        new SettingManager(app.application).setBoolean("nm_vpnfw_enabled", true);
        mobileScreenOffWithActivity(app, 2, 0);
        Intent charging = battery(BatteryManager.BATTERY_STATUS_CHARGING, 70);
        ActivityController<QuickChargingActivity> page = Robolectric.buildActivity(QuickChargingActivity.class, charging).setup();

        // screen on and off again while it shows: the charging page comes back, not the lock page
        shadowOf(app.application).clearBroadcastIntents();
        app.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle();
        Map<String, Intent> pages = startedPages(app);
        assertTrue(pages.containsKey(QuickChargingActivity.class.getName()));
        assertFalse(pages.containsKey(ScreenLockProtectActivity.class.getName()));
        assertTrue(boostSent());

        // Once the charging page is destroyed, the next screen-off starts the lock page.
        page.pause().stop().destroy();
        app.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle();
        assertNotNull(startedPages(app).get(ScreenLockProtectActivity.class.getName()));
    }
}
