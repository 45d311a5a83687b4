/*
 * Parcelable event that pairs a module type code with a visibility flag.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Red dot of one module shown or hidden; type 1001 is speed boost, 1002 the firewall.
 */
public class EventRedPointChange implements Parcelable {
    public int type = 0;
    public boolean visible;

    public EventRedPointChange(int type, boolean visible) {
        this.type = type;
        this.visible = visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        // The flag travels as one byte, 1 for true and 0 for false; the reader turns any nonzero
        // byte back into true.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
    }

    protected EventRedPointChange(Parcel in) {
        // Fields are read in the order they were written, type then flag, so any change to one
        // order must be made in the other.
        this.type = in.readInt();
        this.visible = in.readByte() != 0;
    }

    public static final Creator<EventRedPointChange> CREATOR = new Creator<EventRedPointChange>() {
        @Override
        public EventRedPointChange createFromParcel(Parcel source) {
            return new EventRedPointChange(source);
        }

        @Override
        public EventRedPointChange[] newArray(int size) {
            return new EventRedPointChange[size];
        }
    };
}
