/*
 * Package queries, storage and memory sizes, and a group of flags, timestamps and daily counters
 * shared across the app's processes. Every flag method builds a new SettingManager and reads or
 * writes one key, so no state is kept in this class. Package checks go to PackageManager,
 * InputMethodManager and ActivityManager, and turn any failure into false or 0. Package size is
 * worked out on a new worker thread and handed back through AppSizeCallback or a TrafficRankInfo
 * field. The daily counters pair a count key with a day key made by todayKey. A count whose stored
 * day is not today reads as 0, so counts start again on the first read or write of a new day.
 */
package com.sybelia.network.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.UserHandle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.service.WifiRemoteService;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App checks (installed, user, system, input method), sizes, and the flags and counters shared by
 * the UI and the remote process. The flags live in the multi-process SettingManager store.
 */
public final class AppUtils2 {

    /**
     * White-list entries of this type form the ignore list.
     */
    private static final int TYPE_IGNORE_LIST = 204;

    /**
     * A boost is recommended again once the last one is this old (30 minutes, the same window in
     * which the remote service refuses a repeated boost).
     */
    private static final long BOOST_RECOMMEND_INTERVAL = 30 * 60 * 1000L;

    /**
     * Called once per lookup on the worker thread, with 0 when the package is not found. It is
     * never called when setPacakgeSize returns early.
     */
    public interface AppSizeCallback {
        void onSuccess(long size);
    }

    // ---------------------------------------------------------------- protection

    /**
     * Device (intruder) protection switch of the devices screen; off until the user turns it on.
     */
    public static boolean isDeviceProtectEnabled(Context context) {
        // Off by default, so a fresh install reports false until setDeviceProtectStatus writes
        // true.
        return new SettingManager(context).getBoolean("device_protect_enabled", false);
    }

    public static void setDeviceProtectStatus(Context context, boolean enabled) {
        // Writes the key that isDeviceProtectEnabled reads.
        new SettingManager(context).setBoolean("device_protect_enabled", enabled);
    }

    /**
     * Network protection is the firewall (the one NetControlManager switches with
     * "nm_vpnfw_enabled").
     */
    public static boolean isNetworkProtectEnabled(Context context) {
        // Only reads the key here; AppUtils.isNetworkProtectEnabled comes through this method.
        return new SettingManager(context).getBoolean("nm_vpnfw_enabled", false);
    }

    // ---------------------------------------------------------------- packages

