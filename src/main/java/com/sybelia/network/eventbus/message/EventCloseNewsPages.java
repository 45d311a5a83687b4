/*
 * Parcelable event that carries no data; only its type has meaning to the receiver. Nothing is
 * written to the Parcel and nothing is read back.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventCloseNewsPages implements Parcelable {

    public EventCloseNewsPages() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, which matches the Parcel constructor that reads nothing. Adding a field
     * means changing both sides in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected EventCloseNewsPages(Parcel in) {
    }

    public static final Creator<EventCloseNewsPages> CREATOR = new Creator<EventCloseNewsPages>() {
        @Override
        public EventCloseNewsPages createFromParcel(Parcel source) {
            return new EventCloseNewsPages(source);
        }

        @Override
        public EventCloseNewsPages[] newArray(int size) {
            return new EventCloseNewsPages[size];
        }
    };
}
