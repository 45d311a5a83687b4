/*
 * Event carrying three int results. writeToParcel and the Parcel constructor handle them in the
 * same order: speedImprove, appCount, connections.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a one-tap boost in the remote service: the speed gain in percent,
 * the number of stopped apps (at most 15) and the connections they held.
 */
public class EventNormalBoostResult implements Parcelable {
    /**
     * The 0 defaults are replaced by both constructors.
     */
    public int speedImprove = 0;
    public int appCount = 0;
    public int connections = 0;

    public EventNormalBoostResult(int speedImprove, int appCount, int connections) {
        this.speedImprove = speedImprove;
        this.appCount = appCount;
        this.connections = connections;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor, or the values land
        // in the wrong fields.
        dest.writeInt(this.speedImprove);
        dest.writeInt(this.appCount);
        dest.writeInt(this.connections);
    }

    protected EventNormalBoostResult(Parcel in) {
        // Same order as writeToParcel; for example, a result of (12, 5, 40) reads back as 12, 5,
        // 40.
        this.speedImprove = in.readInt();
        this.appCount = in.readInt();
        this.connections = in.readInt();
    }

    public static final Creator<EventNormalBoostResult> CREATOR = new Creator<EventNormalBoostResult>() {
        @Override
        public EventNormalBoostResult createFromParcel(Parcel source) {
            return new EventNormalBoostResult(source);
        }

        @Override
        public EventNormalBoostResult[] newArray(int size) {
            return new EventNormalBoostResult[size];
        }
    };
}
