/*
 * Plain mutable holder for one app's details. Every field starts at an empty string, 0 or false,
 * so a getter returns null only if a setter was given null.
 */
package com.sybelia.network.beans;

/**
 * App shown in the app detail dialog: package, name, version, install date, size, TCP counts and
 * whether it is on the ignore list. A size of 0 means not computed yet.
 */
public final class AppInfo2 {
    private String pName = "";
    private String name = "";
    private String vresion = "";
    private long date = 0;
    private long size = 0;
    /**
     * TCP connections of this app in the established and listening states.
     */
    private int tcpEstablishedCount = 0;
    private int tcpListenCount = 0;
    private boolean ignoreApp = false;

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

    public final String getVresion() {
        return vresion;
    }

    public final void setVresion(String vresion) {
        this.vresion = vresion;
    }

    /**
     * Install time in milliseconds.
     */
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

    public final int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public final void setTcpEstablishedCount(int tcpEstablishedCount) {
        this.tcpEstablishedCount = tcpEstablishedCount;
    }

    public final int getTcpListenCount() {
        return tcpListenCount;
    }

    public final void setTcpListenCount(int tcpListenCount) {
        this.tcpListenCount = tcpListenCount;
    }

    public final boolean isIgnoreApp() {
        return ignoreApp;
    }

    public final void setIgnoreApp(boolean ignoreApp) {
        this.ignoreApp = ignoreApp;
    }
}
