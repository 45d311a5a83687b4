package com.sybelia.network.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.CheckAllActivity;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.SpeedTestUtils;
import com.sybelia.network.view.WifiWaveView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServers;

/**
 * CheckAllActivity as the home page starts it: the full check (security, Wi-Fi acceleration, speed test),
 * the speed test alone on the servers the portal picked, its retry and error page, and a failed
 * security check. Each ends by starting SaveResultActivity with the extras its page reads.
 */
public class CheckAllTest extends AppHarness.Base {

    private static final String NEWARK = "http://speedtest.newark.linode.com/100MB-newark.bin";
    private static final String DALLAS = "http://speedtest.dallas.linode.com/10GB-dallas.bin";

    private ActivityController<CheckAllActivity> check;
    private int rxBytes;

    @Before
    public void setUp() {
        app = AppHarness.start();
        global().edit().clear().commit();
        BoostPrefs.getPreferencesEditor(app.application).clear().commit();
        scanResult("[WPA2-PSK-CCMP][ESS]");
    }

    @After
    public void tearDown() {
        if (check != null) {
            check.pause().stop().destroy();
        }
        global().edit().clear().commit();
        ShadowTrafficStats.restoreDefaults();
    }

    private SharedPreferences global() {
        return ApplicationEx.getInstance().getGlobalSettingPreference();
    }

    /** The connected network (the harness's BSSID) in the scan list. */
    private void scanResult(String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = "TestWifi";
        result.BSSID = "02:00:00:00:00:01";
        result.capabilities = capabilities;
        result.level = -55;
        WifiManager wifi = (WifiManager) app.application.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    /** Starts the check as the home page does. */
    private void startCheck(int checkTag) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityIntents.toCheckAll(home, 1, checkTag);
        Intent intent = shadowOf(home).getNextStartedActivity();
        check = Robolectric.buildActivity(CheckAllActivity.class, intent).setup();
    }

    /** Runs the check's threads in real time, the main looper and a growing rx counter following, until the result page. */
    private Intent awaitResultPage(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(check.get()).getNextStartedActivity();
            if (next != null) {
                assertEquals(SaveResultActivity.class.getName(), next.getComponent().getClassName());
                return next;
            }
            rxBytes += 64 * 1024;
            ShadowTrafficStats.setTotalRxBytes(rxBytes);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("no result page within " + timeoutMs + " ms");
        return null;
    }

    private static SpeedTestUtils.SpeedTestParams params(Intent page) {
        Object extra = page.getSerializableExtra("extra");
        assertTrue(String.valueOf(extra), extra instanceof SpeedTestUtils.SpeedTestParams);
        return (SpeedTestUtils.SpeedTestParams) extra;
    }

    @Test
    public void fullCheckRunsAllThreePartsAndCountsOneBoost() throws Exception {
        long before = System.currentTimeMillis();
        startCheck(0);
        Intent page = awaitResultPage(40000);

        assertEquals(5, page.getIntExtra("start_from", -1));
        assertTrue(page.getBooleanExtra("speed_test_success", false));
        assertTrue(page.hasExtra("dns_speed"));
        // (loopback hands the 100 MB over before the first one-second sample: the figure itself is
        // checked with the portal's larger files below)
        assertTrue(page.hasExtra("http_speed"));
        // the built-in first server; its site is the URL's host while the portal named none
        SpeedTestUtils.SpeedTestParams params = params(page);
        assertEquals(NEWARK, params.url);
        assertEquals("speedtest.newark.linode.com", params.host);
        assertFalse(params.flag);
        assertTrue(StandInServers.requestLog().contains("speedtest.newark.linode.com GET /100MB-newark.bin -> 200"));
        assertTrue(check.get().isFinishing());

        assertEquals(1, BoostPrefs.getCleanTimes(app.application));
        assertEquals(1, BoostPrefs.getTodayBoostTimes(app.application));
        long last = BoostPrefs.getLastBoostTime(app.application);
        assertTrue(last >= before && last <= System.currentTimeMillis());
    }

