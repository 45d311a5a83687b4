/*
 * Payload-free event sent over the event bus. The empty write and the empty Parcel constructor
 * must stay in step if a field is ever added.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The home check button was pressed while in flight mode.
 */
public class EventFlightModeTestClick implements Parcelable {
    public EventFlightModeTestClick() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventFlightModeTestClick(Parcel in) {
    }

    /**
     * Builds a new empty instance for every unparcel.
     */
    public static final Creator<EventFlightModeTestClick> CREATOR = new Creator<EventFlightModeTestClick>() {
        @Override
        public EventFlightModeTestClick createFromParcel(Parcel source) {
            return new EventFlightModeTestClick(source);
        }

        @Override
        public EventFlightModeTestClick[] newArray(int size) {
            return new EventFlightModeTestClick[size];
        }
    };
}