    /**
     * True when the package is installed.
     */
    public static boolean checkPackage(String packageName, Context context) {
        if (packageName == null || context == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a missing package. The catch turns
            // that, and any other exception, into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An installed app that is not part of the system image.
     */
    public static boolean isUserApp(String packageName, Context context) {
        if (packageName == null || context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // An updated system app still carries FLAG_SYSTEM, so it does not count as a user app.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As isUserApp; with excludeSelf this app itself does not count.
     */
    public static boolean isUserApp(String packageName, Context context, boolean excludeSelf) {
        // A null packageName never equals the own package name, so it goes on to isUserApp, which
        // returns false.
        if (excludeSelf && context != null && context.getPackageName().equals(packageName)) {
            return false;
        }
        return isUserApp(packageName, context);
    }

    /**
     * True when the package is signed with the platform key (the signature of package
     * "android"). The package info must carry its signatures (PackageManager.GET_SIGNATURES).
     */
    public static boolean isThisASystemPackage(PackageManager pm, PackageInfo packageInfo) {
        // Without signatures, for example when GET_SIGNATURES was not requested, the result is
        // false.
        if (pm == null || packageInfo == null || packageInfo.signatures == null
                || packageInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo system = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // Only the first signature of each package is compared.
            return system.signatures != null && system.signatures.length > 0
                    && system.signatures[0].equals(packageInfo.signatures[0]);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the package (or process name) belongs to an installed input method.
     */
    public static boolean isInputMethodApp(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return false;
            }
            List<InputMethodInfo> methods = imm.getInputMethodList();
            if (methods != null) {
                for (InputMethodInfo method : methods) {
                    String pkg = method.getPackageName();
                    // The prefix match lets a process name such as "com.ime:remote" count for its
                    // input method package.
                    if (packageName.equals(pkg) || packageName.startsWith(pkg + ":")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The ignore list: package name to description of the white-list entries of type 204. Empty
     * when the battery database is not open.
     */
    public static Map<String, String> getWhiteListAppIgnorePg() {
        // Keyed by package name, so with duplicate entries the last description read wins.
        Map<String, String> ignored = new HashMap<String, String>();
        try {
            List<WhiteListItem> items = new WhiteListDao().findAllItems();
            for (WhiteListItem item : items) {
                if (item.getType() == TYPE_IGNORE_LIST && item.getPackageinfo() != null
                        && item.getPackageinfo().getPackagsname() != null) {
                    String description = item.getDescription();
                    // A missing description is stored as "", so callers never get null values.
                    ignored.put(item.getPackageinfo().getPackagsname(), description == null ? "" : description);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ignored;
    }

    /**
     * Proportional memory (PSS) of the process in bytes; 0 if it cannot be read.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The array holds one pid, so only infos[0] is read.
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
            if (infos != null && infos.length > 0 && infos[0] != null) {
                // getTotalPss is in kB. For example 20480 kB times 1024 is 20971520 bytes.
                return infos[0].getTotalPss() * 1024L;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Looks the package's storage size up on a worker thread. A TrafficRankInfo target gets the
     * size in its packageSize; the callback, if any, receives it on that worker thread.
     */
    public static void setPacakgeSize(final String packageName, final Object target, final PackageManager pm,
                                      final AppSizeCallback callback) {
        // Null arguments return at once; no thread is started and the callback is not called.
        if (packageName == null || pm == null) {
            return;
        }
        // Each call starts its own thread, so callers read packageSize or get the callback later,
        // not when this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long size = queryPackageSize(packageName, pm);
                if (target instanceof TrafficRankInfo) {
                    ((TrafficRankInfo) target).packageSize = size;
                }
                if (callback != null) {
                    callback.onSuccess(size);
                }
            }
        }).start();
    }

    /**
     * App, data and cache bytes from StorageStatsManager where that is allowed; otherwise the
     * size of the installed APK files.
     */
    private static long queryPackageSize(String packageName, PackageManager pm) {
        ApplicationInfo info;
        try {
            // A package that is not installed gives 0 before any storage query.
            info = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return 0;
        }
        ApplicationEx app = ApplicationEx.getInstance();
        // StorageStatsManager exists only from API 26 (O). It is reached through the ApplicationEx
        // instance, and a null instance skips straight to the APK sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && app != null) {
            try {
                StorageStatsManager manager = (StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE);
                // The user handle is derived from the app's uid, and the volume comes from its
                // storageUuid.
                StorageStats stats = manager.queryStatsForPackage(info.storageUuid, packageName,
                        UserHandle.getUserHandleForUid(info.uid));
                return stats.getAppBytes() + stats.getDataBytes() + stats.getCacheBytes();
            } catch (Exception e) {
                // No usage-access permission: fall back to the APK files.
            }
        }
        // The fallback counts the base APK plus any split APKs, but no data or cache.
        long size = 0;
        if (info.sourceDir != null) {
            size += new File(info.sourceDir).length();
        }
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                size += new File(split).length();
            }
        }
        return size;
    }

    // ---------------------------------------------------------------- screen

    /**
     * Height of the status bar in pixels (25 dp when the system value is not found).
     */
    public static int getStatusBasHeight(Activity activity) {
        // getIdentifier returns 0 when the resource is not found, hence the > 0 check.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        // The fallback rounds 25 dp to pixels the same way as AppUtils.dpToPx.
        return (int) (25 * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True while the app's main (UI) process has an activity in front. In the remote process this
     * is what the UI reported through EventForeground.
     */
    public static boolean isProcessForeground(Context context) {
        // WifiRemoteService.getInstance is non-null only where the service runs; everywhere else
        // the ActivityManager check below is used.
        WifiRemoteService service = WifiRemoteService.getInstance();
        if (service != null) {
            return service.getIsForeground();
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Only the main process, whose name equals the package name, is checked, and
                    // the first match decides.
                    if (context.getPackageName().equals(process.processName)) {
                        // Only IMPORTANCE_FOREGROUND counts; a process that is visible but not in
                        // front gives false.
                        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // ---------------------------------------------------------------- boost

    /**
     * Records a finished boost: its time and today's boost count.
     */
    public static void countBoostFrequency(Context context) {
        SettingManager settings = new SettingManager(context);
        int today = todayKey();
        // A stored day other than today restarts the count. For example day 2024044 with count 3,
        // on day 2024045, stores count 1.
        int count = settings.getInt("boost_frequency_day", 0) == today ? settings.getInt("boost_frequency_count", 0) : 0;
        settings.setInt("boost_frequency_day", today);
        settings.setInt("boost_frequency_count", count + 1);
        // This timestamp is what isRecommendBoost measures against.
        settings.setLong("boost_last_time", System.currentTimeMillis());
    }

    /**
     * A boost is recommended when none was done in the last 30 minutes.
     */
    public static boolean isRecommendBoost(Context context) {
        // With no boost stored, last is 0, so the difference is huge and a boost is recommended.
        long last = new SettingManager(context).getLong("boost_last_time", 0L);
        // The comparison is strict, so exactly 30 minutes after a boost it is not yet recommended.
        return System.currentTimeMillis() - last > BOOST_RECOMMEND_INTERVAL;
    }

    // ---------------------------------------------------------------- lock screen and charging

    public static boolean isQuickChargeOn(Context context) {
        // Defaults to true, so quick charge counts as on until it is turned off.
        return new SettingManager(context).getBoolean("is_quick_charge_on", true);
    }

    /**
     * Whether the quick charging page is showing; set when it starts, cleared when it closes.
     */
    public static void setQuickChargeShown(Context context, boolean shown) {
        new SettingManager(context).setBoolean("is_quick_charge_showing", shown);
    }

    public static boolean isQuickChargeShowing(Context context) {
        // Defaults to false until setQuickChargeShown(true) is written.
        return new SettingManager(context).getBoolean("is_quick_charge_showing", false);
    }

    public static void setScreenLockShowing(Context context, boolean showing) {
        // isScreenLockShowing reads this flag from the shared store, so other processes see it
        // too.
        new SettingManager(context).setBoolean("is_screen_lock_showing", showing);
    }

    public static boolean isScreenLockShowing(Context context) {
        return new SettingManager(context).getBoolean("is_screen_lock_showing", false);
    }

    /**
     * Time the lock page was last left (unlocked).
     */
    public static void setLastScreenLockPresentTime(Context context) {
        // Stored as epoch milliseconds; the getter's default of 0 means it was never set.
        new SettingManager(context).setLong("last_screen_lock_present_time", System.currentTimeMillis());
    }

    public static long getLastScreenLockPresentTime(Context context) {
        return new SettingManager(context).getLong("last_screen_lock_present_time", 0L);
    }

    /**
     * Time the lock page was last shown while the firewall was off.
     */
    public static void setLastScreenOffLockShowTime(Context context) {
        // The getter below has a differently worded name but reads this same key.
        new SettingManager(context).setLong("last_screen_off_lock_show_time", System.currentTimeMillis());
    }

    public static long getLastScreenOffLockPresentTime(Context context) {
        return new SettingManager(context).getLong("last_screen_off_lock_show_time", 0L);
    }

    /**
     * Time the firewall reminder dialog was last shown.
     */
    public static void setLastFirewallRemindDialogTime(Context context) {
        // Epoch milliseconds; getLastFirewallRemindDialogTime returns 0 until the first write.
        new SettingManager(context).setLong("last_firewall_remind_dialog_time", System.currentTimeMillis());
    }

    public static long getLastFirewallRemindDialogTime(Context context) {
        return new SettingManager(context).getLong("last_firewall_remind_dialog_time", 0L);
    }

    /**
     * Adds one to today's count of lock pages shown; the count starts again each day.
     */
    public static void writeTodayScreenLockShowFrequency(Context context) {
        // The day key and count key are a pair; countToday and readToday must always be given the
        // same two.
        countToday(context, "screen_lock_show_day", "screen_lock_show_count");
    }

    public static int getTodayScreenLockShowFrequency(Context context) {
        return readToday(context, "screen_lock_show_day", "screen_lock_show_count");
    }

    /**
     * Adds one to today's count of lock pages that could not be shown.
     */
    public static void writeTodayShowFailedFrequency(Context context) {
        // Uses its own pair of keys, so failures are counted apart from shown pages.
        countToday(context, "screen_lock_failed_day", "screen_lock_failed_count");
    }

    public static int getTodayShowFailedFrequency(Context context) {
        return readToday(context, "screen_lock_failed_day", "screen_lock_failed_count");
    }

    /**
     * Year and day of the year in one number, e.g. 2024045 for 14 February 2024.
     */
    private static int todayKey() {
        Calendar calendar = Calendar.getInstance();
        // The day of the year is at most 366, so multiplying the year by 1000 keeps each day's
        // number unique. For example 31 December 2024 gives 2024366.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static void countToday(Context context, String dayKey, String countKey) {
        SettingManager settings = new SettingManager(context);
        // The count is read before the day key is rewritten. A stale day reads as 0, so the first
        // call of a day stores 1.
        int count = readToday(settings, dayKey, countKey);
        settings.setInt(dayKey, todayKey());
        settings.setInt(countKey, count + 1);
    }

    private static int readToday(Context context, String dayKey, String countKey) {
        return readToday(new SettingManager(context), dayKey, countKey);
    }

    private static int readToday(SettingManager settings, String dayKey, String countKey) {
        // A count saved on any earlier day reads as 0, even though the stored value is only
        // overwritten by the next countToday.
        if (settings.getInt(dayKey, 0) != todayKey()) {
            return 0;
        }
        return settings.getInt(countKey, 0);
    }
}
