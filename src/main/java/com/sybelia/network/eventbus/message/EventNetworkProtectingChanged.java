/*
 * Event carrying one flag, the new protection state. It is parcelled as a single byte and read
 * back in the same order.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network protection (the firewall VPN) switched on or off.
 */
public class EventNetworkProtectingChanged implements Parcelable {
    public boolean protecting;

    public EventNetworkProtectingChanged(boolean protecting) {
        this.protecting = protecting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes true as 1 and false as 0. The read treats any nonzero byte as true, so 1 comes
        // back as true.
        dest.writeByte(this.protecting ? (byte) 1 : (byte) 0);
    }

    protected EventNetworkProtectingChanged(Parcel in) {
        this.protecting = in.readByte() != 0;
    }

    public static final Creator<EventNetworkProtectingChanged> CREATOR = new Creator<EventNetworkProtectingChanged>() {
        @Override
        public EventNetworkProtectingChanged createFromParcel(Parcel source) {
            return new EventNetworkProtectingChanged(source);
        }

        @Override
        public EventNetworkProtectingChanged[] newArray(int size) {
            return new EventNetworkProtectingChanged[size];
        }
    };
}
