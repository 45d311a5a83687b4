/*
 * Mutable holder filled field by field through setters. No field has an initializer, so the
 * strings are null and the numbers 0 until they are set.
 */
package com.sybelia.network.beans;

/**
 * One row of the per-app speed screen: current down and up speed (already formatted), the raw
 * bytes per second used for sorting, and the app's TCP connection counts.
 */
public final class AppSpeedInfo {
    private String pName;
    private String name;
    private boolean ignoreApp;
    /**
     * Display strings that are never parsed back. Ordering has to use the bytes-per-second fields.
     */
    private String downSpeed;
    private String upSpeed;
    /**
     * Raw rate for sorting rows; 0 when unset.
     */
    private long downBytesPerSecond;
    private long upBytesPerSecond;
    /**
     * TCP connections of this app in the established and listening states.
     */
    private int tcpEstablishedCount;
    private int tcpListenCount;

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True for apps on the boost white list.
     */
    public boolean isIgnoreApp() {
        return ignoreApp;
    }

    public void setIgnoreApp(boolean ignoreApp) {
        this.ignoreApp = ignoreApp;
    }

    public String getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(String downSpeed) {
        this.downSpeed = downSpeed;
    }

    public String getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(String upSpeed) {
        this.upSpeed = upSpeed;
    }

    public long getDownBytesPerSecond() {
        return downBytesPerSecond;
    }

    public void setDownBytesPerSecond(long downBytesPerSecond) {
        this.downBytesPerSecond = downBytesPerSecond;
    }

    public long getUpBytesPerSecond() {
        return upBytesPerSecond;
    }

    public void setUpBytesPerSecond(long upBytesPerSecond) {
        this.upBytesPerSecond = upBytesPerSecond;
    }

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int tcpEstablishedCount) {
        this.tcpEstablishedCount = tcpEstablishedCount;
    }

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int tcpListenCount) {
        this.tcpListenCount = tcpListenCount;
    }
}
