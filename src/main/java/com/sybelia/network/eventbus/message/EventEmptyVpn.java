/*
 * Parcelable event with no data; only its type has meaning to the receiver. Nothing is written to
 * the Parcel and nothing is read back.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventEmptyVpn implements Parcelable {

    public EventEmptyVpn() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    protected EventEmptyVpn(Parcel in) {
    }

    public static final Parcelable.Creator<EventEmptyVpn> CREATOR = new Parcelable.Creator<EventEmptyVpn>() {
        @Override
        public EventEmptyVpn createFromParcel(Parcel source) {
            return new EventEmptyVpn(source);
        }

        @Override
        public EventEmptyVpn[] newArray(int size) {
            return new EventEmptyVpn[size];
        }
    };
}
