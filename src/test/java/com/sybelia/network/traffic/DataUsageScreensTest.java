/*
 * Checks the screens that present collected traffic: the monthly ranking in DataUsageActivity with
 * its mobile and total pages and its per-app sheet, the daily report in DataUsageReportActivity
 * with its set-plan offer and detail screen, and the loading of earlier days. Traffic is faked per
 * uid with TrafficTestBase's installApp and collect, screens are opened with launch and waited on
 * with awaitLoaded, and rows are compared as joined text.
 */
package com.sybelia.network.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.DataPlanSettingActivity;
import com.sybelia.network.activity.DataUsageActivity;
import com.sybelia.network.activity.DataUsageReportActivity;
import com.sybelia.network.activity.DataUsageReportDetailActivity;
import com.sybelia.network.manager.SettingManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.List;

/** The month ranking (DataUsageActivity), the daily report (DataUsageReportActivity) and its detail. */
public class DataUsageScreensTest extends TrafficTestBase {

    @Test
    public void rankingShowsMobileAndTotalPagesWithSystemAndRemovedAppsFolded() throws Exception {
        // Started without services, so only the collect calls below record traffic.
        app = AppHarness.startWithoutServices();
        ShadowTrafficStats.setMobileRxBytes(0); // the system counts mobile data: two pages
        installApp("com.example.video", 10101, "Video", false);
        installApp("com.example.mail", 10102, "Mail", false);
        // The true flag marks a system app, whose traffic is shown in the "Android OS" row.
        installApp("com.example.sysmaps", 10103, "System maps", true);
        installApp("com.example.old", 10104, "Old", false);
        // The 5 MB collected on Wi-Fi counts only on the total page.
        collect(10101, 5 * MB, 0); // on Wi-Fi
        app.connectMobile();
        // Each uid is followed by its received and sent bytes.
        collect(10101, MB, 0, 10102, 3 * MB, 0, 10103, 2 * MB, 0, 10104, MB / 2, 0);
        // Removed after collection, so its 512 KB appears under "Removed apps".
        shadowOf(context.getPackageManager()).deletePackage("com.example.old");

        Activity ranking = launch(DataUsageActivity.class, ActivityIntents.getDataUsageIntent(context, false));
        awaitLoaded(ranking);
        ViewGroup pager = ranking.findViewById(R.id.viewpager);
        // Each pager page wraps its ListView as the first child; page 0 is mobile data, page 1 is
        // the total.
        List<ListView> pages = Arrays.asList((ListView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0),
                (ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(0));
        // Mobile rows run from most to least: Mail 3, system 2, Video 1, removed 0.5 MB; on the
        // total page Video rises to 5 + 1 = 6 MB.
        assertEquals(Arrays.asList("Mail 3.0 MB", "Android OS 2.0 MB", "Video 1.0 MB", "Removed apps 512 KB"),
                rows(pages.get(0), R.id.tv_processname, R.id.flow_size));
        assertEquals(Arrays.asList("Video 6.0 MB", "Mail 3.0 MB", "Android OS 2.0 MB", "Removed apps 512 KB"),
                rows(pages.get(1), R.id.tv_processname, R.id.flow_size));

        // A user app's row opens its sheet, whose uninstall asks the system to remove it.
        ListAdapter total = ((HeaderViewListAdapter) pages.get(1).getAdapter()).getWrappedAdapter();
        total.getView(0, null, pages.get(1)).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows Video's 6 MB total and its 1 MB of mobile data.
        assertEquals("Video 6.0 MB 1.0 MB", texts(sheet.findViewById(android.R.id.content),
                R.id.tv_app_name, R.id.tv_total_usage, R.id.tv_carrier_usage));
        // Uninstall starts ACTION_DELETE for the package URI and closes the sheet.
        sheet.findViewById(R.id.ll_uninstall_app).performClick();
        Intent uninstall = shadowOf(ranking).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.video",
                uninstall.getAction() + " " + uninstall.getDataString());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void dailyReportShowsTodaysTopAppsAndOpensTheirDetail() throws Exception {
        startOnMobile();
        installApp("com.example.video", 10101, "Video", false);
        installApp("com.example.mail", 10102, "Mail", false);
        // 3 MB for Video and 1 MB for Mail, both on mobile today.
        collect(10101, 3 * MB, 0, 10102, MB, 0);

        DataUsageReportActivity report = launch(DataUsageReportActivity.class,
                ActivityIntents.getDataUsageReportIntent(context, false));
        awaitLoaded(report);
        ListView list = report.findViewById(R.id.listview_report);
        // A single day row: 4.0 MB in total, Video as the top app, then the firewall line.
        assertEquals(Arrays.asList("4.0 MB Video 3.0 MB Turn on the firewall to save data"), rows(list,
                R.id.tv_total_flow, R.id.tv_unit, R.id.tv_name, R.id.tv_flow_size, R.id.flow_save_percent));
        View today = list.getAdapter().getView(0, null, list);
        // The second app fills item_two; with no third app, item_three is hidden.
        assertEquals("Mail 1.0 MB", texts(today.findViewById(R.id.item_two), R.id.tv_name, R.id.tv_flow_size));
        assertEquals(View.GONE, today.findViewById(R.id.item_three).getVisibility());

        // No plan yet: the first day offers to set one; once set, the offer goes.
        assertEquals(View.VISIBLE, today.findViewById(R.id.ll_set_plan).getVisibility());
        today.findViewById(R.id.tv_data_plan_setting).performClick();
        Intent setting = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(DataPlanSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The plan is stored while the settings screen is open; on return the row is rebound
        // without the offer.
        new SettingManager(context).setLong("total_data_flow", 2048 * MB);
        shadowOf(report).receiveResult(setting, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ll_set_plan).getVisibility());

        // Tapping the day row starts the detail screen, which lists both of that day's apps.
        today.performClick();
        Intent detail = shadowOf(report).getNextStartedActivity();
        Activity detailScreen = launch(DataUsageReportDetailActivity.class, detail);
        assertEquals(Arrays.asList("Video 3.0 MB", "Mail 1.0 MB"),
                rows(detailScreen.findViewById(R.id.listView_detail), R.id.tv_name, R.id.tv_flow_size));
    }

    @Test
    public void moreStopsTheSpinnerOnceTheEarlierDaysAreIn() throws Exception {
        startOnMobile();
        // An install time three days back gives the report earlier days to load.
        new SettingManager(context).setLong("inStall_time", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        DataUsageReportActivity report = launch(DataUsageReportActivity.class,
                ActivityIntents.getDataUsageReportIntent(context, false));
        awaitLoaded(report);
        ListView list = report.findViewById(R.id.listview_report);
        report.footerView.findViewById(R.id.btn_report_more).performClick();
        // The footer is removed once the earlier days are in.
        await(() -> list.getFooterViewsCount() == 0); // the earlier days came and the footer went
        View spinner = report.findViewById(R.id.view_anim);
        assertEquals(View.GONE, spinner.getVisibility());
        // The spinner is hidden and its animation cleared, not just left running out of view.
        assertNull(spinner.getAnimation());

        // Scrolled back up, today's row reuses an earlier day's view and shows its savings line again.
        View earlierDay = list.getAdapter().getView(1, null, list);
        // An earlier day's view is passed in for reuse; today's row must show its savings line
        // again, so the adapter resets that visibility whenever it binds a row.
        View today = list.getAdapter().getView(0, earlierDay, list);
        assertEquals(View.VISIBLE, today.findViewById(R.id.flow_save_percent).getVisibility());
    }
}
