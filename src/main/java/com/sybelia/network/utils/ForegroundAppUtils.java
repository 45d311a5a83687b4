/*
 * Guesses the foreground package from the usage stats of the last 200 seconds, taking the entry
 * with the latest last-used time. Returns null when there are no stats, or when that entry's
 * private last-event field reads 2.
 */
package com.sybelia.network.utils;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ForegroundAppUtils
{
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getTopPackageName(Context cxt)
    {
        UsageStatsManager usm = (UsageStatsManager) cxt.getSystemService(Context.USAGE_STATS_SERVICE);

        // 近乎实时带入时间以毫秒为单位 200 * 1000
        long currentTimeMillis = System.currentTimeMillis();
        // 查询指定时间工程里面应用启动的状态；
        List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, currentTimeMillis - 200000, currentTimeMillis);

        if (queryUsageStats != null)
        {
            // 将应用按照最后使用时间排序装集合；
            SortedMap<Long, UsageStats> map = new TreeMap<Long, UsageStats>();
            // Entries are keyed by last-used time, so entries sharing a timestamp overwrite each
            // other and the later one in the list wins.
            for (UsageStats usageStats : queryUsageStats)
            {
                map.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!map.isEmpty())
            {
                String topActivity = map.get(map.lastKey()).getPackageName();

                try
                {
                    // 上一个事件为 2 时不视为前台应用
                    UsageStats usageStats = map.get(map.lastKey());
                    // Reads a private field by reflection. If the field is missing or cannot be
                    // read, the catch falls through and the top package is returned anyway.
                    Field field = usageStats.getClass().getDeclaredField("mLastEvent");
                    int lastEvent = ((Integer) field.get(usageStats)).intValue();
                    return (2 == lastEvent) ? null : topActivity;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return topActivity;
            }
            return null;
        }
        return null;
    }
}
