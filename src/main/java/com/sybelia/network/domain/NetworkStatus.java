/*
 * Mutable holder for one snapshot of device network state: mobile traffic, speed protection,
 * upload and download speeds, Wi-Fi and hotspot states, attached and protected device counts,
 * SSID, carrier name, data switch state and data network type. The getters and setters read and
 * write the fields directly, with no checks, conversion or synchronization, so a value comes back
 * exactly as it was stored. The string fields start as empty strings, so their getters return ""
 * rather than null until a setter stores null.
 */
package com.sybelia.network.domain;

import com.sybelia.network.manager.WifiApManager;

/**
 * Final, so there are no subclasses that could override an accessor or add state to the snapshot.
 */
public final class NetworkStatus {
    private long mobileTraffic = 0; // 流量使用值
    private boolean protectedSpeed = false; // 是否开启网速保护
    private long trafficBaseline = 0; // 基线值
    private int stateFlag = 0;
    private int speedLimit = 100;
    private long uploadSpeed = 0; // 上下行速度
    private long downloadSpeed = 0;
    /**
     * -1 is what getWifiState returns until setWifiState is first called, which tells "never set"
     * apart from any state a caller stores.
     */
    private int wifiState = -1;
    /**
     * Has only a getter, so callers always read this starting value.
     */
    private int wifiApState = WifiApManager.WIFI_AP_STATE_DISABLED;
    private int devices = 0; // 接入设备数目
    private int devicesProtectCount = 0; // 防护设备数目
    /**
     * Starts as "" rather than null, so callers can use the result of getSsid without a null check
     * unless they stored null themselves.
     */
    private String ssid = "";

    /**
     * 运营商名字
     */
    private String ispName = "";
    /**
     * 数据开关状态
     */
    private int mobiStat = 0;
    /**
     * 数据的网络类型
     */
    private int networkType = 0;

    public long getMobileTraffic() {
        return mobileTraffic;
    }

    public void setMobileTraffic(long mobileTraffic) {
        this.mobileTraffic = mobileTraffic;
    }

    public int getWifiState() {
        return this.wifiState;
    }

    public void setWifiState(int state) {
        this.wifiState = state;
    }

    public int getWifiApState() {
        return wifiApState;
    }

    public int getDevices() {
        return devices;
    }

    public void setDevices(int devices) {
        this.devices = devices;
    }

    public int getDevicesProtectCount() {
        return devicesProtectCount;
    }

    public void setDevicesProtectCount(int count) {
        this.devicesProtectCount = count;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIspName() {
        return ispName;
    }

    public void setIspName(String ispName) {
        this.ispName = ispName;
    }

    public int getMobiStat() {
        return mobiStat;
    }

    public void setMobiStat(int mobiStat) {
        this.mobiStat = mobiStat;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }
    /**
     * Reads false until setProtectedSpeed(true) is called; no other member changes this flag.
     */
    public boolean isProtectedSpeed() {
        return protectedSpeed;
    }

    public void setProtectedSpeed(boolean speed) {
        this.protectedSpeed = speed;
    }
    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

}
