/*
 * Tests NativeAdLoader's fallback along a placement's priority list, AdPriorityManager's default
 * and cached lists, and the install referrer broadcast. Each ad test first writes the priority
 * JSON into the "ADPRIORITY" preferences with a current timestamp, so the cache is used instead of
 * a fetch. It then builds a loader over a plain activity showing the offline-device layout and
 * logs every failure callback into calls. No source ever fills here: AdMob reports code 3 and
 * Facebook 1001. Because both priority managers are singletons that keep their first context and
 * list, setUp and tearDown null their instance fields by reflection.
 */
package com.sybelia.network.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.b.a.priority.PriorityManager;
import com.sybelia.network.R;
import com.sybelia.network.utils.AdUnitConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own ad code over the "no ad" stand-ins (AdMob answers 3, Facebook 1001): the native ad
 * slot's fallback along the priority list (set up as DeviceOfflineActivity sets it up), the lists
 * of AdPriorityManager and their ADPRIORITY cache, and the install referrer's channel. The package
 * is the loader's, for the time of the last successful load (no stand-in ever fills).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The application context; the preferences and the shadow package manager are both reached
     * through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * An ordered log of failure callbacks. refresh clears it, so each assertion sees exactly one
     * refresh's sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;

    /** PriorityManager and AdPriorityManager are singletons that keep the first context and list. */
    private static void resetPrioritySingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {PriorityManager.class, AdPriorityManager.class}) {
            // getDeclaredField throws if a class has no "instance" field, which fails setup rather
            // than leaving a singleton alive.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The priority lists as the server's cached answer (fresh, so nothing is fetched). */
    private void cachePriorityData(String json) {
        // commit, not apply, so the data is stored before the manager reads it. A timestamp of now
        // keeps the entry inside the four-hour window checked below.
        app.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE).edit()
                .putString("Priority_Data", json)
                .putLong("Priority_Data_Time", System.currentTimeMillis())
                .putBoolean("first_check_channel", false)
                .commit();
    }

    /**
     * Registers a package with Robolectric's package manager. The tests use it to make a
     * Facebook-family app appear installed, which is what keeps facebook entries in the lists.
     */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        resetPrioritySingletons();
        // A real activity with the offline layout gives the loader a view tree that contains
        // nativeAdContainer.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        activity.setContentView(R.layout.activity_device_offline);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Drains callbacks posted during destruction before the singletons are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        resetPrioritySingletons();
    }

    /**
     * The placement name selects the ad ids and is also the key looked up in the priority JSON.
     * initAd runs only after every field and the callback are set.
     */
    private NativeAdLoader loader(String placement) {
        NativeAdLoader loader = new NativeAdLoader();
        loader.context = activity;
        loader.activity = activity;
        loader.showBigImage = false;
        AdUnitConfig.setAdId(loader, placement);
        loader.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
        loader.contentAdLayoutRes = R.layout.admob_listview_ad_content;
        loader.installAdLayoutRes = R.layout.admob_listview_ad_install;
        loader.container = activity.findViewById(android.R.id.content);
        loader.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onAdmobFailed(int code) {
                calls.add("admobFailed " + code);
            }

            @Override
            public void onFbFailed(int code) {
                calls.add("fbFailed " + code);
            }
        });
        loader.initAd();
        return loader;
    }

    /**
     * Idling the main looper lets the whole queued chain of fallbacks run before any assertion.
     */
    private void refresh(NativeAdLoader loader) {
        calls.clear();
        loader.refreshAd();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Facebook layouts are inflated into this container, so its child count shows whether a
     * Facebook load was attempted.
     */
    private LinearLayout fbContainer() {
        return (LinearLayout) activity.findViewById(R.id.nativeAdContainer);
    }

    @Test
    public void everySourceFailingWalksTheListOnceAndEachRefreshStartsOver() {
        installPackage("com.facebook.katana");
        cachePriorityData("{\"SPOOF_NET\":[\"admob\",\"facebook\",\"admob_ecpm_floor\",\"facebook\"]}");
        NativeAdLoader loader = loader("SPOOF_NET");

        // Trace: index 0 admob fails with 3, index 1 facebook fails with 1001, and index 2
        // admob_ecpm_floor fails as AdMob with 3. Index 3, facebook, is loaded last and inflates
        // the single child.
        refresh(loader);
        // the last Facebook slot (index 3) ends the chain without a callback
        assertEquals(Arrays.asList("admobFailed 3", "fbFailed 1001", "admobFailed 3"), calls);
        assertEquals(1, fbContainer().getChildCount());

        // A second refresh restarts at index 0 and produces the same three callbacks.
        refresh(loader);
        assertEquals(Arrays.asList("admobFailed 3", "fbFailed 1001", "admobFailed 3"), calls);
        // the Facebook view is inflated once and reused
        assertEquals(1, fbContainer().getChildCount());
    }

    @Test
    public void entryNamesAndPositionsDecideTheNextSource() {
        installPackage("com.facebook.katana");
        cachePriorityData("{\"SPOOF_NET\":[\"admob\",\"mopub\",\"ADMOB\",\"none\"],"
                + "\"HOTSPOT\":[\"facebook\",\"admob\"],\"WIFI_CONNECT\":[\"admob\",\"admob\",\"facebook\"]}");

        // an unknown name is loaded as Facebook; names match in any case; AdMob at index 2
        // advances to "none", which hides the Facebook container
        refresh(loader("SPOOF_NET"));
        // Trace: admob fails with 3, mopub is loaded as Facebook and fails with 1001, and ADMOB
        // fails with 3. Then "none" at index 3 hides the container.
        assertEquals(Arrays.asList("admobFailed 3", "fbFailed 1001", "admobFailed 3"), calls);
        assertEquals(View.GONE, fbContainer().getVisibility());

        // Facebook failing at index 0 stops the chain: AdMob is not tried, nothing is reported
        fbContainer().removeAllViews();
        refresh(loader("HOTSPOT"));
        assertEquals(new ArrayList<String>(), calls);
        // No callback fired, yet one child exists, so the Facebook view was inflated before its
        // silent failure.
        assertEquals(1, fbContainer().getChildCount());

        // AdMob failing at index 1 stops the chain too: Facebook at index 2 is never loaded
        fbContainer().removeAllViews();
        refresh(loader("WIFI_CONNECT"));
        assertEquals(Arrays.asList("admobFailed 3"), calls);
        // No child: the Facebook entry after AdMob's index-1 failure was never loaded.
        assertEquals(0, fbContainer().getChildCount());
    }

    @Test
    public void intervalSinceLastLoadHoldsBackTheRequestAndEndsTheChain() {
        installPackage("com.facebook.katana");
        cachePriorityData("{\"HOME\":[\"admob\",\"facebook\"],\"SPOOF_NET\":[\"facebook\"]}");
        NativeAdLoader home = loader("HOME"); // AdMob every hour, Facebook every minute

        // Five minutes is under AdMob's hour, so index 0 is held back and the chain ends there;
        // Facebook is not tried even though its minute has passed.
        home.lastLoadTime = System.currentTimeMillis() - 5 * 60 * 1000L;
        refresh(home);
        assertEquals(new ArrayList<String>(), calls);
        assertEquals(0, fbContainer().getChildCount());

        // 61 minutes clears both intervals, so AdMob fails and Facebook is tried after it.
        home.lastLoadTime = System.currentTimeMillis() - 61 * 60 * 1000L;
        refresh(home);
        assertEquals(Arrays.asList("admobFailed 3", "fbFailed 1001"), calls);
        assertEquals(1, fbContainer().getChildCount());

        fbContainer().removeAllViews();
        NativeAdLoader spoof = loader("SPOOF_NET");
        // Thirty seconds since the last load holds back SPOOF_NET's only entry, so nothing is
        // inflated.
        spoof.lastLoadTime = System.currentTimeMillis() - 30 * 1000L;
        refresh(spoof);
        assertEquals(0, fbContainer().getChildCount());
    }

    @Test
    public void noFallbackOnceTheHostActivityIsFinishing() {
        installPackage("com.facebook.katana");
        cachePriorityData("{\"SPOOF_NET\":[\"admob\",\"facebook\"]}");
        NativeAdLoader loader = loader("SPOOF_NET");
        calls.clear();
        loader.refreshAd();
        // The activity finishes before the queue runs, so the load's results arrive for a
        // finishing host and nothing is reported or inflated.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), calls);
        assertEquals(0, fbContainer().getChildCount());
    }

    private List<String> list(String type) {
        // Goes through initInstance, so after a reset the manager is rebuilt and reads the cache
        // again.
        return AdPriorityManager.initInstance().getPriorityList(app, type);
    }

    @Test
    public void defaultListsDropFacebookUnlessAFacebookAppIsInstalled() {
        // An empty server object names no type, so every lookup falls back to the built-in lists.
        cachePriorityData("{}");
        List<String> none = Collections.emptyList();
        assertEquals(none, list("SPLASH"));
        assertEquals(none, list("colorful_egg"));
        assertEquals(Arrays.asList("admob"), list("HOME"));

        // Any Facebook-family package counts, not only the Facebook app. Type names also match in
        // any letter case, as "splash" against "SPLASH" shows.
        installPackage("com.instagram.android");
        assertEquals(Arrays.asList("facebook"), list("splash"));
        assertEquals(Arrays.asList("facebook"), list("COLORFUL_EGG"));
        assertEquals(Arrays.asList("facebook", "admob"), list("LOCK_SCREEN"));
    }

    @Test
    public void cachedServerListsServeForFourHours() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE);
        // Three hours old, which is still inside the four-hour window.
        prefs.edit()
                .putString("Priority_Data", "{\"HOME\":[\"admob\",\"Facebook\",\"none\"],"
                        + "\"DEFAULT\":[\"admob_ecpm_floor\",\"facebook\"]}")
                .putLong("Priority_Data_Time", System.currentTimeMillis() - 3 * 3600 * 1000L)
                .putBoolean("first_check_channel", false)
                .commit();
        // without a Facebook app, the server's facebook entries go in any letter case; an
        // unnamed type takes the DEFAULT list
        assertEquals(Arrays.asList("admob", "none"), list("HOME"));
        // SPLASH is absent from the cache, so it takes DEFAULT with facebook removed.
        assertEquals(Arrays.asList("admob_ecpm_floor"), list("SPLASH"));

        // older than four hours: the cache is not read and the defaults apply
        resetPrioritySingletons();
        prefs.edit().putLong("Priority_Data_Time", System.currentTimeMillis() - 5 * 3600 * 1000L).commit();
        assertEquals(Arrays.asList("admob"), list("HOME"));
    }

    @Test
    public void installReferrerStoresChannelSubChannelAndReferrer() throws Exception {
        String referrer = "utm_source=google-play&channel=partner7&sub_ch=blog";
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Encoded the way the broadcast carries it; the stored referrer is compared decoded.
        intent.putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences main = app.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        assertEquals("partner7", main.getString("channel", null));
        assertEquals(referrer, main.getString("referrer", null));
        assertEquals("blog", main.getString("sub_ch", null));
        // the ad-priority request sends this channel from now on
        assertEquals("partner7",
                app.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE).getString("ch", null));
    }
}
