/*
 * Stores one timestamp, the last data refresh time in epoch milliseconds, under the preferences
 * key update_flow. With null settings the writers do nothing and the reader returns 0.
 */
package com.sybelia.network.manager;

import android.content.SharedPreferences;

/**
 * 用于记录刷新数据的时间
 */
public final class RefreshTimer {

    /**
     * 对上次更新时间进行初始化
     */
    public static void initRefreshTime(SharedPreferences settings){
        if (settings == null){
            return ;
        }
        settings.edit().putLong("update_flow", 0).commit();
    }

    /**
     * 上次更新时间
     */
    public static Long getLastRefreshTime(SharedPreferences settings){
        if (settings == null){
            return 0L;
        }
        return settings.getLong("update_flow", 0);
    }

    /**
     * 设置刷新时间
     */
    public static void setCurrentRefreshTime(SharedPreferences settings){
        if (settings == null){
            return ;
        }
        // commit() writes synchronously, so a read right after this call sees the new time.
        settings.edit().putLong("update_flow", System.currentTimeMillis()).commit();
    }
}
