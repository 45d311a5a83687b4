package com.sybelia.network.beans;

/**
 * 记录停止记录页面的实体类
 */
public final class AppRecord implements Comparable {
    private String name;
    private String pName;
    private int uid;
    /** 版本号 */
    private String version;
    private long date;
    private long cleanTimes;
    /** 最高下载速度 */
    private long maxDownloadSpeed;
    /** 使用数据*/
    private long useData;
    private int toStop;
    private boolean alredyRead;

    public final int getToStop() {
        return toStop;
    }

    public final void setToStop(int toStop) {
        this.toStop = toStop;
    }

    public final boolean isAlredyRead() {
        return alredyRead;
    }

    public final void setAlredyRead(boolean alredyRead) {
        this.alredyRead = alredyRead;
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

    public final long getCleanTimes() {
        return cleanTimes;
    }

    public final void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final void setVresion(String version) {
        this.version = version;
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

    /**
     * Implement this to return a negative integer, zero, or a positive integer as this object is less than, equal to, or
     * greater than the specified object.
     *
     * @param o the object to compare this instance with.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
     * specified object.
     */
    @Override
    public final int compareTo(Object o) {
        final AppRecord appRecord = (AppRecord) o;
        if (isAlredyRead() && !appRecord.isAlredyRead()) {
            return 1;
        } else if (!isAlredyRead() && appRecord.isAlredyRead()) {
            return -1;
        }
        // Subtraction of ints. Values far apart in sign can overflow and invert the order.
        return (appRecord.getToStop() - toStop);
    }
}
