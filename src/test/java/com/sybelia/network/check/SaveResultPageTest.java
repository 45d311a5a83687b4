/*
 * Robolectric tests that open the result page once for each branch of its start_from value and
 * check the texts each branch shows. Each case calls an ActivityIntents launcher on a plain host
 * activity and takes the intent it started. It builds and resumes the page from that intent, then
 * plays three seconds of main-looper time so the header slide has run. Every controller built is
 * kept in opened and destroyed after the test. Expected texts come from string resources and
 * AppUtils helpers, so the tests follow whatever formatting those produce; the last case builds
 * its intents directly rather than through a launcher.
 */
package com.sybelia.network.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.SpeedTestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The result page (SaveResultActivity) for each start_from branch, opened with the intents the app's own
 * launchers (ActivityIntents) build.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveResultPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The screen the launchers are called from, as in the app. */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A test opens several pages in turn, and each one must be destroyed in tearDown.
     */
    private final List<ActivityController<SaveResultActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<SaveResultActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /** The page the last launcher call started, created and resumed, with its header slide played. */
    private SaveResultActivity openStarted() {
        // getNextStartedActivity consumes the captured intent, so each launcher call is paired
        // with one openStarted call.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("no page started", intent);
        // Fails here if a launcher started some other screen, rather than later at a view lookup.
        assertEquals(SaveResultActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SaveResultActivity> c = Robolectric.buildActivity(SaveResultActivity.class, intent).setup();
        opened.add(c);
        // Three seconds of looper time lets the header slide finish before any view is read or
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return c.get();
    }

    private static String text(SaveResultActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertText(SaveResultActivity a, int id, int string) {
        assertEquals(app.getString(string), text(a, id));
    }

    @Test
    public void boostPagesShowTheirResult() {
        // one-tap boost (remote service): the percent comes ready in killed_app_flow
        ActivityIntents.toSaveResultSpeedBoost(host, true, 2, 12, false, 4, 9);
        SaveResultActivity a = openStarted();
        // Read straight from the page; this launcher is expected to set start_from to 1.
        assertEquals(1, a.startFrom);
        assertText(a, R.id.description_text, R.string.save_result_speed_boost_title);
        // The launcher's fourth argument, 12, is shown as-is in description_percent, with no
        // percent sign appended.
        assertEquals("12", text(a, R.id.description_percent));

        // nothing to stop
        ActivityIntents.toSaveResultSpeedBoost(host, true, 1, 0, false, 0, 0);
        a = openStarted();
        assertText(a, R.id.description_text, R.string.speed_boost_result_perfect);
        assertEquals("100" + app.getString(R.string.percent), text(a, R.id.description_percent));

        // boost of freed bytes: the percent and the counts of apps and connections
        long freed = 100L * 1024 * 1024;
        ActivityIntents.toSaveResultSpeedBoost(host, true, 3, freed, false, 5, 7);
        a = openStarted();
        assertText(a, R.id.speed_test_success_text, R.string.speed_boost_result_optimized);
        assertEquals(AppUtils.computeSpeedimprove(freed) + app.getString(R.string.percent),
                text(a, R.id.speed_test_success_desc));
        assertEquals(app.getString(R.string.boost_describe2, "5", "7"), text(a, R.id.speed_test_success_text_small));

        // power boost (7) with type 3 takes the boost section
        ActivityIntents.toSaveResult(host, true, 7, 3, false, false, -1, -1, -1, false, -1, freed, null);
        assertText(openStarted(), R.id.description_text, R.string.speed_boost_result_optimized);
    }

    @Test
    public void speedTestPagesShowSpeedOrTheFailure() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // LTE makes the connection count as 4G, the case in which the page is expected to store
        // the speed in the preference checked below.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        SpeedTestUtils.SpeedTestParams params = new SpeedTestUtils.SpeedTestParams(3000, "US",
                "http://speedtest.dallas.linode.com/100MB-dallas.bin");
        long speed = 2L * 1024 * 1024;
        // Type 2 with a nonzero speed gives the HTTP speed result: the title, the speed formatted
        // by AppUtils.formatSpeed, and a line with the response time.
        ActivityIntents.toSaveResultCheckAllNormal(host, 2, 42, speed, false, params);
        SaveResultActivity a = openStarted();
        assertText(a, R.id.speed_test_success_text, R.string.speed_http_result);
        assertEquals(AppUtils.formatSpeed(speed), text(a, R.id.speed_test_success_desc));
        // Built as the response-time string, then " 42 ms, " with the 42 passed to the launcher,
        // then the faster string.
        assertEquals(app.getString(R.string.speed_test_response_time) + " 42 ms, "
                + app.getString(R.string.speed_test_result_faster), text(a, R.id.speed_test_success_text_small));
        // on 4G the speed is kept for the data plan page
        assertEquals(speed, app.getSharedPreferences("com.powerwifi_pref", 0).getLong("4gdata_download_speed", 0));

        // the test server failed twice: the site-error page, whose feedback names the site
        ActivityIntents.toSaveResultCheckSpeedError(host, 42, false, params);
        a = openStarted();
        assertText(a, R.id.tv_header_subtitle, R.string.speedtest_site_error_spfailed_header_subtitle);
        Button feedback = (Button) a.findViewById(R.id.btn_optimize);
        assertEquals(app.getString(R.string.speedtest_feedback_spfailed_action), feedback.getText().toString());
        feedback.performClick();
        // A single click is expected to disable the feedback button.
        assertFalse(feedback.isEnabled());

        // a finished test that measured nothing
        ActivityIntents.toSaveResultCheckAllNormal(host, 2, 42, 0, false, params);
        a = openStarted();
        assertText(a, R.id.tv_header_subtitle, R.string.speedtest_error_spfailed_header_subtitle);

        // no network at all
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same site-error launcher used above is expected to give the
        // disconnect subtitle instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityIntents.toSaveResultCheckSpeedError(host, 0, false, params);
        a = openStarted();
        assertText(a, R.id.tv_header_subtitle, R.string.speedtest_disconnect_spfailed_header_subtitle);
    }

    @Test
    public void securityPagesNameTheFailedStep() {
        ActivityIntents.toSaveResultCheckSecurity(host, true, 4, false, null);
        SaveResultActivity a = openStarted();
        assertText(a, R.id.speed_test_success_text, R.string.security_check_success);

        // WEP encryption (step 1 with extra 1) has its own advice page
        ActivityIntents.toSaveResultCheckSecurity(host, false, 1, false, 1);
        a = openStarted();
        assertText(a, R.id.tv_header_subtitle, R.string.security_wep_failed_header_subtitle);

        // Each pair is a failed step and the string expected in speed_test_failed_text; the step
        // number goes into the failure message.
        int[][] steps = {{2, R.string.result_dns_danger}, {4, R.string.result_ssl_danger}, {6, R.string.network_3g}};
        for (int[] step : steps) {
            ActivityIntents.toSaveResultCheckSecurity(host, false, step[0], false, null);
            a = openStarted();
            assertEquals("step " + step[0], app.getString(step[1]), text(a, R.id.speed_test_failed_text));
        }
    }

    @Test
    public void accelerationPagesShowSignalOrTheReason() {
        ActivityIntents.toSaveResultCheckWifi(host, 5, false);
        SaveResultActivity a = openStarted();
        String title = text(a, R.id.speed_test_success_text);
        // The success title depends on a Wi-Fi state the test does not set, so either of the two
        // titles is accepted.
        assertTrue(title, title.equals(app.getString(R.string.best_state)) || title.equals(app.getString(R.string.has_been_improve)));

        // Type 7 is expected to report no connection and offer the connect-to-Wi-Fi action.
        ActivityIntents.toSaveResultCheckWifi(host, 7, false);
        a = openStarted();
        assertText(a, R.id.speed_test_failed_text, R.string.not_connect);
        assertText(a, R.id.optimize_text, R.string.connect_wifi);
    }

    @Test
    public void fullCheckPageShowsTheThreeResults() {
        long speed = 3L * 1024 * 1024;
        ActivityIntents.toSaveResultCheckAllNormal(host, 5, 42, speed, false,
                new SpeedTestUtils.SpeedTestParams(6000, "US", "http://speedtest.newark.linode.com/100MB-newark.bin"));
        SaveResultActivity a = openStarted();
        // Type 5 shows one combined title with the description hidden, and the safety and speed
        // results in their own views.
        assertText(a, R.id.speed_test_success_text, R.string.optimize_all);
        assertEquals(View.GONE, a.findViewById(R.id.speed_test_success_desc).getVisibility());
        assertText(a, R.id.safe_textview, R.string.wifi_safe);
        assertEquals(AppUtils.formatSpeed(speed), text(a, R.id.speed_textview));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullCheckResultStaysReadableAfterTheSlide() {
        ActivityIntents.toSaveResultCheckAllNormal(host, 5, 42, 3L * 1024 * 1024, false,
                new SpeedTestUtils.SpeedTestParams(6000, "US", "http://speedtest.newark.linode.com/100MB-newark.bin"));
        SaveResultActivity a = openStarted();
        // Three more seconds on top of those in openStarted, giving the slide and fade longer to
        // end before anything is measured or drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A delta of 0 means the white layer must be fully opaque, not merely nearly so.
        assertEquals("the header has slid up and the page turned white", 1f, a.getContentsWhite().getAlpha(), 0f);
        // the card ends below the shrunk result row
        Rect row = new Rect();
        Rect card = new Rect();
        a.findViewById(R.id.speed_test_success_text_small).getGlobalVisibleRect(row);
        a.findViewById(R.id.ad_layout).getGlobalVisibleRect(card);
        // Both rectangles are in window coordinates, so the row's bottom edge may touch the card's
        // top but not pass it.
        assertTrue(row + " under the card " + card, row.bottom <= card.top);
        // the bar's title stands out from what is drawn behind it
        View root = a.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, so the decor view is drawn into an
        // ARGB bitmap to sample the colour beside the title.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        TextView title = (TextView) a.findViewById(R.id.txtTitle);
        Rect bar = new Rect();
        title.getGlobalVisibleRect(bar);
        // Samples the pixel 4 px right of the title's visible box at its top edge, which is the
        // bar beside the text; luminance runs from 0 to 1, so the two must differ by more than 0.4
        // in either direction.
        float contrast = Color.luminance(title.getCurrentTextColor()) - Color.luminance(shot.getPixel(bar.right + 4, bar.top));
        assertTrue("title on its bar: " + contrast, Math.abs(contrast) > 0.4f);
    }

    @Test
    public void dataPlanAndFirewallPages() {
        // start_from 6 with a data plan total of -1 is expected to show the data-plan-removed
        // text.
        host.startActivity(new Intent(app, SaveResultActivity.class).putExtra("start_from", 6).putExtra("data_plan_total_value", -1L));
        assertText(openStarted(), R.id.tv_data_plan_success, R.string.data_plan_remove);
        // start_from 8 with nm_vpn_is_enabled true is expected to show the firewall-opened success
        // text.
        host.startActivity(new Intent(app, SaveResultActivity.class).putExtra("start_from", 8).putExtra("nm_vpn_is_enabled", true));
        assertText(openStarted(), R.id.tv_data_plan_success, R.string.firewall_saveresult_open_success);
    }
}
