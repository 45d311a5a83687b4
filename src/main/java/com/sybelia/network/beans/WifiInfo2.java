/*
 * Describes one Wi-Fi row for a list: SSID, BSSID, signal level, frequency, encryption mode and
 * saved password. It also keeps history such as connect count, speed, safety-test result and
 * location, plus title and label flags. It is Serializable with no transient fields, so every
 * field, passWord included, is written when an instance is serialized. Its natural order puts
 * title rows first, then higher signal levels. toString gives only the SSID.
 */
package com.sybelia.network.beans;

import java.io.Serializable;

public final class WifiInfo2 implements Serializable, Comparable<WifiInfo2> {
    private boolean title;
    private boolean label;
    private String labelText;
    private int status = 1;
    private int type;
    private boolean savePassword = false;
    private String passWord;
    private String ssid;
    /**
     * An object whose level is never set still takes part in the level comparison as -50.
     */
    private int level = -50;
    private String frequency;
    private int encryptionMode = 0;
    private String bssid;
    private int connectTimes = 0;
    /**
     * These boxed fields start at 0 or 0.0, but their setters accept null. lastConnectState and
     * lastEncryptionMode below start null, so unboxing any of them without a check can throw
     * NullPointerException.
     */
    private Long historySpeed = 0L, historySpeedTime = 0L;
    private Integer safeTestResult = 0;
    private Long safeTestTime = 0L;
    private Long lastConnectTime = 0L;
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private Integer lastConnectState;
    private Integer lastEncryptionMode;

    public Integer getLastConnectState() {
        return lastConnectState;
    }

    public void setLastConnectState(Integer lastConnectState) {
        this.lastConnectState = lastConnectState;
    }

    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;
    }

    public void setLastEncryptionMode(Integer lastEncryptionMode) {
        this.lastEncryptionMode = lastEncryptionMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean isTitle) {
        this.title = isTitle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLabel() {
        return label;
    }

    public void setIsLabel(boolean label) {
        this.label = label;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(int encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public int getConnectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(int connectTimes) {
        this.connectTimes = connectTimes;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public Long getHistorySpeed() {
        return historySpeed;
    }

    public void setHistorySpeed(Long historySpeed) {
        this.historySpeed = historySpeed;
    }

    public void setHistorySpeedTime(Long historySpeedTime) {
        this.historySpeedTime = historySpeedTime;
    }

    public Integer getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(Integer safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

    public Long getSafeTestTime() {
        return safeTestTime;
    }

    public void setSafeTestTime(Long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    public void setLastConnectTime(Long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int compareTo(WifiInfo2 another) {
        if (title) {
            return -1;
        }
        if (another.isTitle()) {
            return 1;
        }
        if (level > another.level) {
            return -1;
        }
        if (level < another.level) {
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Returns null when no SSID has been set, which prints as "null" in string concatenation.
        return ssid;
    }

}
