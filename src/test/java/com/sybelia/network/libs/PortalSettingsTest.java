/*
 * Checks the app's portal requests against StandInServers, whose served data the tests swap with
 * setData and whose request log records each request served. await idles the main looper until a
 * condition holds, and servedSince searches the log past a size noted earlier, so each test notes
 * the log size before the action it checks. The tests cover the splash switch fetched once a day
 * by the service's refresh alarm, a refused splash request leaving the stored values as they were,
 * and the base_data report setting used_day_base only when the portal accepts it.
 */
package com.sybelia.network.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.activity.SettingActivity;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.SplashSettingFetcher;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.NotifyReporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.StandInServers;

/**
 * The portal settings as the app fetches them from the stand-in portal (signed "data"/"v" form):
 * splash_controller into SettingManager, and the daily base_data report into used_day_base.
 */
public class PortalSettingsTest extends AppHarness.Base {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String portalJson() {
        InputStream in = PortalSettingsTest.class.getResourceAsStream("/servers/portal.json");
        // The "\\A" delimiter makes next() return the whole stream as one string.
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    /** True when a request served after the first {@code before} ones has both texts in its log line. */
    private static boolean servedSince(int before, String text, String other) {
        List<String> log = StandInServers.requestLog();
        // Math.min keeps subList in range when the log holds fewer lines than before.
        for (String line : log.subList(Math.min(before, log.size()), log.size())) {
            if (line.contains(text) && line.contains(other)) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds, at most ten seconds. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds and returns false, which the callers assert against.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppHarness.idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The service's two-hourly alarm (ACTION_REFRESH_NEWS), which also refreshes the splash setting. */
    private void refreshAlarm() {
        // Delivers the alarm intent straight to the running service's start command instead of
        // waiting for the alarm.
        app.remoteService.withIntent(new Intent("com.examplesoft.powerwifi.action.REFRESHNEWS")
                .setClass(context, WifiRemoteService.class)).startCommand(0, 2);
    }

    @Test
    public void serviceFetchesTheSplashSwitchOncePerDay() throws Exception {
        app = AppHarness.start();
        final SettingManager settings = ApplicationEx.getInstance().getSettingManagerInstance(context);
        // The portal serves the switch as 0, so a stored 0 shows it came from this response.
        StandInServers.setData("portal.json", portalJson().replace("\"splash_ads_switch\": 1", "\"splash_ads_switch\": 0"));
        refreshAlarm();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getInt("splash_enable_day", 0) == AppUtils.getTodayDayInYear();
            }
        }));
        assertEquals(0, settings.getInt("splash_ads_switch", -1));

        // The log size before the second alarm, so only requests after it are searched.
        int before = StandInServers.requestLog().size();
        refreshAlarm();
        // A fixed wait, since the check is for a request that must not happen and there is nothing
        // to await.
        Thread.sleep(1000);
        AppHarness.idle();
        // No splash_controller request: the day mark set by the first fetch holds back further
        // fetches that day.
        assertFalse(servedSince(before, " splash_controller", ""));
    }

    @Test
    public void refusedSplashRequestKeepsWhatIsStored() throws Exception {
        app = AppHarness.startWithoutServices();
        final SettingManager settings = ApplicationEx.getInstance().getSettingManagerInstance(context);
        // A known stored value, which a refused reply must leave unchanged.
        settings.setInt("splash_ads_switch", 0);
        // the portal knows none of the app's salts
        StandInServers.setData("portal.json", portalJson().replace("_SECRET_SALT_PLACEHOLDER", "other-salt"));
        final int before = StandInServers.requestLog().size();
        SplashSettingFetcher.getSplashSettingFromServer(context);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the log shows the api.php request answered with 1002.
                return servedSince(before, "api.php -> 1002", "");
            }
        }));
        // Extra time for the app to handle the reply before checking that nothing was written.
        Thread.sleep(500);
        AppHarness.idle();
        assertEquals(0, settings.getInt("splash_ads_switch", -1));
        // splash_enable_day stays 0, so the refused reply also does not mark the day.
        assertEquals(0, settings.getInt("splash_enable_day", 0));
    }

    @Test
    public void screenReportsBaseDataAndMarksTheDayWhenAccepted() throws Exception {
        app = AppHarness.startWithoutServices();
        final SharedPreferences global = ApplicationEx.getInstance().getGlobalSettingPreference();
        StandInServers.setData("portal.json", portalJson().replace("_SECRET_SALT_PLACEHOLDER", "other-salt"));
        // Called directly; with the portal refusing it, used_day_base stays 0.
        NotifyReporter.sendBaseData(context);
        assertEquals(0, global.getInt("used_day_base", 0));

        // resetData puts back the portal's own data, so the report the settings screen sends is
        // accepted.
        StandInServers.resetData();
        int before = StandInServers.requestLog().size();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return global.getInt("used_day_base", 0) == AppUtils.getTodayDayInYear();
            }
        }));
        // The log shows a base_data request carrying this app's package name.
        assertTrue(servedSince(before, " base_data {", "\"pkg_name\":\"com.sybelia.network\""));
        screen.pause().stop().destroy();
    }
}
