/*
 * Parcelable event carrying one int percent value between processes.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi signal in percent (0 when disconnected), including the saved acceleration bonus.
 */
public class EventSignalValueUpdate implements Parcelable {
    /**
     * Initialised to 0, but both constructors always overwrite it.
     */
    public int percent = 0;

    /**
     * Stores the value as given; nothing here limits it to the range 0 to 100.
     */
    public EventSignalValueUpdate(int percent) {
        this.percent = percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This single int is the whole parcel form, and the Parcel constructor reads it back.
        dest.writeInt(this.percent);
    }

    protected EventSignalValueUpdate(Parcel in) {
        this.percent = in.readInt();
    }

    public static final Creator<EventSignalValueUpdate> CREATOR = new Creator<EventSignalValueUpdate>() {
        @Override
        public EventSignalValueUpdate createFromParcel(Parcel source) {
            return new EventSignalValueUpdate(source);
        }

        @Override
        public EventSignalValueUpdate[] newArray(int size) {
            return new EventSignalValueUpdate[size];
        }
    };
}
