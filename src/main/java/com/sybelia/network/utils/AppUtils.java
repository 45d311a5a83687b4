/*
 * Formatting helpers for counts, byte sizes, speeds, elapsed and relative times, plus
 * signal-strength percentages and checks on other packages. Every method is static and stateless;
 * the app's locale comes from LocaleUtils, "today" checks go to the package's DateUtils, and
 * installed and firewall checks are passed on to AppUtils2. The byte formatters share the
 * 1024-based KB, MB and GB constants, and levelPercentAndSingleImprove adds a value that the Wi-Fi
 * acceleration keeps in the "wifiAcceleration" preferences.
 */
package com.sybelia.network.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sybelia.network.weather.Md5Util;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Number, size, speed and time formatting, signal levels and installed/running app checks.
 */
public final class AppUtils {

    /**
     * Binary units (1024-based). They are shared by the byte formatters and by
     * computeSpeedimprove, which divides by MB.
     */
    private static final long KB = 1024L;
    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * Hex MD5 of the text; the request signature "v" of the portal calls.
     */
    public static String MD5Encode(String text) {
        // Passes the text straight to Md5Util and adds no logic of its own.
        return Md5Util.MD5Encode(text);
    }

    /**
     * Speed gain in percent for the memory freed by a boost: 3 x the square root of the freed
     * megabytes, at most 99. For example 100 MB gives 30 and 400 MB gives 60; nothing freed gives
     * 0.
     */
    public static int computeSpeedimprove(long freedBytes) {
        // Zero or negative input stops here, so Math.sqrt never sees a negative number.
        if (freedBytes <= 0) {
            return 0;
        }
        double megabytes = (double) freedBytes / MB;
        // A small positive amount rounds to 0, for example 10 KB: 0.0098 MB, whose root is 0.099,
        // times 3 is 0.30, rounded 0. The floor below then raises it to 1.
        int improve = (int) Math.round(Math.sqrt(megabytes) * 3);
        if (improve < 1) {
            improve = 1;
        }
        // The cap is reached at about 1089 MB, whose root is 33, times 3 is 99.
        return improve > 99 ? 99 : improve;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating. For example 3 dp at
        // density 2.625 is 7.875, plus 0.5 is 8.375, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Whole numbers in the app's locale, so right-to-left and other locales get their own digits.
     */
    public static String formatNumber(Context context, int number) {
        // Formats with the locale from LocaleUtils, not the device default.
        return String.format(LocaleUtils.getLocale(context), "%d", number);
    }

    public static String formatNumber(Context context, long number) {
        return String.format(LocaleUtils.getLocale(context), "%d", number);
    }

    /**
     * At most two decimals and no grouping, so 100.0 gives "100" and 2.5 gives "2.5".
     */
    public static String formatNumber(Context context, float number) {
        // The float is widened to double, so 2.1f becomes 2.0999999046…, and the two-digit limit
        // brings it back to "2.1".
        return formatNumber(context, (double) number);
    }

    public static String formatNumber(Context context, double number) {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtils.getLocale(context));
        // With grouping off, 12345.678 gives "12345.68" rather than "12,345.68".
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(2);
        return format.format(number);
    }

    /**
     * The number through a String.format pattern in the app's locale, e.g. "%.1f".
     */
    public static String formatNumber(Context context, String pattern, float number) {
        return String.format(LocaleUtils.getLocale(context), pattern, number);
    }

    /**
     * Speed in bytes per second as text, e.g. "512 B/s", "12.5 KB/s", "3.2 MB/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        return formatDataUseSize(bytesPerSecond) + "/s";
    }

    /**
     * Byte count with the largest fitting unit and one decimal, e.g. "0B", "850B", "1.5KB",
     * "12.0MB", "1.2GB".
     */
    public static String formatDataUseSize(long bytes) {
        // Negative input is clamped, so it prints "0B".
        if (bytes < 0) {
            bytes = 0;
        }
        // Locale.US below keeps the decimal point a dot whatever the app locale is. For example
        // 1536 is at least 1024 and below MB, and 1536 / 1024 gives "1.5KB".
        if (bytes < KB) {
            return bytes + "B";
        } else if (bytes < MB) {
            return String.format(Locale.US, "%.1fKB", (double) bytes / KB);
        } else if (bytes < GB) {
            return String.format(Locale.US, "%.1fMB", (double) bytes / MB);
        }
        return String.format(Locale.US, "%.1fGB", (double) bytes / GB);
    }

    /**
     * Short scale label for the speed dial, e.g. "0", "200K", "1.6M", "50M".
     */
    public static String formatFileSize(long bytes) {
        // Zero and negative values give a bare "0" with no unit.
        if (bytes <= 0) {
            return "0";
        }
        if (bytes < KB) {
            return bytes + "B";
        } else if (bytes < MB) {
            return trimZero((double) bytes / KB) + "K";
        } else if (bytes < GB) {
            return trimZero((double) bytes / MB) + "M";
        }
        return trimZero((double) bytes / GB) + "G";
    }

