/*
 * Parcelable event with no fields that only signals; posting it is the whole message.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Closes the lock screen and quick charging pages.
 */
public class FinishActivityEvent implements Parcelable {
    public FinishActivityEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is nothing to write, so the parcel form is empty and the Parcel constructor reads
     * nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected FinishActivityEvent(Parcel in) {
    }

    /**
     * Unparcelling always produces a new empty instance.
     */
    public static final Creator<FinishActivityEvent> CREATOR = new Creator<FinishActivityEvent>() {
        @Override
        public FinishActivityEvent createFromParcel(Parcel source) {
            return new FinishActivityEvent(source);
        }

        @Override
        public FinishActivityEvent[] newArray(int size) {
            return new FinishActivityEvent[size];
        }
    };
}
