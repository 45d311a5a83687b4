/*
 * Checks the weather path from end to end. A place is set on LocationClient and fireRefreshAlarm
 * starts a refresh tick. The test then polls until WeatherManager has cached data for that city,
 * and only then opens the news page and the lock page, which must both render from that cache. The
 * same located place also replaces the speed test's download servers in the global settings.
 * Request counters are read before each tick and compared after it, so only the increase counts.
 */
package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.baidu.location.LocationClient;
import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.NewsActivity;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.weather.WeatherManager;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Location (Baidu stand-in) -> WeatherManager -> weather host -> cache -> the news page's weather card. */
public class WeatherTest extends LockTestBase {

    /**
     * Both the location and the WeatherManager instance are static. Without this reset, one test's
     * city, cache owner or requesting flag would carry into the next test.
     */
    @After
    public void tearDown() {
        LocationClient.clearLocation();
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
    }

    /**
     * The weather card is the list's header, so it sits at adapter position 0. Passing no
     * convertView builds a fresh view from the data held at call time.
     */
    private View weatherCard(ActivityController<NewsActivity> page) {
        ListView list = page.get().findViewById(R.id.lv_news);
        return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
    }

    @Test
    public void locatedCitysWeatherIsCachedAndShownAsTodayAndForecast() throws Exception {
        app = AppHarness.start();
        LocationClient.setLocation(37.386, -122.084, "United States", "California", "Mountain View");
        fireRefreshAlarm(app);
        // The refresh finishes off the test thread, so a single idle is not enough and the test
        // polls on the city's cache entry instead.
        waitUntil("the weather cache",
                () -> WeatherManager.getCacheData(app.application, "Mountain View") != null);
        assertEquals("California", WeatherManager.getLastLocation(app.application).province);
        JSONObject cached = new JSONObject(WeatherManager.getCacheData(app.application, "Mountain View"));

        ActivityController<NewsActivity> page = Robolectric.buildActivity(NewsActivity.class).setup();
        View card = weatherCard(page);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Mountain View", text(card, R.id.local_city));
        // en-US reads Fahrenheit: the current hour, then today and three more days (22/10, 23/10, 21/9, 20/7 C)
        assertEquals("F", text(card, R.id.CorF));
        // The expected current temperature is read from the first forecast24Hours entry of the
        // cached JSON rather than written in, so it follows whatever hour the host returned.
        assertEquals(String.valueOf(cached.getJSONArray("forecast24Hours").getJSONObject(0).getInt("avgTempF")),
                text(card, R.id.today_degree));
        View today = card.findViewById(R.id.weather_day_1);
        // Day 1 is today, so its label is today's short weekday name in the US locale.
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(new Date()), text(today, R.id.next_one_weekname));
        // From 22/10 C: 22 × 9/5 + 32 = 71.6, shown as 72, and 10 C gives exactly 50. Day four's
        // 20/7 C give 68 and 44.6, shown as 45.
        assertEquals("72°", text(today, R.id.next_one_degree_high));
        assertEquals("50°", text(today, R.id.next_one_degree_low));
        View fourth = card.findViewById(R.id.weather_day_4);
        assertEquals("68°", text(fourth, R.id.next_one_degree_high));
        assertEquals("45°", text(fourth, R.id.next_one_degree_low));

        // The news page is destroyed here, but the card view is kept so its degree text can be
        // compared with the lock page below.
        page.pause().stop().destroy();

        // the lock page shows the current hour too
        ActivityController<ScreenLockProtectActivity> lock = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup();
        // The lock page fills its weather view only after queued work runs.
        AppHarness.idle();
        ViewGroup lockWeather = lock.get().findViewById(R.id.weather_view);
        assertEquals(View.VISIBLE, lockWeather.getVisibility());
        // The lock page shows the same number as the card's current temperature, with "°F"
        // appended, in the second child of weather_view.
        assertEquals(text(card, R.id.today_degree) + "°F", ((TextView) lockWeather.getChildAt(1)).getText().toString());
        lock.pause().stop().destroy();
    }

    @Test
    public void locatedPlaceGivesTheSpeedTestThePortalsNearestServers() throws Exception {
        app = AppHarness.start();
        ApplicationEx ex = ApplicationEx.getInstance();
        // Before any location is known, slot 0 holds the built-in server.
        assertEquals("http://speedtest.newark.linode.com/100MB-newark.bin", ex.getTestHttpUrl(0)); // built in
        LocationClient.setLocation(37.386, -122.084, "United States", "California", "Mountain View");
        fireRefreshAlarm(app);
        // The "speedtesturl" preference turning non-empty is taken as the sign that the located
        // server list has been stored.
        waitUntil("the speed test servers", () -> !ex.getGlobalSettingPreference().getString("speedtesturl", "").isEmpty());
        assertEquals("http://speedtest.fremont.linode.com/100MB-fremont.bin", ex.getTestHttpUrl(0));
        assertEquals("http://speedtest.dallas.linode.com/100MB-dallas.bin", ex.getTestHttpUrl(1));
        assertEquals("US", ex.getCountry(0));
        // A US place yields three server domains; slots 0 and 1 are checked above.
        assertEquals(3, ex.getListDomain().size());
    }

    @Test
    public void noLocationOrUnknownPlaceLeavesNoWeatherAndNextTickTriesAgain() throws Exception {
        app = AppHarness.start();
        // Each counter matches on a prefix: every weather request, refused ones (1004) and
        // answered ones (0). Later checks compare against these starting values.
        int asked = requests("observation_data -> ");
        int refused = requests("observation_data -> 1004");
        int answered = requests("observation_data -> 0");
        fireRefreshAlarm(app);
        // With no location set, the tick records no place and sends no weather request.
        assertNull(WeatherManager.getLastLocation(app.application));
        assertEquals(asked, requests("observation_data -> "));
        ActivityController<NewsActivity> page = Robolectric.buildActivity(NewsActivity.class).setup();
        // Without cached weather the card is hidden entirely (GONE).
        assertEquals(View.GONE, weatherCard(page).getVisibility());
        page.pause().stop().destroy();

        // a place the weather host does not know: located, asked, nothing cached
        LocationClient.setLocation(0, 0, "Nowhere", "Nowhere", "Atlantis");
        fireRefreshAlarm(app);
        // Advancing the main looper by three seconds lets delayed work from the tick run before
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // (the manager has taken the answer once it no longer counts itself as requesting)
        waitUntil("the refused weather request", () -> requests("observation_data -> 1004") == refused + 1
                && !(Boolean) ReflectionHelpers.getField(WeatherManager.initInstance(app.application), "requesting"));
        // The place is recorded even though the host refused it, and nothing is cached under its
        // name.
        assertEquals("Atlantis", WeatherManager.getLastLocation(app.application).city);
        assertNull(WeatherManager.getCacheData(app.application, "Atlantis"));

        // the failures left the manager free for the next tick
        LocationClient.setLocation(51.5, -0.12, "United Kingdom", "England", "London");
        fireRefreshAlarm(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("the London weather", () -> WeatherManager.getCacheData(app.application, "London") != null);
        // Exactly one more answered request means London was asked once, so the earlier refusal
        // did not leave the manager stuck as requesting.
        assertEquals(answered + 1, requests("observation_data -> 0"));
    }
}
