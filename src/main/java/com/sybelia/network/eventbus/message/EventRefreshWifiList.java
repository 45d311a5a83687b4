/*
 * Parcelable event wrapping a list of Wi-Fi scan results, so the whole list can be sent between
 * processes.
 */
package com.sybelia.network.eventbus.message;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Fresh Wi-Fi scan results from the remote service.
 */
public class EventRefreshWifiList implements Parcelable {
    public List<ScanResult> scanResults;

    public EventRefreshWifiList(List<ScanResult> scanResults) {
        // Keeps the caller's list itself, not a copy, so subscribers in the same process see any
        // later changes the sender makes to it.
        this.scanResults = scanResults;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a typed list, so the reader rebuilds it with ScanResult.CREATOR.
        dest.writeTypedList(this.scanResults);
    }

    protected EventRefreshWifiList(Parcel in) {
        // Mirrors the typed-list write: a null list was written as -1 and comes back as null;
        // otherwise a new ArrayList is built.
        this.scanResults = in.createTypedArrayList(ScanResult.CREATOR);
    }

    public static final Creator<EventRefreshWifiList> CREATOR = new Creator<EventRefreshWifiList>() {
        @Override
        public EventRefreshWifiList createFromParcel(Parcel source) {
            return new EventRefreshWifiList(source);
        }

        @Override
        public EventRefreshWifiList[] newArray(int size) {
            return new EventRefreshWifiList[size];
        }
    };
}