    @Test
    public void speedTestUsesThePortalsServerAndRetriesTheSecondOnFailure() throws Exception {
        // near Dallas: the portal answers the two nearest servers and the DNS check domains (its files
        // made large enough to last the 6 s test on loopback)
        String portal = new String(Files.readAllBytes(Paths.get(getClass().getResource("/servers/portal.json").toURI())),
                StandardCharsets.UTF_8);
        StandInServers.setData("portal.json", portal.replace("/100MB-", "/10GB-"));
        assertTrue(SpeedTestUtils.getSwitchFromServer(app.application, 32.9, -97.0));
        long end = System.currentTimeMillis() + 10000;
        while (global().getString("speedtesturl", "").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DALLAS + "," + "http://speedtest.atlanta.linode.com/10GB-atlanta.bin",
                global().getString("speedtesturl", ""));
        assertEquals("US,US", global().getString("country", ""));
        Set<String> domains = global().getStringSet("checkdomainurls", null);
        assertNotNull(domains);
        assertEquals(3, domains.size());
        assertTrue(StandInServers.requestLog().contains(
                "api.speedtest-portal.example POST /view/portal/api.php geo_speed_test_address -> 0"));

        startCheck(1);
        Intent page = awaitResultPage(30000);
        assertEquals(2, page.getIntExtra("start_from", -1));
        assertTrue(page.getBooleanExtra("speed_test_success", false));
        assertTrue(page.getLongExtra("http_speed", 0) > 0);
        SpeedTestUtils.SpeedTestParams params = params(page);
        assertEquals(DALLAS, params.url);
        assertEquals("US", params.host);
        assertTrue(StandInServers.requestLog().contains("speedtest.dallas.linode.com GET /10GB-dallas.bin -> 200"));
        // a plain speed test counts no boost
        assertEquals(0, BoostPrefs.getCleanTimes(app.application));
        check.pause().stop().destroy();

        // a later test whose first server has no such file retries the second, which refuses the
        // connection (nothing listens on 443), then opens the error page; domains that do not
        // resolve give a DNS time of 0
        Set<String> unknown = new HashSet<>(Arrays.asList("one.invalid", "two.invalid", "three.invalid"));
        global().edit().putString("speedtesturl", "http://speedtest.newark.linode.com/1MB-gone.bin,"
                + "https://speedtest.fremont.linode.com/1MB-fremont.bin").putString("country", "Newark,Fremont")
                .putStringSet("checkdomainurls", unknown).commit();
        startCheck(1);
        page = awaitResultPage(30000);
        assertEquals(2, page.getIntExtra("start_from", -1));
        assertFalse(page.getBooleanExtra("speed_test_success", true));
        assertFalse(page.hasExtra("http_speed"));
        assertEquals(0, page.getLongExtra("dns_speed", -1));
        params = params(page);
        assertEquals("https://speedtest.fremont.linode.com/1MB-fremont.bin", params.url);
        assertEquals("Fremont", params.host);
        assertTrue(StandInServers.requestLog().contains("speedtest.newark.linode.com GET /1MB-gone.bin -> 404"));
    }

    @Test
    public void securityCheckStopsAtWepAndPassesOnWpa2() throws Exception {
        scanResult("[WEP][ESS]");
        startCheck(2);
        Intent page = awaitResultPage(30000);
        assertEquals(3, page.getIntExtra("start_from", -1));
        assertFalse(page.getBooleanExtra("security_test_success", true));
        assertEquals(1, page.getIntExtra("security_step", -1));
        assertEquals(1, page.getSerializableExtra("extra"));
        check.pause().stop().destroy();
        check = null;

        scanResult("[WPA2-PSK-CCMP][ESS]");
        startCheck(2);
        page = awaitResultPage(30000);
        assertEquals(3, page.getIntExtra("start_from", -1));
        assertTrue(page.getBooleanExtra("security_test_success", false));
        assertEquals(4, page.getIntExtra("security_step", -1));
        // a security check on its own counts as a boost
        assertEquals(1, BoostPrefs.getCleanTimes(app.application));
    }

    @Test
    public void waveStoppedWhileOpeningStaysStill() {
        // as the speed test stops the acceleration's wave within its 700 ms opening
        WifiWaveView wave = new WifiWaveView(app.application, null);
        View rings = wave.getChildAt(0);
        wave.playAnimation();
        wave.stop();
        shadowOf(rings).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(rings).wasInvalidated());
    }
}
