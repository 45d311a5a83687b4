/*
 * Parcelable event that carries one boolean, foreground, which is sent across a Parcel as a byte.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventForeground implements Parcelable {


    /**
     * Starts false, but both constructors assign it, so this initial value is always replaced.
     */
    public boolean foreground = false;


    protected EventForeground(Parcel in) {
        this.foreground = in.readByte() != 0;
    }

    public EventForeground(boolean foreground) {
        this.foreground = foreground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false; the Parcel constructor treats any nonzero byte as
        // true.
        dest.writeByte(foreground ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<EventForeground> CREATOR = new Parcelable.Creator<EventForeground>() {
        @Override
        public EventForeground createFromParcel(Parcel source) {
            return new EventForeground(source);
        }

        @Override
        public EventForeground[] newArray(int size) {
            return new EventForeground[size];
        }
    };
}
