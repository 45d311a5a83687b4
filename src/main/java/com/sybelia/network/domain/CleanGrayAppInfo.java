/*
 * Carries one app's entry in the gray-cleaning record: package name, cleanup count, peak download
 * speed, last cleanup time in milliseconds, a stop count and whether this cleanup record has been
 * viewed. Instances are either built whole through the six-argument constructor or built empty and
 * filled by setters. pname and toStop have no setters, so they can only be given at construction.
 */
package com.sybelia.network.domain;

/**
 * 清灰应用的信息
 */
public class CleanGrayAppInfo {
    // app的包名
    private String pname;

    // 清理次数
    private long cleanTimes;

    /**
     * Boxed like lastBoostTime, so it is null until set, whereas cleanTimes is a primitive and
     * starts at 0.
     */
    private Long maxDownloadSpeed;

    // 该应用最后一次被清理时间：格式为时间毫秒数
    private Long lastBoostTime;

    // 阻止次数
    private Integer toStop;

    // 该应用的该次被清理记录是否已查看过
    private Boolean alreadyRead;

    public CleanGrayAppInfo() {
    }

    public CleanGrayAppInfo(String pname, long cleanTimes, Long maxDownloadSpeed,
                            Long lastBoostTime, Integer toStop, Boolean alreadyRead) {
        this.pname = pname;
        this.cleanTimes = cleanTimes;
        this.maxDownloadSpeed = maxDownloadSpeed;
        this.lastBoostTime = lastBoostTime;
        this.toStop = toStop;
        this.alreadyRead = alreadyRead;
    }

    public String getPname() {
        return pname;
    }

    public long getCleanTimes() {
        return cleanTimes;
    }

    public void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public Long getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }

    public void setMaxDownloadSpeed(Long maxDownloadSpeed) {
        this.maxDownloadSpeed = maxDownloadSpeed;
    }

    public Long getLastBoostTime() {
        return lastBoostTime;
    }

    public void setLastBoostTime(Long lastBoostTime) {
        this.lastBoostTime = lastBoostTime;
    }

    public Integer getToStop() {
        return toStop;
    }

    public Boolean getAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(Boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    /**
     * Prints all six fields, with unset boxed values shown as null, so an instance can be logged
     * directly.
     */
    @Override
    public String toString() {
        return "CleanGrayAppInfo{" +
                "pname='" + pname + '\'' +
                ", cleanTimes=" + cleanTimes +
                ", maxDownloadSpeed=" + maxDownloadSpeed +
                ", lastBoostTime=" + lastBoostTime +
                ", toStop=" + toStop +
                ", alreadyRead=" + alreadyRead +
                '}';
    }
}
