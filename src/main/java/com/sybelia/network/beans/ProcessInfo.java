package com.sybelia.network.beans;

/**
 * 所有的进程实体类
 */
public final class ProcessInfo extends AppInfo implements Comparable {
    /**
     * Sorts hidden processes first, then by bytes, descending.
     */
    public int pid;
    /** The package name, under the names the boost screens and the remote service read it by. */
    public String pName;
    public String processName;
    public String packageName;
    /** Memory of the process, as AppUtils2.getMemorySizebyPid gives it. */
    public long memorySize;
    /** Chosen for the boost: a user app not on the white list. */
    public boolean selected;
    public int uid;
    public long bytes;
    public float ratio = 0.0f;
    public boolean hidden = false;
    /**
     * Shared across all instances. getRate divides by it, so it must be set before rates are read.
     */
    public static long totalBytes;
    public static int sessionCount = 0;
    private int tcpEstablishedCount = 0;
    private int tcpListenCount = 0;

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

    // 降序
    @Override
    public final int compareTo(Object o) {
        ProcessInfo obj = (ProcessInfo) o;
        if (hidden && !obj.hidden)
            return -1;
        if (!hidden && obj.hidden)
            return 1;
        if (obj.bytes > bytes) {
            return 1;
        } else if (obj.bytes < bytes) {
            return -1;
        }
        return 0;
    }

    public final int getRate() {
        // Share of the total in hundredths of a percent. 250 of 1000 bytes gives 2500, meaning
        // 25.00%. Returns 0 when the total is 0.
        return (int) ((totalBytes == 0) ? 0 : (bytes * 10000 / totalBytes));
    }
}
