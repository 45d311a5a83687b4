/*
 * These tests drive ScreenLockManager with simulated screen-off broadcasts and check whether it
 * starts the lock page. Each scenario first sets values through SettingManager and shadowed
 * telephony, power and connectivity services. It then calls screenOff, which clears the record of
 * started activities, sends the broadcast, runs the main looper and reads back the lock page
 * intent. Steps inside a test depend on one another, because each one leaves persisted settings
 * and counters that later assertions rely on. The last test checks that the refresh alarm loads
 * the portal lock settings and fetches them again at most once a day.
 */
package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.manager.ScreenLockManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

/** ScreenLockManager deciding on screen-off, the lock page it starts, and its daily settings from the portal. */
public class LockPageTest extends LockTestBase {

    /**
     * Makes a new SettingManager on every call, so each read or write goes to the app's stored
     * settings rather than to a cached copy held by the test.
     */
    private SettingManager settings() {
        return new SettingManager(app.application);
    }

    /** The screen goes off; answers the lock page started then, or null. */
    private Intent screenOff() {
        // Clearing first means only an activity started by this broadcast is reported; an earlier
        // start left in the queue would make a null-expecting assertion fail.
        shadowOf(app.application).clearNextStartedActivities();
        app.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Gives the main looper 200 ms of simulated time, so work the receiver posts with a short
        // delay runs before the started activities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Gives null when the lock page was not started, because startedPages only holds classes
        // that were actually started.
        return startedPages(app).get(ScreenLockProtectActivity.class.getName());
    }

    @Test
    public void screenOffWithBlocksShowsLockPageThatARingingCallCloses() throws Exception {
        app = AppHarness.start();
        // Only this test turns this setting on. The hour slots, gap and daily cap from the next
        // test are not set up here.
        settings().setBoolean("nm_vpnfw_enabled", true);
        // Three blocked connections and no background bytes; the page must later show that count
        // as "3 blocked connections".
        mobileScreenOffWithActivity(app, 3, 0);

        Intent lock = screenOff();
        assertNotNull("no lock page on screen-off", lock);
        // Robolectric does not launch a started activity, so the page is built from the captured
        // intent and taken through create, start and resume.
        ActivityController<ScreenLockProtectActivity> page = Robolectric.buildActivity(ScreenLockProtectActivity.class, lock).setup();
        // The page opens on index 1; index 0 is the empty page whose selection unlocks, as the
        // second test shows.
        assertEquals(1, page.get().getCurrentIndex());
        assertTrue(AppUtils2.isScreenLockShowing(app.application));
        final TextView blocks = page.get().findViewById(R.id.tv_protect_on_appstoped_hint);
        // The count text is filled in after setup by work that posts to the main looper, so the
        // test polls instead of asserting straight away.
        waitUntil("the block count", () -> blocks.getText().toString().equals("3 blocked connections"));
        // the slide hint steps its colours
        final TextView slide = page.get().findViewById(R.id.font_icon_slide_1);
        // Records the first colour; the wait succeeds as soon as any later colour differs from it.
        final int firstColor = slide.getCurrentTextColor();
        waitUntil("the slide hint", () -> slide.getCurrentTextColor() != firstColor);

        TelephonyManager tm = (TelephonyManager) app.application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHarness.idle();
        assertTrue(page.get().isFinishing());
        assertFalse(AppUtils2.isScreenLockShowing(app.application));
        // Tears the page down fully so later screen-off checks start with no live lock page.
        page.pause().stop().destroy();

        // the 30 s after an unlock, then the call, hold the page back
        assertNull(screenOff());
        // Moving the unlock time 31000 ms back leaves the 30 s window, so the next null is due to
        // the ringing call alone.
        settings().setLong("last_screen_lock_present_time", System.currentTimeMillis() - 31000);
        assertNull(screenOff());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call idle and the window passed, nothing holds the page back and it starts
        // again.
        assertNotNull(screenOff());
        // the portal's screen-off switch: 1 asks the PowerManager, 0 trusts the last screen broadcast
        PowerManager pm = (PowerManager) app.application.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(true);
        // The broadcast says screen-off, but with the default switch value an interactive
        // PowerManager counts as screen-on, so no page starts.
        assertNull(screenOff());
        settings().setInt("lock_controller_swtich_screenoff", 0);
        // The PowerManager still reports interactive here, so this page shows that the switch
        // value alone decided the outcome.
        assertNotNull(screenOff());
    }

