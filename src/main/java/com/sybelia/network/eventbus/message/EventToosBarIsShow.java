/*
 * Parcelable event pairing a bar type code with a boolean, readable through getType and isState.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Shows or hides a notification bar. Type 0 is the tools bar (state true shows it),
 * types 1 and 2 cancel the push notification with that id.
 */
public class EventToosBarIsShow implements Parcelable {
    public int type = 0;
    public boolean state;

    public EventToosBarIsShow(int type, boolean state) {
        this.type = type;
        this.state = state;
    }

    /**
     * The getter and the public field return the same value; the field can also be set directly.
     */
    public int getType() {
        return type;
    }

    public boolean isState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        // The boolean is sent as one byte, 1 or 0, after the type int; the reader restores any
        // nonzero byte as true.
        dest.writeByte(this.state ? (byte) 1 : (byte) 0);
    }

    protected EventToosBarIsShow(Parcel in) {
        // Reads type, then state, the same order as writeToParcel, so the two orders must always
        // change together.
        this.type = in.readInt();
        this.state = in.readByte() != 0;
    }

    public static final Creator<EventToosBarIsShow> CREATOR = new Creator<EventToosBarIsShow>() {
        @Override
        public EventToosBarIsShow createFromParcel(Parcel source) {
            return new EventToosBarIsShow(source);
        }

        @Override
        public EventToosBarIsShow[] newArray(int size) {
            return new EventToosBarIsShow[size];
        }
    };
}
