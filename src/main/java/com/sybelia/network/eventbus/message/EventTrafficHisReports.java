/*
 * Two Parcelable types that carry traffic history across a process boundary. The outer type holds
 * an enabled flag, a report count and a list of report ids. The nested result holds received, sent
 * and total byte counts plus a Bundle of extras. Each type writes its fields in a fixed order, and
 * its Parcel constructor reads them back in that same order. CREATOR is the entry point the
 * platform calls to rebuild instances.
 */
package com.sybelia.network.eventbus.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventTrafficHisReports implements Parcelable {

    public boolean enabled;
    public int reportCount;
    public List<Integer> reportIds;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A boolean is stored as one byte, 1 for true and 0 for false; the Parcel constructor
        // treats any non-zero byte as true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reportCount);
        dest.writeList(this.reportIds);
    }

    public EventTrafficHisReports() {
    }

    /**
     * Reads must follow writeToParcel exactly (byte, int, then list); swapping any two would shift
     * every later value.
     */
    protected EventTrafficHisReports(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.reportCount = in.readInt();
        // The list is created first because readList appends into an existing list rather than
        // returning one; the Integer class loader lets the boxed elements be resolved.
        this.reportIds = new ArrayList<Integer>();
        in.readList(this.reportIds, Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventTrafficHisReports> CREATOR = new Parcelable.Creator<EventTrafficHisReports>() {
        @Override
        public EventTrafficHisReports createFromParcel(Parcel source) {
            return new EventTrafficHisReports(source);
        }

        @Override
        public EventTrafficHisReports[] newArray(int size) {
            return new EventTrafficHisReports[size];
        }
    };

    public static class EventTrafficHisReportsResult implements Parcelable {
        public long rxBytes = 0;
        public long txBytes = 0;
        public long totalBytes = 0;
        public Bundle extras;

        public EventTrafficHisReportsResult() {
        }

        /**
         * Field order is rx, tx, total, then the Bundle, matching writeToParcel below.
         */
        protected EventTrafficHisReportsResult(Parcel in) {
            this.rxBytes = in.readLong();
            this.txBytes = in.readLong();
            this.totalBytes = in.readLong();
            this.extras = in.readBundle();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.rxBytes);
            dest.writeLong(this.txBytes);
            dest.writeLong(this.totalBytes);
            dest.writeBundle(this.extras);
        }

        public static final Parcelable.Creator<EventTrafficHisReportsResult> CREATOR = new Parcelable.Creator<EventTrafficHisReportsResult>() {
            @Override
            public EventTrafficHisReportsResult createFromParcel(Parcel source) {
                return new EventTrafficHisReportsResult(source);
            }

            @Override
            public EventTrafficHisReportsResult[] newArray(int size) {
                return new EventTrafficHisReportsResult[size];
            }
        };
    }


}
