package com.sybelia.network.eventbus.message;

/**
 * 流量统计
 */
public final class TrafficCounters {
    public long rxBytes = 0;
    public long txBytes = 0;
    public long totalBytes = 0;
    /** Today's mobile bytes of the whole device (TrafficManager). */
    public long todayBytes = 0;
}
