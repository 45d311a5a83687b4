/*
 * Parcelable event with no fields that only signals: its arrival is the whole message, and the
 * changed data itself is not carried.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The saved record of the connected Wi-Fi (safety, speed) changed.
 */
public class EventWifiInfoChanged implements Parcelable {
    public EventWifiInfoChanged() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing because writeToParcel writes nothing; adding a field requires both sides, in
     * the same order.
     */
    protected EventWifiInfoChanged(Parcel in) {
    }

    public static final Creator<EventWifiInfoChanged> CREATOR = new Creator<EventWifiInfoChanged>() {
        @Override
        public EventWifiInfoChanged createFromParcel(Parcel source) {
            return new EventWifiInfoChanged(source);
        }

        @Override
        public EventWifiInfoChanged[] newArray(int size) {
            return new EventWifiInfoChanged[size];
        }
    };
}
