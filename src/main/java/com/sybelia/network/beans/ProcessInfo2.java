/*
 * Describes one running process for display. On top of TrafficInfo2 it keeps the process and app
 * names, CPU percent, memory, CPU time, a set of pids, type, install time and version. Two
 * instances are equal when their process names match. The natural order puts the highest CPU users
 * first and breaks ties by larger memory.
 */
package com.sybelia.network.beans;

import java.util.HashSet;
import java.util.Set;

public final class ProcessInfo2 extends TrafficInfo2 implements Comparable<ProcessInfo2> {
    private String processName;
    private String appName;
    private int pecentCPU;
    private long memorySize;
    private long cpuTime;
    /**
     * Being a set, it stores a repeated pid once. getPid returns this set itself rather than a
     * copy, so changes made through it change this object.
     */
    private Set<Integer> pid = new HashSet<>();
    private int type;
    private long installTime;
    private String version;
    /** Installed size of the app in bytes; 0 until ProcessInfoDialog has read it. */
    public long appSize;

    /**
     * Type 0 means not a system process, and any other value, negative ones included, counts as
     * system. A new object has type 0 and so returns false.
     */
    public boolean isSystemProcess() {
        return type != 0;
    }

    @Override
    public String toString() {
        // The text leaves out installTime, version, appSize and the inherited fields.
        return "ProcessInfoBean{" +
                "pName='" + processName + '\'' +
                ", appName='" + appName + '\'' +
                ", pecentCPU=" + pecentCPU +
                ", memorySize=" + memorySize +
                ", cpuTime=" + cpuTime +
                ", pid=" + pid +
                ", type=" + type +
                '}';
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getpName() {
        return processName;
    }

    public void setpName(String pName) {
        this.processName = pName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getPecentCPU() {
        return pecentCPU;
    }

    public void setPecentCPU(int pecentCPU) {
        this.pecentCPU = pecentCPU;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public Set<Integer> getPid() {
        return pid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProcessInfo2) {
            return ((ProcessInfo2) o).getpName().equals(getpName());
        }
        return false;
    }

    @Override
    public int compareTo(ProcessInfo2 another) {
        if (pecentCPU > another.getPecentCPU()) {
            return -1;
        }
        if (pecentCPU < another.getPecentCPU()) {
            return 1;
        }
        if (memorySize > another.getMemorySize()) {
            return -1;
        }
        if (memorySize < another.getMemorySize()) {
            return 1;
        }
        return 0;
    }
}
