/*
 * Parcelable holding an enabled flag and an integer mode, serialized as one byte followed by one
 * int.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventVpnFirewall implements Parcelable {

    public boolean enabled;
    public int mode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (byte, then int) must match the Parcel constructor below.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mode);
    }

    /**
     * Leaves enabled false and mode 0 until the fields are set.
     */
    public EventVpnFirewall() {
    }

    protected EventVpnFirewall(Parcel in) {
        // Any non-zero byte reads as true; the int that follows is the mode.
        this.enabled = in.readByte() != 0;
        this.mode = in.readInt();
    }

    public static final Parcelable.Creator<EventVpnFirewall> CREATOR = new Parcelable.Creator<EventVpnFirewall>() {
        @Override
        public EventVpnFirewall createFromParcel(Parcel source) {
            return new EventVpnFirewall(source);
        }

        @Override
        public EventVpnFirewall[] newArray(int size) {
            return new EventVpnFirewall[size];
        }
    };


}
