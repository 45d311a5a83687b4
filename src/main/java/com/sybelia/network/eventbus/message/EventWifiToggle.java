/*
 * Parcelable event carrying one boolean across processes.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi is being switched on (enabled true) or off.
 */
public class EventWifiToggle implements Parcelable {
    /**
     * Public and mutable, so a subscriber can read or change it directly.
     */
    public boolean enabled;

    public EventWifiToggle(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole parcel is a single byte: 1 for on, 0 for off.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    protected EventWifiToggle(Parcel in) {
        // Any nonzero byte reads as true; this must stay the only read, to match the single write.
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<EventWifiToggle> CREATOR = new Creator<EventWifiToggle>() {
        @Override
        public EventWifiToggle createFromParcel(Parcel source) {
            return new EventWifiToggle(source);
        }

        @Override
        public EventWifiToggle[] newArray(int size) {
            return new EventWifiToggle[size];
        }
    };
}
