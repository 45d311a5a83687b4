/*
 * Groups the traffic figures for one date: total mobile usage, a ranked per-app list, and week
 * lists of Long traffic values and Integer days, with a flag for week data.
 */
package com.sybelia.network.beans;

import com.sybelia.network.domain.TrafficRankInfo;

import java.util.List;

public final class TrafficSummary {

    private String date;
    /**
     * Only this total and the flag have starting values. The date and all three lists stay null
     * until their setters run, and the setters store lists by reference.
     */
    private long totalMobile = 0;

    private List<TrafficRankInfo> rankList;
    private List<Long> weekTraffic;
    private boolean weekData = false;
    private List<Integer> weekDays;

    public TrafficSummary() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTotalMoblie() {
        return totalMobile;
    }

    public void setTotalMoblie(long totalMobile) {
        this.totalMobile = totalMobile;
    }

    public boolean isWeekdata() {
        return weekData;
    }

    public void setWeekdata(boolean weekdata) {
        this.weekData = weekdata;
    }

    /**
     * getList and setList read and write rankList, and the getWeekDataList and getWeekDate pairs
     * map to weekTraffic and weekDays.
     */
    public List<TrafficRankInfo> getList() {
        return rankList;
    }

    public void setList(List<TrafficRankInfo> list) {
        this.rankList = list;
    }

    public List<Long> getWeekDataList() {
        return weekTraffic;
    }

    public void setWeekDataList(List<Long> weekTraffic) {
        this.weekTraffic = weekTraffic;
    }

    public List<Integer> getWeekDate() {
        return weekDays;
    }

    public void setWeekDate(List<Integer> weekDate) {
        this.weekDays = weekDate;
    }
}
