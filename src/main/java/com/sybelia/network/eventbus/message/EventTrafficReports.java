/*
 * Two Parcelable types for traffic reports that can cross process boundaries. The outer type
 * carries only an enabled flag, written as one byte. The nested result carries the flag, received,
 * sent and total byte counts, and a list of TrafficRankInfo entries, written and read back in that
 * fixed order. The list relies on TrafficRankInfo's own CREATOR to rebuild each entry.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.domain.TrafficRankInfo;

import java.util.List;

public class EventTrafficReports implements Parcelable {


    public boolean enabled;

    public EventTrafficReports(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the one byte written by writeToParcel; any non-zero value means enabled.
     */
    protected EventTrafficReports(Parcel in) {
        this.enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    public static final Creator<EventTrafficReports> CREATOR = new Creator<EventTrafficReports>() {
        @Override
        public EventTrafficReports createFromParcel(Parcel source) {
            return new EventTrafficReports(source);
        }

        @Override
        public EventTrafficReports[] newArray(int size) {
            return new EventTrafficReports[size];
        }
    };


    public static class EventTrafficReportsResult implements Parcelable {
        public long rxBytes = 0;
        public long txBytes = 0;
        public long totalBytes = 0;
        public boolean enabled;
        private List<TrafficRankInfo> rankList;

        public EventTrafficReportsResult() {
        }

        protected EventTrafficReportsResult(Parcel in) {
            // Read order must match writeToParcel: flag byte, three longs, then the typed list;
            // createTypedArrayList builds a new list through TrafficRankInfo.CREATOR.
            this.enabled = in.readByte() != 0;
            this.rxBytes = in.readLong();
            this.txBytes = in.readLong();
            this.totalBytes = in.readLong();
            this.rankList = in.createTypedArrayList(TrafficRankInfo.CREATOR);
        }

        /**
         * Sets only the rank list; the flag and the byte counts keep their defaults of false and
         * 0.
         */
        public EventTrafficReportsResult(List<TrafficRankInfo> rankInfoList) {
            this.rankList = rankInfoList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (this.enabled ? 1 : 0));
            dest.writeLong(this.rxBytes);
            dest.writeLong(this.txBytes);
            dest.writeLong(this.totalBytes);
            // writeTypedList writes each element through that element's own writeToParcel, so the
            // read side must use the matching CREATOR.
            dest.writeTypedList(this.rankList);
        }

        public static final Creator<EventTrafficReportsResult> CREATOR = new Creator<EventTrafficReportsResult>() {
            @Override
            public EventTrafficReportsResult createFromParcel(Parcel source) {
                return new EventTrafficReportsResult(source);
            }

            @Override
            public EventTrafficReportsResult[] newArray(int size) {
                return new EventTrafficReportsResult[size];
            }
        };
    }
}
