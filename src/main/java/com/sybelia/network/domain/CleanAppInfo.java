/*
 * Holds cleanup statistics for one app package: how many times it was cleaned, the highest
 * download speed recorded and the time of the last cleanup in milliseconds. The package name has
 * no setter, so it is fixed by the four-argument constructor, while the counters and times can be
 * updated later. The two boxed Long fields stay null when the no-argument constructor is used.
 */
package com.sybelia.network.domain;

public class CleanAppInfo {
    // app的包名
    private String pname;

    // 清理次数
    private long cleanTimes;

    // 清理最大网速
    private Long maxDownloadSpeed;

    // 该应用最后一次被清理时间：格式为时间毫秒数
    private Long lastBoostTime;

    public CleanAppInfo() {

    }


    public CleanAppInfo(String pname,  long cleanTimes,
            Long maxDownloadSpeed, Long lastBoostTime) {
        this.pname = pname;
        this.cleanTimes = cleanTimes;
        this.maxDownloadSpeed = maxDownloadSpeed;
        this.lastBoostTime = lastBoostTime;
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

}
