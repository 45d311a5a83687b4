/*
 * Covers the mobile data plan: DataPlanSettingActivity's inputs, validation and stored keys, the
 * plan tab of MainActivity, and the EventTypedStats warnings and push notification the traffic
 * collector raises. Tests use TrafficTestBase's helpers to fake per-uid traffic, run collection
 * passes, open screens and read their text. Plan values are kept in bytes in SettingManager, with
 * -1 standing for no plan, and tests seed those keys directly to put the screens into a known
 * state.
 */
package com.sybelia.network.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.DataPlanSettingActivity;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.eventbus.message.EventTypedStats;
import com.sybelia.network.libs.NotificationsTest;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficManager;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.FileSizeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** The data plan: its settings screen, the plan tab (DataPlanFragment) and the plan warnings. */
public class DataPlanTest extends TrafficTestBase {

    /**
     * Used to turn the screen's GB entries into bytes; a plan of "2" is stored as 2 * 1024 * MB.
     */
    private static final long GB = 1024 * MB;

    @Test
    public void settingsSavePlanUsedAndRenewalDayThenShowTheResult() {
        Activity setting = launch(DataPlanSettingActivity.class, ActivityIntents.getDataPlanIntent(context, false));
        ((EditText) setting.findViewById(R.id.et_total_data_plan)).setText("2");
        // Switches the used-data unit to MB, so the "500" typed next means 500 MB.
        setting.findViewById(R.id.ll_usedmb).performClick();
        ((EditText) setting.findViewById(R.id.et_used_data)).setText("500");
        GridView days = setting.findViewById(R.id.gv_days);
        // Grid positions start at day 1, so clicking position 14 stores renewal day 15.
        days.performItemClick(days.getAdapter().getView(14, null, days), 14, 0);
        setting.findViewById(R.id.btn_dataplan_set).performClick();

        SettingManager store = new SettingManager(context);
        assertEquals(2 * GB, store.getLong("total_data_flow", -1));
        assertEquals(500 * MB, store.getLong("use_data_flow", -1));
        assertEquals(15, store.getInt("data_plan_renews_day", -1));
        // The save also stores the current Calendar month, which is zero-based.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), store.getInt("data_mobile_set_month", -1));
        Intent result = shadowOf(setting).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen is started with start_from 6 and the plan total in bytes, and the
        // setting screen then finishes.
        assertEquals(6, result.getIntExtra("start_from", 0));
        assertEquals(2 * GB, result.getLongExtra("data_plan_total_value", 0));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void settingsEstimateUsedDataAndRefuseWhatCannotBe() {
        SettingManager store = new SettingManager(context);
        // Seeded before launch so the screen opens with a 1 GB plan and fills in an estimate for
        // the used field.
        store.setLong("total_data_flow", GB);
        Activity setting = launch(DataPlanSettingActivity.class, ActivityIntents.getDataPlanIntent(context, false));
        // Nothing entered as used yet: 80 % of the plan spread over the month so far, in MB.
        Calendar now = Calendar.getInstance();
        // progress is today's day over the days in this month; on the 15th of a 30-day month it is
        // 0.5, giving 819.2 * 0.5 = 409.6 MB, where 819.2 is 80 % of 1024 MB, rounded to one
        // decimal.
        double progress = now.get(Calendar.DAY_OF_MONTH) / (double) now.getActualMaximum(Calendar.DAY_OF_MONTH);
        EditText used = setting.findViewById(R.id.et_used_data);
        assertEquals(Math.round(819.2 * progress * 10) / 10.0, Double.parseDouble(used.getText().toString()), 0.001);

        EditText total = setting.findViewById(R.id.et_total_data_plan);
        View set = setting.findViewById(R.id.btn_dataplan_set);
        // Switches the used unit to GB, so "2" means 2 GB, more than the 1 GB plan, and the save
        // is refused.
        setting.findViewById(R.id.ll_usedgb).performClick();
        used.setText("2");
        set.performClick();
        assertEquals("Used data can not be more than the plan", ShadowToast.getTextOfLatestToast());
        // A 10000 GB plan is refused as not a valid size.
        total.setText("10000");
        set.performClick();
        assertEquals("Please enter a valid plan size", ShadowToast.getTextOfLatestToast());
        // Refused saves leave the stored plan as it was and start no result screen.
        assertEquals(GB, store.getLong("total_data_flow", -1));
        assertNull(shadowOf(setting).getNextStartedActivity());

        total.setText("0"); // removes the plan
        set.performClick();
        // A zero plan resets total, used and renewal day to -1, and the result screen gets -1 as
        // the total.
        assertEquals("-1 -1 -1", store.getLong("total_data_flow", 0) + " " + store.getLong("use_data_flow", 0)
                + " " + store.getInt("data_plan_renews_day", 0));
        assertEquals(-1, shadowOf(setting).getNextStartedActivity().getLongExtra("data_plan_total_value", 0));
    }

    @Test
    public void planTabShowsUsedLeftAndDailyShareAndWarnsWhenOver() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        // 100 MB of today's traffic is collected for the app before the plan is set.
        collect(10101, 100 * MB, 0);
        SettingManager store = new SettingManager(context);
        store.setLong("total_data_flow", 2 * GB);
        store.setLong("use_data_flow", 500 * MB);
        store.setLong("last_total_data_flow", 0);
        // Renewal day is today, so the next renewal is the same day next month, 28 to 31 days
        // away.
        store.setInt("data_plan_renews_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Services start only after the seeds, so their first pass sees the plan.
        app.startServices();

        Activity main = launch(MainActivity.class, ActivityIntents.getMainIntent(context, 3, true));
        View tab = main.getWindow().getDecorView();
        // Used becomes 500 MB entered plus 100 MB collected today.
        await(() -> texts(tab, R.id.tv_data_plan_used).equals("600"));
        assertEquals("600 MB of 2 GB", texts(tab, R.id.tv_data_plan_used, R.id.tv_data_plan_used_unit,
                R.id.tv_total_data_plan));
        assertEquals(600 * MB, store.getLong("use_data_flow", -1));
        // Renewal on the same day next month: the 1448 MB left shared out over the days until then.
        String renews = texts(tab, R.id.tv_renews_day);
        int daysLeft = Integer.parseInt(renews.replaceAll("\\D", ""));
        assertTrue(renews, daysLeft >= 28 && daysLeft <= 31);
        // 2048 MB minus 600 MB leaves 1448 MB; with 30 days left the daily share shows "48.3 MB".
        assertEquals(String.format("%.1f MB", (2 * GB - 600 * MB) / daysLeft / (double) MB),
                texts(tab, R.id.tv_day_flow_daily));
        // Today's 100 MB is more than that share; the plan itself is not used up.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_today_overused).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.tv_data_plan_overused).getVisibility());

        // The plan is cut to 600 MB in the settings: back on the tab it is recounted at once.
        tab.findViewById(R.id.rl_edit_data_plan).performClick();
        Intent toSetting = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DataPlanSettingActivity.class.getName(), toSetting.getComponent().getClassName());
        // The plan is shrunk in the store while the settings screen is open; even a cancelled
        // result makes the tab recount it.
        store.setLong("total_data_flow", 600 * MB);
        shadowOf(main).receiveResult(toSetting, Activity.RESULT_CANCELED, null);
        // 600 MB used of a 600 MB plan shows the plan as used up.
        await(() -> tab.findViewById(R.id.tv_data_plan_overused).getVisibility() == View.VISIBLE);
        assertEquals("of 600 MB", texts(tab, R.id.tv_total_data_plan));
    }

