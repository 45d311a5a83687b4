/*
 * Parcelable event that carries a single int, refreshId, across a Parcel.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventDeviceRefresh implements Parcelable {

    /**
     * Stays 0 when the no-arg constructor is used, so receivers see 0 unless the sender passed an
     * id.
     */
    public int refreshId = 0;

    public EventDeviceRefresh() {
    }

    public EventDeviceRefresh(int refreshId) {
        this.refreshId = refreshId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value written, and the constructor below reads it back; adding a field means
        // changing both methods in the same order.
        dest.writeInt(this.refreshId);
    }

    protected EventDeviceRefresh(Parcel in) {
        this.refreshId = in.readInt();
    }

    public static final Parcelable.Creator<EventDeviceRefresh> CREATOR = new Parcelable.Creator<EventDeviceRefresh>() {
        @Override
        public EventDeviceRefresh createFromParcel(Parcel source) {
            return new EventDeviceRefresh(source);
        }

        @Override
        public EventDeviceRefresh[] newArray(int size) {
            return new EventDeviceRefresh[size];
        }
    };
}
