/*
 * Parcelable event that carries one boolean, enabled, across a Parcel as a single byte.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventFirewallUpdataData implements Parcelable {

    public EventFirewallUpdataData(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no plain boolean write here, so true becomes 1 and false becomes 0.
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
    }

    protected EventFirewallUpdataData(Parcel in) {
        // Any nonzero byte reads back as true, so 1 gives true and 0 gives false.
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<EventFirewallUpdataData> CREATOR = new Creator<EventFirewallUpdataData>() {
        @Override
        public EventFirewallUpdataData createFromParcel(Parcel source) {
            return new EventFirewallUpdataData(source);
        }

        @Override
        public EventFirewallUpdataData[] newArray(int size) {
            return new EventFirewallUpdataData[size];
        }
    };
}