    /** Hears the plan warnings as PushToolsBar does. */
    public static final class WarningListener {
        /**
         * A copy-on-write list lets the test read or clear it while the subscriber adds to it.
         */
        final List<EventTypedStats> heard = new CopyOnWriteArrayList<>();

        public void onEvent(EventTypedStats event) {
            heard.add(event);
        }

        String last() {
            // Formats the latest event as type, mode, bytesIn and bytesOut; it throws if nothing
            // has been heard.
            EventTypedStats event = heard.get(heard.size() - 1);
            return event.type + " " + event.mode + " " + event.bytesIn + " " + event.bytesOut;
        }
    }

    @Test
    public void collectorWarnsWhileNoPlanIsSetAndOnceThePlanIsUsedUp() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(0);
        WarningListener listener = new WarningListener();
        EventBus.getDefault().register(listener);
        try {
            collect(10101, 3 * MB, 0);
            // No plan set: type 1, with today's 3 MB in the last field.
            assertEquals("1 0 0 " + 3 * MB, listener.last());

            SettingManager store = new SettingManager(context);
            store.setLong("total_data_flow", GB);
            // Used is seeded above the 1 GB plan, so the next pass warns with type 2: 100 percent
            // used, 0 left, and today's 3 MB plus 1 MB.
            store.setLong("use_data_flow", 1100 * MB);
            collect(10101, MB, 0);
            assertEquals("2 100 0 " + 4 * MB, listener.last()); // type, percent used, left, today

            // With used back under the plan, a pass raises no warning at all.
            store.setLong("use_data_flow", 500 * MB);
            listener.heard.clear();
            collect(10101, MB, 0);
            assertTrue(listener.heard.isEmpty());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void noPlanPushNamesTheAppThatUsedTheDataInThisPass() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Fixes the local hour at noon; the default TimeZone is restored in the finally block
        // because this changes it.
        NotificationsTest.localHour(12); // no pushes at night
        try {
            startOnMobile();
            installApp("com.example.video", 10101, "Video", false);
            // The uid's byte totals before the first pass, which that pass takes as its baseline.
            UidTrafficStats.setUidBytes(10101, 5000, 7000);
            ShadowTrafficStats.setMobileRxBytes(1000);
            ShadowTrafficStats.setMobileTxBytes(0);
            // push_day is seeded to a day ten days back.
            serviceConfig().edit().putInt("push_day", NotificationsTest.day(-10)).commit();
            app.startServices();
            app.remoteService.get().createTime = System.currentTimeMillis() - 120000; // past its first minute
            // The collector is a private field, read by reflection so the test can wait for its
            // passes.
            Field field = WifiRemoteService.class.getDeclaredField("trafficTracker");
            field.setAccessible(true);
            TrafficManager collector = (TrafficManager) field.get(app.remoteService.get());
            // The first pass only records the baseline.
            awaitPass(collector);

            // The uid and the mobile total both grow by 8 MB between passes, so the push names
            // Video and 8 MB.
            UidTrafficStats.setUidBytes(10101, 5000 + 8 * MB, 7000);
            ShadowTrafficStats.setMobileRxBytes((int) (1000 + 8 * MB));
            nextPass(collector);
            // The notification is looked up under id 7.
            Notification push = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(7);
            // The custom content view is inflated into a throwaway FrameLayout so its title text
            // can be read.
            TextView title = push.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.tv_push_title);
            assertEquals(Html.fromHtml(context.getString(R.string.data_plan_noneset_title_app, "Video",
                    FileSizeUtils.formatFileSize(context, 8 * MB))).toString(), title.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
