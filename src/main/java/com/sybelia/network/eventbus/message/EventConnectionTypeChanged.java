/*
 * Event built from a NetworkInfo. It stores the type returned by WifiHelper.getType, a connected
 * flag as 1 or 0, and the raw ConnectivityManager type. isMobile and isWifi check only the raw
 * type. The Parcel constructor reads back the four values writeToParcel writes.
 */
package com.sybelia.network.eventbus.message;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.manager.WifiHelper;

/**
 * 网络连接类型切换 ： Mobile Wifi 等
 */

public class EventConnectionTypeChanged implements Parcelable {
    public int type = 268435458;
    public int connected = 0;
    public String typeName = "";
    /**
     * Stays at -1001 when the constructor gets a null info. That value matches neither TYPE_MOBILE
     * nor TYPE_WIFI, so both isMobile and isWifi return false.
     */
    private int rawType = -1001;

    /**
     * info is passed to WifiHelper.getType even when it is null. The null check only guards the
     * calls on info, and leaves connected at 0 and rawType at -1001.
     */
    public EventConnectionTypeChanged(NetworkInfo info) {
        this.type = WifiHelper.getType(info);
        if (info != null) {
            this.connected = info.isConnected() ? 1 : 0;
            this.rawType = info.getType();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.connected);
        // Write order must match the Parcel constructor read order: type, connected, typeName, rawType.
        dest.writeString(this.typeName);
        dest.writeInt(this.rawType);
    }

    protected EventConnectionTypeChanged(Parcel in) {
        this.type = in.readInt();
        this.connected = in.readInt();
        this.typeName = in.readString();
        this.rawType = in.readInt();
    }

    public boolean isMobile() {
        return this.rawType == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isWifi() {
        return this.rawType == ConnectivityManager.TYPE_WIFI;
    }

    public static final Creator<EventConnectionTypeChanged> CREATOR = new Creator<EventConnectionTypeChanged>() {
        @Override
        public EventConnectionTypeChanged createFromParcel(Parcel source) {
            return new EventConnectionTypeChanged(source);
        }

        @Override
        public EventConnectionTypeChanged[] newArray(int size) {
            return new EventConnectionTypeChanged[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventConnectionTypeChanged that = (EventConnectionTypeChanged) o;

        // Equality uses only type and connected. Two events with the same pair are equal even if
        // rawType or typeName differ.
        return type == that.type && connected == that.connected;

    }

    @Override
    public int hashCode() {
        // Hashes on type alone, which keeps equals and hashCode consistent because equal events
        // always share type.
        return type;
    }
}