    @Test
    public void firewallOffKeepsToHourSlotsDailyCapAndTwoHourGap() throws Exception {
        app = AppHarness.start();
        // No blocked connections but 60000 background bytes, so here the app's activity comes from
        // data use alone.
        mobileScreenOffWithActivity(app, 0, 60000);
        // An hour twelve away from now gives a one-hour slot that can never contain the current
        // hour; at 9 the slot is 21, at 15 it is 3.
        int other = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        settings().setString("lock_controller_times_show", "[{\"start_time\":" + other + ",\"end_time\":" + other + "}]");
        // After two counted failures the hour slots no longer block the page.
        settings().setInt("lock_controller_times_compensate", 2);
        assertNull("outside the hour slots", screenOff());

        // failures while off count towards the compensation that lifts the slots
        settings().setLong("last_screen_lock_present_time", System.currentTimeMillis());
        // Set against the unlock time just written, this null must not count as a failure: the
        // assertion below expects zero.
        assertNull(screenOff());
        assertEquals(0, AppUtils2.getTodayShowFailedFrequency(app.application));
        settings().setLong("last_screen_lock_present_time", 0);
        // On Wi-Fi each screen-off fails the mobile condition and counts as a failure, which gives
        // the two counted below.
        app.connectWifi(5);
        assertNull(screenOff());
        assertNull(screenOff());
        assertEquals(2, AppUtils2.getTodayShowFailedFrequency(app.application));
        app.connectMobile();
        // Back on mobile, the two failures reach the compensation of 2, so the page starts even
        // though the current hour is outside the slots.
        Intent lock = screenOff();
        assertNotNull("compensated page", lock);
        ActivityController<ScreenLockProtectActivity> page = Robolectric.buildActivity(ScreenLockProtectActivity.class, lock).setup();
        assertEquals(1, AppUtils2.getTodayScreenLockShowFrequency(app.application));
        // sliding to the empty page unlocks
        ((ViewPager) page.get().findViewById(R.id.vp_screen_lock)).setCurrentItem(0, false);
        assertTrue(page.get().isFinishing());
        // Unlocking stamps last_screen_lock_present_time with the current time, so it must be less
        // than 5 s old.
        assertTrue(System.currentTimeMillis() - settings().getLong("last_screen_lock_present_time", 0) < 5000);
        page.pause().stop().destroy();
        // Cleared so the 30 s window after this unlock does not hide what the next checks are
        // testing.
        settings().setLong("last_screen_lock_present_time", 0);

        // two hours after the last page while off; then the daily cap (1 unless the portal says more)
        assertNull(screenOff());
        // 7,300,000 ms is 2 h 1 min 40 s, just past the two-hour gap; the page is still refused
        // because today's one page already used the daily cap.
        settings().setLong("last_screen_off_lock_show_time", System.currentTimeMillis() - 7300000L);
        assertNull(screenOff());
        settings().setInt("lock_controller_times_day", 2);
        // With the cap raised to 2, the second page of the day is allowed.
        assertNotNull(screenOff());
    }

    @Test
    public void portalLockSettingsAreFetchedOncePerDay() throws Exception {
        app = AppHarness.start();
        // The refresh alarm is what triggers the portal request for the lock settings.
        fireRefreshAlarm(app);
        waitUntil("the lock settings",
                () -> settings().getInt("lock_enable_day", 0) == AppUtils.getTodayDayInYear());
        assertArrayEquals(new long[] {500000, 1, 50000}, ScreenLockManager.getLockSetting(app.application));
        assertEquals(2, ScreenLockManager.getOffShowTimesDay(app.application));
        assertEquals(15, ScreenLockManager.getCompensateTimes(app.application));
        // Hour 21 falls inside the served slots and 13 does not, so the slot list was stored and
        // parsed.
        assertTrue(ScreenLockManager.isBetweenShowSlot(app.application, 21));
        assertFalse(ScreenLockManager.isBetweenShowSlot(app.application, 13));

        // The request log is shared by the whole JVM, so the test records a count and compares
        // against it later.
        int fetched = requests(" lock_controller ");
        fireRefreshAlarm(app);
        // The sleep gives any worker time to send a request before the count is compared again; an
        // equal count shows the second alarm on the same day did not fetch.
        Thread.sleep(300);
        AppHarness.idle();
        assertEquals(fetched, requests(" lock_controller "));
    }
}
