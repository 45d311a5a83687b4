/*
 * Parcelable event that carries one int, signalStrength. The value is passed in the constructor
 * and sent across a Parcel unchanged.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 移动网络信号强度变化
 */

public class EventMobilSignalStrengthsChanged implements Parcelable {
    public int signalStrength;


    /**
     * There is no no-arg constructor, so any instance not read from a Parcel must be given a
     * strength when it is built.
     */
    public EventMobilSignalStrengthsChanged(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value written; the Parcel constructor reads it back as the same int.
        dest.writeInt(this.signalStrength);
    }

    protected EventMobilSignalStrengthsChanged(Parcel in) {
        this.signalStrength = in.readInt();
    }

    public static final Parcelable.Creator<EventMobilSignalStrengthsChanged> CREATOR = new Parcelable.Creator<EventMobilSignalStrengthsChanged>() {
        @Override
        public EventMobilSignalStrengthsChanged createFromParcel(Parcel source) {
            return new EventMobilSignalStrengthsChanged(source);
        }

        @Override
        public EventMobilSignalStrengthsChanged[] newArray(int size) {
            return new EventMobilSignalStrengthsChanged[size];
        }
    };
}
