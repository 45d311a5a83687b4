/*
 * Sets up each process at start and then serves as a process-wide holder. onCreate records the
 * instance, prepares the database holder and writes the first-run install times; after that,
 * screens and services reach the shared SettingManager, the multi-process global preferences and
 * the recent boost lists through getInstance. The speed test lookups read comma lists from the
 * global preferences by index and fall back to a built-in list. getCountry falls back further to
 * the host of getTestHttpUrl's result. Fields are per process, so the UI and the remote service
 * each hold their own copies of the public values.
 */
package com.sybelia.network;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.b.a.priority.PriorityManager;
import com.sybelia.network.database.DbHelperHolder;
import com.sybelia.network.manager.RedpointManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.KnownAppLists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Application of both processes (the UI and WifiRemoteService's). Holds the global setting
 * preferences, the shared SettingManager, a few values the remote service and the traffic sampler
 * share, and does the first-run bookkeeping that the rest of the app only reads.
 */
public class ApplicationEx extends Application {

    /**
     * Set in onCreate; getInstance returns null before the Application has been created, and each
     * process has its own.
     */
    private static ApplicationEx instance;

    /**
     * Current period of WifiRemoteService's repeating alarm; it starts with the 60 s screen-on
     * period and the service rewrites it on every screen mode change.
     */
    public long repeatingInterval = 60 * 1000;

    /**
     * Wi-Fi scan mode (30 s instead of 5 min) kept here so screen-on can re-apply it.
     */
    public boolean highFrequencyScan = false;

    /**
     * Width of one traffic sampling slot. The per-app traffic rows hold 60 slots, one per minute
     * of an hour, and NetControlManager divides by this value.
     */
    public long sampleIntervalMs = 60 * 1000;

    /**
     * Built lazily by getSettingManagerInstance and then reused, so every caller in a process
     * shares one object.
     */
    private SettingManager settingManager;

    /**
     * Package lists of the recent boosts keyed by the boost time in epoch milliseconds; the
     * running app list leaves packages boosted in the last 5 minutes out.
     */
    private final LongSparseArray<List<String>> savePkgNameList = new LongSparseArray<List<String>>();

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code run by the steps below can already reach this object through
        // getInstance.
        instance = this;

        // BaseDao reads its helper from the holder, so it must exist before any DAO is built.
        DbHelperHolder.init(this);

        // First run: the install time is read by the home page, the data usage report, the plan
        // tab and the traffic ranking, and the rating dialog waits 72 h from BoostPrefs' install
        // date. Both processes run this; the first one to see no install time writes it.
        SettingManager sm = getSettingManagerInstance(this);
        // Zero means no install time was ever stored, so a stored time is never overwritten and
        // PriorityManager's first launch is set only on that first run.
        long installTime = sm.getLong("inStall_time", 0L);
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
            sm.setLong("inStall_time", installTime);
            PriorityManager.getInstance(this).setFirstLaunch(installTime);
        }
        // BoostPrefs keeps its own install date and is checked separately, so it is filled in even
        // when the setting above already existed.
        if (BoostPrefs.getInstallDate(this) == 0L) {
            BoostPrefs.setInstallDate(this);
        }

        // Seeds the red point's dismiss time on the first run (it does nothing afterwards).
        RedpointManager.getInstance(this).init();
    }

    /**
     * Plain preferences shared by the activities, the remote service and the screen lock: current
     * network type, speed test servers, notification filter and the daily counters. Opened on
     * every call so a value written by the other process is read again.
     */
    @SuppressWarnings("deprecation")
    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("global_setting_pref", Context.MODE_MULTI_PROCESS);
    }

    /**
     * One SettingManager for the whole process, built on the application context.
     */
    public synchronized SettingManager getSettingManagerInstance(Context context) {
        // The method is synchronized so two threads calling it at once cannot build two managers;
        // the context passed on later calls is ignored.
        if (settingManager == null) {
            settingManager = new SettingManager(context.getApplicationContext());
        }
        return settingManager;
    }

    /**
     * Opens the system "App info" screen of a package, where the user can force-stop or uninstall
     * it. From an activity the screen is started for a result with requestCode; from any other
     * context it is started in a new task.
     */
    public static void showInstalledAppDetails(Context context, String packageName, int requestCode) {
        // Nothing is started for a null context or an empty package name.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                // A non-activity context has no task to start into, and Android refuses
                // startActivity from it without FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // A failure to start, for example when no activity handles the settings action, is
            // only printed.
            e.printStackTrace();
        }
    }

    public LongSparseArray<List<String>> getSavePkgNameList() {
        // Returns the live array, not a copy, so a caller that changes it changes what the next
        // reader sees.
        return savePkgNameList;
    }

    /**
     * Remembers the packages just boosted, under the current time in milliseconds.
     */
    public void addSavePkgNameList(List<String> pkgNames) {
        if (pkgNames == null) {
            return;
        }
        // A copy is stored, so later changes to the caller's list do not reach it; two boosts in
        // the same millisecond share a key and the later list replaces the earlier.
        savePkgNameList.put(System.currentTimeMillis(), new ArrayList<String>(pkgNames));
    }

    /**
     * Speed test file URL number i: the servers the speed test portal chose ("speedtesturl", a
     * comma list written by SpeedTestUtils), else the built-in list.
     */
    public String getTestHttpUrl(int i) {
        // pickItem gives null for a missing list or an index past its end, and an empty string for
        // an empty item, so each of these falls through to the built-in list.
        String server = pickItem(getGlobalSettingPreference().getString("speedtesturl", ""), i);
        if (!TextUtils.isEmpty(server)) {
            return server;
        }
        List<String> defaults = KnownAppLists.speedTestUrls;
        // The built-in list wraps round: with three built-in URLs, i = 4 gives the entry at index
        // 1.
        return defaults.get(i % defaults.size());
    }

    /**
     * Site of speed test server number i: the portal's country for it ("country", a comma list in
     * the same order as "speedtesturl"), else the host of the URL used.
     */
    public String getCountry(int i) {
        String country = pickItem(getGlobalSettingPreference().getString("country", ""), i);
        if (!TextUtils.isEmpty(country)) {
            return country;
        }
        // Uri.getHost is null for a URL without a host, which turns into an empty string here.
        String host = Uri.parse(getTestHttpUrl(i)).getHost();
        return host == null ? "" : host;
    }

    /**
     * Domains for the DNS check that the speed test portal sent ("checkdomainurls"); empty when
     * none were stored, and the caller then uses its own.
     */
    public List<String> getListDomain() {
        // The set returned by SharedPreferences must not be modified, so its non-empty entries are
        // copied; the list follows the set's iteration order.
        Set<String> domains = getGlobalSettingPreference().getStringSet("checkdomainurls", null);
        List<String> list = new ArrayList<String>();
        if (domains != null) {
            for (String domain : domains) {
                if (!TextUtils.isEmpty(domain)) {
                    list.add(domain);
                }
            }
        }
        return list;
    }

    private static String pickItem(String commaList, int i) {
        if (TextUtils.isEmpty(commaList)) {
            return null;
        }
        // split drops trailing empty strings, so "a,b," gives two items while "a,,b" keeps an
        // empty middle item; with "a, b" and i = 1 the result is "b" after trim.
        String[] items = commaList.split(",");
        if (i < 0 || i >= items.length) {
            return null;
        }
        return items[i].trim();
    }
}
