/*
 * Payload-free event sent over the event bus. Its type alone carries the meaning, so the
 * Parcelable parts write and read nothing.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the firewall to check for apps to add to the block list automatically.
 */
public class AutoAddCheckEvent implements Parcelable {
    public AutoAddCheckEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected AutoAddCheckEvent(Parcel in) {
    }

    /**
     * Required by the Parcelable contract; each call builds a fresh, empty instance.
     */
    public static final Creator<AutoAddCheckEvent> CREATOR = new Creator<AutoAddCheckEvent>() {
        @Override
        public AutoAddCheckEvent createFromParcel(Parcel source) {
            return new AutoAddCheckEvent(source);
        }

        @Override
        public AutoAddCheckEvent[] newArray(int size) {
            return new AutoAddCheckEvent[size];
        }
    };
}
