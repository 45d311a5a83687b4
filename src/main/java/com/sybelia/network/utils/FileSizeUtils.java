/*
 * Turns byte counts into display text and reads data-plan and network interface facts. Every
 * general formatting path goes through valueAndUnit, which picks a binary unit and a number of
 * decimals and formats in the resources' locale. The public overloads differ only in how they
 * treat zero and whether they join value and unit through the fileSizeSuffix string. Plan sizes
 * take a separate MB/GB path. isSupport and getMobileIfacesNoCache query the system on each call
 * and keep no state.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.net.TrafficStats;

import com.sybelia.network.R;
import com.sybelia.network.manager.SettingManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Byte counts as text in the app's locale, with the size units of the string resources, and the
 * data plan figures of the settings.
 */
public final class FileSizeUtils {

    /**
     * Binary units: 1 KB is 1024 bytes, so 1536 bytes shows as 1.5 KB.
     */
    private static final long KB = 1024L;
    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * 1024L * 1024L;
    private static final long TB = 1024L * 1024L * 1024L * 1024L;

    /**
     * Interface name prefixes of mobile data links.
     */
    private static final String[] MOBILE_IFACE_PREFIXES = {"rmnet", "ccmni", "pdp", "ppp", "wwan", "usb_rmnet", "v4-rmnet", "seth_w", "svnet"};

    /**
     * True when the system counts mobile data (per-interface traffic statistics are available).
     */
    public static boolean isSupport() {
        // TrafficStats returns UNSUPPORTED (-1) when the device does not count mobile traffic.
        return TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED;
    }

    /**
     * Value and unit, e.g. "1.5 MB"; negative counts show as 0 B.
     */
    public static String formatFileSize(Context context, long bytes) {
        String[] pair = valueAndUnit(context, bytes, true);
        // fileSizeSuffix takes the value and the unit as its two arguments, so each language's
        // resource decides how they are joined.
        return context.getString(R.string.fileSizeSuffix, pair[0], pair[1]);
    }

    /**
     * With withUnit false only the value, e.g. "1.5", for a unit shown by getFileSizeUnit.
     */
    public static String formatFileSize(Context context, long bytes, boolean withUnit) {
        if (withUnit) {
            return formatFileSize(context, bytes);
        }
        // This is always the one-decimal form, which matches the unit that getFileSizeUnit picks
        // for the same count.
        return valueAndUnit(context, bytes, true)[0];
    }

    /**
     * As formatFileSize, but zeroText stands for 0 (and for negative counts).
     */
    public static String formatFileSize(Context context, long bytes, String zeroText) {
        // This check also catches negative counts, which valueAndUnit would otherwise show as 0 B.
        if (bytes <= 0) {
            return zeroText;
        }
        return formatFileSize(context, bytes);
    }

    /**
     * The unit that formatFileSize(context, bytes, false) uses, e.g. "MB".
     */
    public static String getFileSizeUnit(Context context, long bytes) {
        return valueAndUnit(context, bytes, true)[1];
    }

    /**
     * {value, unit}, or null for 0 and negative counts. With shortValue the value has one
     * decimal below 100, otherwise two.
     */
    public static String[] formatFileSizeValueSuffix(Context context, long bytes, boolean shortValue) {
        if (bytes <= 0) {
            // Callers must handle null here, whereas the other overloads show zero instead.
            return null;
        }
        return valueAndUnit(context, bytes, shortValue);
    }

    /**
     * Data plan sizes in MB below 1 GB and in GB from 1 GB, the units that the plan screen
     * offers. With valueOnly true the number (at most one decimal, western digits so that it
     * can be typed back into the plan form), with false the unit.
     */
    public static String formatFileSizeInteger(Context context, long bytes, boolean valueOnly) {
        if (bytes < 0) {
            bytes = 0;
        }
        // The unit switches exactly at 1024 MB. For example, 1023 MB stays in MB and shows as
        // 1023.
        boolean gigabytes = bytes >= GB;
        if (!valueOnly) {
            return context.getString(gigabytes ? R.string.gigabyteShort : R.string.megabyteShort);
        }
        double value = (double) bytes / (gigabytes ? GB : MB);
        // The value is rounded to one decimal first, then a zero decimal is dropped: 2 GB gives
        // 2.0 and then "2", and 1.5 GB gives "1.5". Locale.US keeps a dot as the decimal separator
        // in every app language.
        double rounded = Math.round(value * 10) / 10.0;
        if (rounded == Math.floor(rounded)) {
            return String.valueOf((long) rounded);
        }
        return String.format(Locale.US, "%.1f", rounded);
    }

