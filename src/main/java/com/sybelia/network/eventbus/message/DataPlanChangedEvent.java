/*
 * Payload-free event sent over the event bus. Subscribers react to its arrival, so nothing is
 * written to or read from the parcel.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data plan settings were changed.
 */
public class DataPlanChangedEvent implements Parcelable {
    public DataPlanChangedEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected DataPlanChangedEvent(Parcel in) {
    }

    /**
     * Rebuilds an empty instance; there is no state to restore.
     */
    public static final Creator<DataPlanChangedEvent> CREATOR = new Creator<DataPlanChangedEvent>() {
        @Override
        public DataPlanChangedEvent createFromParcel(Parcel source) {
            return new DataPlanChangedEvent(source);
        }

        @Override
        public DataPlanChangedEvent[] newArray(int size) {
            return new DataPlanChangedEvent[size];
        }
    };
}