    /**
     * Values of 10 or more, and whole values, are rounded to an integer. Anything else gets one
     * decimal: 1.6 gives "1.6", 12.4 gives "12" and 2.0 gives "2". Two hundred KB therefore prints
     * as "200K".
     */
    private static String trimZero(double value) {
        if (value >= 10 || value == Math.floor(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * The signal level (dBm) as a number in the app's locale, for the level line of the Wi-Fi
     * details.
     */
    public static String formatLelel(Context context, int level) {
        // The level goes through the int formatNumber unchanged, so it takes the app locale's
        // digits.
        return formatNumber(context, level);
    }

    /**
     * CPU time in clock ticks (1/100 s, as read from /proc/[pid]/stat) as elapsed time, e.g.
     * "01:05" or "1:02:03".
     */
    public static String formatTime(Context context, long ticks) {
        // Integer division drops partial seconds. For example 6512 ticks is 65 s, which gives
        // "01:05".
        return android.text.format.DateUtils.formatElapsedTime(ticks / 100);
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago" or "Yesterday", in the device language.
     */
    public static String getDuringTime(Context context, long time) {
        long now = System.currentTimeMillis();
        // A future time is clamped to now, so it never reads as a time still to come.
        if (time > now) {
            time = now;
        }
        // MINUTE_IN_MILLIS makes minutes the smallest unit shown.
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Day of the year of the time (1 to 366).
     */
    public static int getDayByTime(long time) {
        // Calendar.getInstance uses the device's default time zone, so the day changes at local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Today's day of the year (1 to 366).
     */
    public static int getTodayDayInYear() {
        return getDayByTime(System.currentTimeMillis());
    }

    /**
     * Today's day of the year; the same value as getTodayDayInYear.
     */
    public static int getTodayDayInYear1() {
        return getTodayDayInYear();
    }

    public static boolean isToday(long time) {
        // This is the package's DateUtils, not android.text.format.DateUtils, which the class
        // always names in full.
        return DateUtils.isSameToady(time);
    }

    /**
     * A null time is not today.
     */
    public static boolean thisTimeIsToday(Long time) {
        // The null check has to come first, because passing a null Long would throw when it is
        // unboxed.
        return time != null && DateUtils.isSameToady(time);
    }

    /**
     * True when the time falls in the current month of the current year.
     */
    public static boolean isSameMonth(long time) {
        // Both year and month are compared. Checking the month alone would also match the same
        // month in other years.
        Calendar now = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == other.get(Calendar.MONTH);
    }

    /**
     * Signal strength in dBm as 0 to 100 percent: -100 dBm and below is 0, -55 dBm and above is
     * 100, linear in between.
     */
    public static int levelPercent(int rssi) {
        // The limits match the linear formula at both ends: -100 gives 0 and -55 gives 45 * 100 /
        // 45 = 100.
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -55) {
            return 100;
        }
        // Integer division truncates. For example -70 gives 30 * 100 / 45 = 66.
        return (rssi + 100) * 100 / 45;
    }

    /**
     * levelPercent plus the improvement saved by the Wi-Fi acceleration for this BSSID
     * (prefs "wifiAcceleration": KEY_BSSID and improve), at most 100.
     */
    public static int levelPercentAndSingleImprove(Context context, int rssi, String bssid) {
        // With a null context or BSSID, the plain percentage is returned.
        int percent = levelPercent(rssi);
        if (context != null && bssid != null) {
            SharedPreferences store = context.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
            // The bonus applies only when the stored BSSID equals this one, so it never carries
            // over to a different access point.
            if (bssid.equals(store.getString("KEY_BSSID", ""))) {
                percent += store.getInt("improve", 0);
            }
        }
        // For example 66 plus a stored improve of 40 is 106, which is capped to 100.
        return percent > 100 ? 100 : percent;
    }

    /**
     * The app's label, or the package name when it is not installed.
     */
    public static String getNameByPackage(Context context, String packageName) {
        // Any failure, such as a package that is not found, falls through to return the package
        // name.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = info.loadLabel(pm);
            if (label != null) {
                return label.toString();
            }
        } catch (Exception e) {
        }
        return packageName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // AppUtils2.checkPackage takes its arguments in the opposite order.
        return AppUtils2.checkPackage(packageName, context);
    }

    /**
     * True while a process or a service of the package runs.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        // Null arguments or a missing ActivityManager give false and skip the query.
        if (context == null || packageName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Extra processes of a package are named "package:suffix", for example
                    // "com.example:remote". That is why a prefix ending in ":" matches, while a
                    // longer package name that merely starts with the same text does not.
                    if (packageName.equals(process.processName)
                            || (process.processName != null && process.processName.startsWith(packageName + ":"))) {
                        return true;
                    }
                    // pkgList also finds packages that run inside a process shared under another
                    // name.
                    if (process.pkgList != null) {
                        for (String pkg : process.pkgList) {
                            if (packageName.equals(pkg)) {
                                return true;
                            }
                        }
                    }
                }
            }
            // Services are checked only when no process matched. Integer.MAX_VALUE asks for every
            // running service.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service.service != null && packageName.equals(service.service.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when nothing matched or a query threw; either case counts as not running.
        return false;
    }

    public static boolean isNetworkProtectEnabled(Context context) {
        // Reads the firewall flag through AppUtils2, from the same shared store as the other
        // flags.
        return AppUtils2.isNetworkProtectEnabled(context);
    }
}