    /**
     * Plan size with its unit, e.g. "2 GB" or "500 MB".
     */
    public static String formatFileSizeInteger(Context context, long bytes) {
        // Both halves use the same GB threshold, so the value and the unit always agree.
        return context.getString(R.string.fileSizeSuffix, formatFileSizeInteger(context, bytes, true),
                formatFileSizeInteger(context, bytes, false));
    }

    /**
     * {plan, used} in bytes from the data plan settings; {-1, -1} when no plan is set. used is
     * the plan usage counted up to the last traffic snapshot ("use_data_flow"); before any was
     * counted it is the month traffic of that snapshot (lastTotalFlow). lastDayFlow, the day's
     * traffic of the snapshot, is already part of both.
     */
    public static Long[] getDataPlanFlow(SettingManager prefs, long lastDayFlow, long lastTotalFlow) {
        // -1 is the default for an unset key, and any negative plan counts as no plan.
        long plan = prefs.getLong("total_data_flow", -1);
        if (plan < 0) {
            return new Long[]{-1L, -1L};
        }
        long used = prefs.getLong("use_data_flow", -1);
        if (used < 0) {
            // A negative snapshot counts as nothing used yet.
            used = lastTotalFlow < 0 ? 0 : lastTotalFlow;
        }
        return new Long[]{plan, used};
    }

    /**
     * Names of the mobile data interfaces, asked afresh each call: the system's list
     * (TrafficStats.getMobileIfaces) where it can be read, else the running interfaces whose name
     * marks a mobile link (rmnet0, ccmni1 ...).
     */
    public static Set<String> getMobileIfacesNoCache() {
        Set<String> ifaces = new HashSet<String>();
        try {
            // getMobileIfaces is not part of the public SDK, so it is looked up by reflection. Any
            // failure, including a non-array result, leaves the set empty.
            Method method = TrafficStats.class.getDeclaredMethod("getMobileIfaces");
            method.setAccessible(true);
            Object result = method.invoke(null);
            if (result instanceof String[]) {
                for (String iface : (String[]) result) {
                    // Null and empty names are dropped.
                    if (iface != null && iface.length() > 0) {
                        ifaces.add(iface);
                    }
                }
            }
        } catch (Throwable e) {
            // Hidden API not reachable: look at the interfaces below.
        }
        // The name scan runs only when the system list gave nothing, so the two sources are never
        // mixed.
        if (ifaces.isEmpty()) {
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String name = nif.getName();
                    // Interfaces that are down are skipped even when their name looks mobile. A
                    // failing enumeration leaves the set empty.
                    if (name != null && nif.isUp() && isMobileIfaceName(name)) {
                        ifaces.add(name);
                    }
                }
            } catch (Exception e) {
            }
        }
        return ifaces;
    }

    private static boolean isMobileIfaceName(String name) {
        for (String prefix : MOBILE_IFACE_PREFIXES) {
            // This is a case-sensitive prefix match; for example, rmnet_data0 matches rmnet.
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {value, unit}: bytes below 1 KB as a whole number, larger sizes with one decimal below 100
     * (two with shortValue false) and whole from 100 on.
     */
    private static String[] valueAndUnit(Context context, long bytes, boolean shortValue) {
        if (bytes < 0) {
            bytes = 0;
        }
        Locale locale = LocaleUtils.getLocale(context);
        // Below 1 KB there is no fraction. For example, 512 gives "512" with the byte unit.
        if (bytes < KB) {
            return new String[]{String.format(locale, "%d", bytes), context.getString(R.string.byteShort)};
        }
        long unitSize;
        int unitRes;
        if (bytes < MB) {
            unitSize = KB;
            unitRes = R.string.kilobyteShort;
        } else if (bytes < GB) {
            unitSize = MB;
            unitRes = R.string.megabyteShort;
        } else if (bytes < TB) {
            unitSize = GB;
            unitRes = R.string.gigabyteShort;
        } else {
            unitSize = TB;
            unitRes = R.string.terabyteShort;
        }
        // Example: 157,286,400 bytes is below GB, so the unit is MB and the value 150.0. That is
        // at least 100, so it formats as "150".
        double value = (double) bytes / unitSize;
        String text;
        // The locale decides the digits and the decimal separator, so for example German text
        // shows a comma.
        if (value >= 100) {
            text = String.format(locale, "%.0f", value);
        } else if (shortValue) {
            text = String.format(locale, "%.1f", value);
        } else {
            text = String.format(locale, "%.2f", value);
        }
        return new String[]{text, context.getString(unitRes)};
    }
}
