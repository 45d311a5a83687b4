/*
 * Event with a single int payload, the CPU usage percent, parcelled and read back as one int.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CPU usage in percent that passed the alert threshold; asks for the high-CPU push.
 */
public class EventNotificationCpuInfo implements Parcelable {
    /**
     * For example, 85 means 85% usage. Both constructors assign it, so the 0 default never
     * survives.
     */
    public int percent = 0;

    public EventNotificationCpuInfo(int percent) {
        this.percent = percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.percent);
    }

    protected EventNotificationCpuInfo(Parcel in) {
        this.percent = in.readInt();
    }

    public static final Creator<EventNotificationCpuInfo> CREATOR = new Creator<EventNotificationCpuInfo>() {
        @Override
        public EventNotificationCpuInfo createFromParcel(Parcel source) {
            return new EventNotificationCpuInfo(source);
        }

        @Override
        public EventNotificationCpuInfo[] newArray(int size) {
            return new EventNotificationCpuInfo[size];
        }
    };
}
