/*
 * Parcelable event carrying one int CPU usage value across processes.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Total CPU usage in percent, sent by the remote service's CPU timer.
 */
public class EventTotalCpuInfo implements Parcelable {
    /**
     * Its 0 initialiser is always replaced by a constructor.
     */
    public int cpuUsage = 0;

    /**
     * Stores the value as given; no check against the range 0 to 100 is done here.
     */
    public EventTotalCpuInfo(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This single int is the entire parcel form, read back by the Parcel constructor.
        dest.writeInt(this.cpuUsage);
    }

    protected EventTotalCpuInfo(Parcel in) {
        this.cpuUsage = in.readInt();
    }

    public static final Creator<EventTotalCpuInfo> CREATOR = new Creator<EventTotalCpuInfo>() {
        @Override
        public EventTotalCpuInfo createFromParcel(Parcel source) {
            return new EventTotalCpuInfo(source);
        }

        @Override
        public EventTotalCpuInfo[] newArray(int size) {
            return new EventTotalCpuInfo[size];
        }
    };
}
