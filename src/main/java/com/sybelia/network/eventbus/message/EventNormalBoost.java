/*
 * Payload-free event sent over the event bus. Nothing is parcelled, so every unparcelled copy is
 * the same.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the remote service to stop the background apps (one-tap boost).
 * Signal-only, so the parcel write and read stay empty.
 */
public class EventNormalBoost implements Parcelable {
    public EventNormalBoost() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventNormalBoost(Parcel in) {
    }

    /**
     * Builds a new empty instance for every unparcel.
     */
    public static final Creator<EventNormalBoost> CREATOR = new Creator<EventNormalBoost>() {
        @Override
        public EventNormalBoost createFromParcel(Parcel source) {
            return new EventNormalBoost(source);
        }

        @Override
        public EventNormalBoost[] newArray(int size) {
            return new EventNormalBoost[size];
        }
    };
}
