/*
 * Holds one app's traffic figures: name, package, uid, version, package size, date, last refresh
 * time, system flag, ignore flag, data used, top download speed and a clean count. The getters and
 * setters only store and return these values. The one piece of logic is compareTo, which orders
 * records by cleanTimes, highest first, so a sorted list puts the app with the most clean counts
 * at the top.
 */
package com.sybelia.network.beans;

/**
 * Desc: 流量监控字段
 *
 */
public final class AppTraffic implements Comparable {
    public final void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public final long getUseData() {
        return useData;
    }

    public final void setUseData(long useData) {
        this.useData = useData;
    }

    public final long getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }

    public final void setMaxDownloadSpeed(long maxDownloadSpeed) {
        this.maxDownloadSpeed = maxDownloadSpeed;
    }


    /** 忽略启用 */

    private boolean ignore;
    private String name;
    private String pName;
    private int uid;
    /** 版本号 */
    private String version;
    /** 包大小*/
    private long size;
    private long date;
    /** 最后刷新此应用的历史时间 */
    private long lastRefreshTime;
    /**是否为系统程序*/
    private boolean systemApp = false;
    /** 使用数据*/
    private long useData;
    /** 最大下载速度*/
    private long maxDownloadSpeed;
    /**
     * This is the sort key read by compareTo, and only setCleanTimes changes it.
     */
    private long cleanTimes;

    public final boolean isIgnore() {
        return ignore;
    }

    public final long getCleanTimes() {
        return cleanTimes;
    }

    public final void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public final void setSystemApp(boolean flag) {
        this.systemApp = flag;
    }

    public final long getDate() {
        return date;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final String getVresion() {
        return version;
    }

    public final void setVresion(String version) {
        this.version = version;
    }

    public final void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public final void setUid(int uid) {
        this.uid = uid;
    }

    public final String getpName() {
        return pName;
    }

    public final void setpName(String pName) {
        this.pName = pName;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final int compareTo(Object o) {
        // The argument must be an AppTraffic; passing any other type makes this cast throw
        // ClassCastException.
        final AppTraffic appTraffic = (AppTraffic) o;
        // Subtracting this count from the other's gives descending order: a record with 2 compared
        // to one with 5 yields 3, which places it after the 5.
        return (int) (appTraffic.getCleanTimes() - cleanTimes);
    }
}
