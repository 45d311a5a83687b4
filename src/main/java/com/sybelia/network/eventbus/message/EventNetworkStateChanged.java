/*
 * Event that wraps a whole broadcast Intent so subscribers can read its extras themselves. The
 * Intent is parcelled as one nested Parcelable.
 */
package com.sybelia.network.eventbus.message;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi network state change (WifiManager.NETWORK_STATE_CHANGED_ACTION); wraps the broadcast
 * Intent, whose networkInfo extra the subscribers read.
 */
public class EventNetworkStateChanged implements Parcelable {
    public Intent intent;

    public EventNetworkStateChanged(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null, so a null intent comes back as null.
        dest.writeParcelable(this.intent, flags);
    }

    protected EventNetworkStateChanged(Parcel in) {
        // Uses the class loader of Intent to rebuild the nested object.
        this.intent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventNetworkStateChanged> CREATOR = new Parcelable.Creator<EventNetworkStateChanged>() {
        @Override
        public EventNetworkStateChanged createFromParcel(Parcel source) {
            return new EventNetworkStateChanged(source);
        }

        @Override
        public EventNetworkStateChanged[] newArray(int size) {
            return new EventNetworkStateChanged[size];
        }
    };
}
