/*
 * Event with no fields that only signals. It is Parcelable so it can be posted across processes,
 * and both its parcel write and read are empty.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the home page to read the network state again.
 */
public class EventRefreshNetworkState implements Parcelable {
    public EventRefreshNetworkState() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Consumes nothing from the parcel, to match the empty writeToParcel.
     */
    protected EventRefreshNetworkState(Parcel in) {
    }

    /**
     * Each unparcel rebuilds a fresh, empty instance.
     */
    public static final Creator<EventRefreshNetworkState> CREATOR = new Creator<EventRefreshNetworkState>() {
        @Override
        public EventRefreshNetworkState createFromParcel(Parcel source) {
            return new EventRefreshNetworkState(source);
        }

        @Override
        public EventRefreshNetworkState[] newArray(int size) {
            return new EventRefreshNetworkState[size];
        }
    };
}
