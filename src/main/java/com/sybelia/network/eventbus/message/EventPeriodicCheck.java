/*
 * Event with no payload: its type alone is the message. It is Parcelable so it can cross
 * processes, and its parcel form is empty.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Posted by the remote service's repeating alarm when the gated periodic work runs.
 */
public class EventPeriodicCheck implements Parcelable {
    public EventPeriodicCheck() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so the Parcel constructor must read nothing; reading any value there would
     * consume data that belongs to whatever follows in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventPeriodicCheck(Parcel in) {
    }

    public static final Creator<EventPeriodicCheck> CREATOR = new Creator<EventPeriodicCheck>() {
        @Override
        public EventPeriodicCheck createFromParcel(Parcel source) {
            return new EventPeriodicCheck(source);
        }

        @Override
        public EventPeriodicCheck[] newArray(int size) {
            return new EventPeriodicCheck[size];
        }
    };
}
