/*
 * Record of one saved Wi-Fi network: identifiers, password, connect count, speed history and its
 * time, safety test result and time, frequency, last connect times, a common-network flag,
 * location, upload flag, last encryption mode and last connect state. The fields are boxed types,
 * so any of them can be null. The full constructor is the only way to fill most of them.
 * lastDayConnectTime is the only field with a setter, so a record is otherwise read-only after
 * construction.
 */
package com.sybelia.network.domain;

public class WifiRecord {

    private String rssid;
    private String ssid;
    private String passWord;
    private Integer connectTimes;
    private Long historySpeed;
    private Long historySpeedTime;
    private Integer safeTestResult;
    private Long safeTestTime;
    private String frequency;
    private Long lastConnectTime;
    private Long lastDayConnectTime;
    private Boolean isCommonWifi;
    private Double latitude;
    private Double longitude;
    private Integer uploadflag;
    /**
     * Starts at 0 so the getter does not return null after the no-arg constructor or when the full
     * constructor is passed null; lastConnectState below works the same way.
     */
    private Integer lastEncryptionMode = 0;
    private Integer lastConnectState = 0;

    /**
     * Leaves every field null except lastEncryptionMode and lastConnectState, which stay 0.
     */
    public WifiRecord() {

    }

    /**
     * Arguments are copied in field order with no checks. The one exception is the last two: a
     * null keeps the default 0, so new WifiRecord(..., null, 5) gives getLastEncryptionMode() == 0
     * and getLastConnectState() == 5.
     */
    public WifiRecord(String rssid, String ssid, String passWord, Integer connectTimes, Long historySpeed,
                      Long historySpeedTime, Integer safeTestResult,
                      Long safeTestTime, String frequency, Long lastConnectTime, Long lastDayConnectTime,
                      Boolean isCommonWifi, Double latitude, Double longitude, Integer uploadflag, Integer lastEncryptionMode ,
                      Integer lastConnectState) {
        super();
        this.rssid = rssid;
        this.ssid = ssid;
        this.passWord = passWord;
        this.connectTimes = connectTimes;
        this.historySpeed = historySpeed;
        this.historySpeedTime = historySpeedTime;
        this.safeTestResult = safeTestResult;
        this.safeTestTime = safeTestTime;
        this.frequency = frequency;
        this.lastConnectTime = lastConnectTime;
        this.lastDayConnectTime = lastDayConnectTime;
        this.isCommonWifi = isCommonWifi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.uploadflag = uploadflag;
        if (lastEncryptionMode != null) {
            this.lastEncryptionMode = lastEncryptionMode;
        }

        if (lastConnectState != null) {
            this.lastConnectState = lastConnectState;
        }

    }

    /**
     * Returns the rssid field; the getter's name is spelled differently from the field.
     */
    public String getRSSID() {
        return rssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassWord() {
        return passWord;
    }

    public Integer getConnectTimes() {
        return connectTimes;
    }

    public Long getHistorySpeed() {
        return historySpeed;
    }

    public Long getHistorySpeedTime() {
        return historySpeedTime;
    }

    public Integer getSafeTestResult() {
        return safeTestResult;
    }

    public Long getSafeTestTime() {
        return safeTestTime;
    }

    public String getFrequency() {
        return frequency;
    }

    public Long getLastConnectTime() {
        return lastConnectTime;
    }

    public Long getLastDayConnectTime() {
        return lastDayConnectTime;
    }

    /**
     * The only setter, so this timestamp can be updated on an existing record while every other
     * field stays fixed.
     */
    public void setLastDayConnectTime(Long lastDayConnectTime) {
        this.lastDayConnectTime = lastDayConnectTime;
    }

    public Boolean getIsCommonWifi() {
        return isCommonWifi;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getUploadflag() {
        return uploadflag;
    }

    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;
    }

    public Integer getLastConnectState() {
        return lastConnectState;
    }
}
