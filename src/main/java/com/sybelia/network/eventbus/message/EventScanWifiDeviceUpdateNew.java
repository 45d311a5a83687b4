/*
 * Parcelable event with three unread-record counts and the SSID they belong to;
 * getAllUnreadProtectCount adds the counts into one total.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unread device-protection records of one network: new devices (record type 1) and blacklisted
 * devices (record type 2). All zero after the records were read.
 */
public class EventScanWifiDeviceUpdateNew implements Parcelable {
    public int newDeviceCount = 0;
    public int blackDeviceCount = 0;
    /**
     * Unread records of any other type.
     */
    public int otherDeviceCount = 0;
    /**
     * Names the network the counts belong to, so a receiver can tell counts of different networks
     * apart.
     */
    public String ssid;

    /**
     * Stores the counts as given, with no checks, so negative values pass through unchanged.
     */
    public EventScanWifiDeviceUpdateNew(int newDeviceCount, int blackDeviceCount, int otherDeviceCount, String ssid) {
        this.newDeviceCount = newDeviceCount;
        this.blackDeviceCount = blackDeviceCount;
        this.otherDeviceCount = otherDeviceCount;
        this.ssid = ssid;
    }

    public int getAllUnreadProtectCount() {
        // A plain sum of the three counts; for example, 2 new, 1 blacklisted and 0 other give 3.
        return newDeviceCount + blackDeviceCount + otherDeviceCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three ints, then the SSID; the Parcel constructor reads the same four items in this
        // order.
        dest.writeInt(this.newDeviceCount);
        dest.writeInt(this.blackDeviceCount);
        dest.writeInt(this.otherDeviceCount);
        dest.writeString(this.ssid);
    }

    protected EventScanWifiDeviceUpdateNew(Parcel in) {
        this.newDeviceCount = in.readInt();
        this.blackDeviceCount = in.readInt();
        this.otherDeviceCount = in.readInt();
        this.ssid = in.readString();
    }

    public static final Creator<EventScanWifiDeviceUpdateNew> CREATOR = new Creator<EventScanWifiDeviceUpdateNew>() {
        @Override
        public EventScanWifiDeviceUpdateNew createFromParcel(Parcel source) {
            return new EventScanWifiDeviceUpdateNew(source);
        }

        @Override
        public EventScanWifiDeviceUpdateNew[] newArray(int size) {
            return new EventScanWifiDeviceUpdateNew[size];
        }
    };
}
