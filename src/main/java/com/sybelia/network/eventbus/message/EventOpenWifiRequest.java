/*
 * Payload-free event sent over the event bus. Its type is the request, so the Parcelable methods
 * write and read nothing.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the Wi-Fi page to switch Wi-Fi on (from the devices screen's open Wi-Fi button).
 */
public class EventOpenWifiRequest implements Parcelable {
    public EventOpenWifiRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventOpenWifiRequest(Parcel in) {
    }

    /**
     * Rebuilds an empty instance; there is no state to restore.
     */
    public static final Creator<EventOpenWifiRequest> CREATOR = new Creator<EventOpenWifiRequest>() {
        @Override
        public EventOpenWifiRequest createFromParcel(Parcel source) {
            return new EventOpenWifiRequest(source);
        }

        @Override
        public EventOpenWifiRequest[] newArray(int size) {
            return new EventOpenWifiRequest[size];
        }
    };
}
