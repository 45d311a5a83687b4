/*
 * Event type posted with no data. Its Parcelable methods exist only to fit the same contract as
 * the event classes that do carry data.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the device scanner for a LAN scan; it runs at most once per 3 s.
 * Signal-only, so the parcel write and read stay empty.
 */
public class EventDeviceScanRequest implements Parcelable {
    public EventDeviceScanRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing, matching the empty writeToParcel.
     */
    protected EventDeviceScanRequest(Parcel in) {
    }

    public static final Creator<EventDeviceScanRequest> CREATOR = new Creator<EventDeviceScanRequest>() {
        @Override
        public EventDeviceScanRequest createFromParcel(Parcel source) {
            return new EventDeviceScanRequest(source);
        }

        @Override
        public EventDeviceScanRequest[] newArray(int size) {
            return new EventDeviceScanRequest[size];
        }
    };
}
