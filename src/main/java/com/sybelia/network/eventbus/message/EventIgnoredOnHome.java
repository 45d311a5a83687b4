/*
 * Payload-free event sent over the event bus. Because the type is the whole message, the parcel
 * stays empty in both directions.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Notice for the home page; its subscriber there takes no action.
 */
public class EventIgnoredOnHome implements Parcelable {
    public EventIgnoredOnHome() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventIgnoredOnHome(Parcel in) {
    }

    /**
     * Rebuilds an empty instance; there is no state to restore.
     */
    public static final Creator<EventIgnoredOnHome> CREATOR = new Creator<EventIgnoredOnHome>() {
        @Override
        public EventIgnoredOnHome createFromParcel(Parcel source) {
            return new EventIgnoredOnHome(source);
        }

        @Override
        public EventIgnoredOnHome[] newArray(int size) {
            return new EventIgnoredOnHome[size];
        }
    };
}
