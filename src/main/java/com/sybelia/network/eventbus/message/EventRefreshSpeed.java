/*
 * Parcelable event carrying two speed values, written and read as two longs in the order download,
 * then upload.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Live traffic speed in bytes per second, sampled by the remote service every 2 s.
 * The first constructor argument is the receive (download) speed, the second the send (upload) speed.
 */
public class EventRefreshSpeed implements Parcelable {
    /**
     * A value of 1048576 means one MiB per second.
     */
    public long downloadSpeed = 0;
    public long uploadSpeed = 0;

    public EventRefreshSpeed(long downloadSpeed, long uploadSpeed) {
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only these two longs and the reader takes them back in the same order,
        // so writing upload first would swap the two speeds on the receiving side.
        dest.writeLong(this.downloadSpeed);
        dest.writeLong(this.uploadSpeed);
    }

    protected EventRefreshSpeed(Parcel in) {
        this.downloadSpeed = in.readLong();
        this.uploadSpeed = in.readLong();
    }

    public static final Creator<EventRefreshSpeed> CREATOR = new Creator<EventRefreshSpeed>() {
        @Override
        public EventRefreshSpeed createFromParcel(Parcel source) {
            return new EventRefreshSpeed(source);
        }

        @Override
        public EventRefreshSpeed[] newArray(int size) {
            return new EventRefreshSpeed[size];
        }
    };
}
