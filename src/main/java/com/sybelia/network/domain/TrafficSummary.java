/*
 * Serializable bundle of summary figures: top app name, usage percent, a subplus amount, today's
 * flow, push type and connection and session counts. Fields start at defaults, with the top app
 * name a single space and the numbers zero, so an unfilled summary can still be read. Some
 * accessors add a type letter the fields lack, such as getfUsedPercent for usedPercent and
 * getlTodayFlow for todayFlow, so a search by field name misses them.
 */
package com.sybelia.network.domain;

import java.io.Serializable;

public final class TrafficSummary implements Serializable {

    private String trafficTopAppName = " ";
    private int sessionCount = 0;
    private int backTrafficTop = 0;
    private int pushType;
    private int usedPercent = 0;
    private long subplus = 0l;
    private long todayFlow = 0;
    private int connectCount = 0;
    private String pName = "";

    public final int getConnectCount() {
        return connectCount;
    }

    public final void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    public final void setpName(String pName) {
        this.pName = pName;
    }

    public final String getTrafficTopAppName() {
        return trafficTopAppName;
    }

    public final void setTrafficTopAppName(String trafficTopAppName) {
        this.trafficTopAppName = trafficTopAppName;
    }

    public final int getBackTrafficTop() {
        return backTrafficTop;
    }

    public final void setBackTrafficTop(int backTrafficTop) {
        this.backTrafficTop = backTrafficTop;
    }

    public final int getPushType() {
        return pushType;
    }

    public final void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public final int getfUsedPercent() {
        return usedPercent;
    }

    public final void setfUsedPercent(int usedPercent) {
        this.usedPercent = usedPercent;
    }

    public final long getlSubplus() {
        return subplus;
    }

    public final void setlSubplus(long subplus) {
        this.subplus = subplus;
    }

    public final long getlTodayFlow() {
        return todayFlow;
    }

    public final void setlTodayFlow(long todayFlow) {
        this.todayFlow = todayFlow;
    }

}
