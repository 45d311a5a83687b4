/*
 * Parcelable event that wraps an Intent. The Intent is itself Parcelable, so it is nested with
 * writeParcelable and read back with readParcelable.
 */
package com.sybelia.network.eventbus.message;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class EventConnectivityChanged implements Parcelable {
    public Intent intent;

    public EventConnectivityChanged(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null intent is written as a null marker and comes back as null on the reading side.
        dest.writeParcelable(this.intent, flags);
    }

    protected EventConnectivityChanged(Parcel in) {
        // Passing Intent's class loader lets readParcelable find Intent's CREATOR when it rebuilds
        // the nested object.
        this.intent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventConnectivityChanged> CREATOR = new Parcelable.Creator<EventConnectivityChanged>() {
        @Override
        public EventConnectivityChanged createFromParcel(Parcel source) {
            return new EventConnectivityChanged(source);
        }

        @Override
        public EventConnectivityChanged[] newArray(int size) {
            return new EventConnectivityChanged[size];
        }
    };
}
