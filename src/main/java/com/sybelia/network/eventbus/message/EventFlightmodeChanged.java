/*
 * Parcelable event that carries one boolean, flightModeOn, encoded as a byte. The no-arg
 * constructor leaves it false.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventFlightmodeChanged implements Parcelable {
    public boolean flightModeOn;

    public EventFlightmodeChanged() {
    }

    public EventFlightmodeChanged(boolean flightModeOn) {
        this.flightModeOn = flightModeOn;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // true is written as 1 and false as 0; this one byte is the whole Parcel payload.
        dest.writeByte(this.flightModeOn ? (byte) 1 : (byte) 0);
    }

    protected EventFlightmodeChanged(Parcel in) {
        // Any nonzero byte is read as true, matching the 1/0 written above.
        this.flightModeOn = in.readByte() != 0;
    }

    public static final Creator<EventFlightmodeChanged> CREATOR = new Creator<EventFlightmodeChanged>() {
        @Override
        public EventFlightmodeChanged createFromParcel(Parcel source) {
            return new EventFlightmodeChanged(source);
        }

        @Override
        public EventFlightmodeChanged[] newArray(int size) {
            return new EventFlightmodeChanged[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
