package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.HubiiDatabase;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.weather.WeatherManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServers;

/** Base and shared bits of the lock-area tests. */
public abstract class LockTestBase extends AppHarness.Base {

    @Before
    public void startSingletonsAnew() {
        resetSingletons();
    }

    /** Singletons keep the context (and files) of the test that made them: each test starts them anew. */
    static void resetSingletons() {
        // A null instance makes the next getInstance build the object again with the current
        // test's application.
        ReflectionHelpers.setStaticField(HubiiDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
        // The NetControlManager is cleaned up before it is dropped; when it is null, no earlier
        // test created it and there is nothing to clean.
        NetControlManager netControl = ReflectionHelpers.getStaticField(NetControlManager.class, "instance");
        if (netControl != null) {
            netControl.cleanUp();
            ReflectionHelpers.setStaticField(NetControlManager.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(DatabaseManager.class, "openHelper", null);
    }

    /**
     * The root must be an Activity or a View. Any other type, a missing id or a view that is not a
     * TextView throws and fails the test.
     */
    static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Served requests so far whose log line holds the text (the log is the JVM's, so compare counts). */
    static int requests(String part) {
        // Counts log lines that contain the text anywhere, so a short fragment can match requests
        // for several countries or clients.
        return (int) StandInServers.requestLog().stream().filter(line -> line.contains(part)).count();
    }

    /** The activities started since the last look, by class name. */
    static Map<String, Intent> startedPages(AppHarness app) {
        Map<String, Intent> pages = new HashMap<String, Intent>();
        Intent intent;
        // Reading consumes the shadow's queue, so a later call only sees newer starts; if a class
        // was started twice, the later intent replaces the earlier one in the map.
        while ((intent = shadowOf(app.application).getNextStartedActivity()) != null) {
            pages.put(intent.getComponent().getClassName(), intent);
        }
        return pages;
    }

    /** The phone as the lock page wants it: mobile data, a SIM, the screen off; an app with blocks/background data. */
    static void mobileScreenOffWithActivity(AppHarness app, int blocked, long bytes) {
        app.connectMobile();
        TelephonyManager tm = (TelephonyManager) app.application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // Interactive false is the screen-off state that the lock checks read from the
        // PowerManager.
        shadowOf((PowerManager) app.application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Records one app with the given blocked-connection count and background bytes; the page's
        // block count comes from this entry.
        NetControlManager.getInstance(app.application).updateBlockApp(new NetControlInfo(null, "com.example.game",
                1, 0, blocked, "", 0L, 0L, 0L, 0L, 0L, bytes, ""));
    }

    /** Delivers the service's two-hourly news alarm (settings, articles, weather) as Android would. */
    static void fireRefreshAlarm(AppHarness app) {
        AlarmManager alarms = (AlarmManager) app.application.getSystemService(Context.ALARM_SERVICE);
        // Finds the scheduled alarm by the action of its saved intent instead of by position, so
        // alarms for other purposes are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.examplesoft.powerwifi.action.REFRESHNEWS".equals(intent.getAction())) {
                // Hands the intent straight to the remote service's start command, which is how
                // Android would deliver the alarm, then runs any posted work.
                app.remoteService.withIntent(intent).startCommand(0, 1);
                AppHarness.idle();
                return;
            }
        }
        // Reached only when no alarm with that action is scheduled.
        fail("no news alarm is scheduled");
    }

    /** Idles the main looper until the condition holds (workers post their results there), at most 15 s. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only between polls, so one slow poll can run past 15 s before
        // the test fails.
        long end = System.currentTimeMillis() + 15000;
        // The looper is idled before every check, so results already posted are seen at once; if
        // the condition already holds after the first idle, no sleep happens.
        for (AppHarness.idle(); !condition.call(); AppHarness.idle()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The short sleep gives worker threads time to finish and post before the next idle.
            Thread.sleep(20);
        }
    }
}
