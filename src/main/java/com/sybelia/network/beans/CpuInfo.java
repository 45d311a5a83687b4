/*
 * Stores one process's pid, CPU percentage, description and memory size through plain getters and
 * setters; toString renders all four as text.
 */
package com.sybelia.network.beans;

public final class CpuInfo {
    private int pid;
    private int cpuPercent;
    private String describe;
    private int memSize;

    public final int getPid() {
        return pid;
    }

    @Override
    public final String toString() {
        // The printed label is CpuInfoBean rather than the class name, and the fields appear as
        // cpuPercent, describe in quotes, memSize, then pid; pid 7 with defaults prints
        // CpuInfoBean{cpuPercent=0, describe='null', memSize=0, pid=7}.
        return "CpuInfoBean{" +
                "cpuPercent=" + cpuPercent +
                ", describe='" + describe + '\'' +
                ", memSize=" + memSize +
                ", pid=" + pid +
                '}';
    }

    public final void setPid(int pid) {
        this.pid = pid;
    }

    public final int getCpuPercent() {
        return cpuPercent;
    }

    public final void setCpuPercent(int cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public final String getDescribe() {
        return describe;
    }

    public final void setDescribe(String describe) {
        this.describe = describe;
    }

    public final int getMemSize() {
        return memSize;
    }

    public final void setMemSize(int memSize) {
        this.memSize = memSize;
    }
}
