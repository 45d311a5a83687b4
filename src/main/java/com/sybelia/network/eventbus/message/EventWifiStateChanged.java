/*
 * Parcelable carrying the Wi-Fi state as one of WifiManager's state ints, with a helper that
 * reduces it to on or off.
 */
package com.sybelia.network.eventbus.message;

import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * wifi开关状态改变
 */
public class EventWifiStateChanged implements Parcelable {


    /**
     * wifi 当前状态
     *
     * @see android.net.wifi.WifiManager#WIFI_STATE_DISABLED
     * @see android.net.wifi.WifiManager#WIFI_STATE_DISABLING
     * @see android.net.wifi.WifiManager#WIFI_STATE_ENABLED
     * @see android.net.wifi.WifiManager#WIFI_STATE_ENABLING
     */
    public int state;

    public EventWifiStateChanged(int state) {
        this.state = state;
    }

    protected EventWifiStateChanged(Parcel in) {
        this.state = in.readInt();
    }

    /**
     * Counts ENABLING as enabled as well as ENABLED; DISABLED, DISABLING, UNKNOWN or any other int
     * yields false. For example, a state of WIFI_STATE_ENABLING returns true even though Wi-Fi is
     * not yet up.
     */
    public boolean isEnable() {
        return state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sent as a raw int, so the receiver must interpret it with the same WifiManager
        // constants.
        dest.writeInt(this.state);
    }

    public static final Parcelable.Creator<EventWifiStateChanged> CREATOR = new Parcelable.Creator<EventWifiStateChanged>() {
        @Override
        public EventWifiStateChanged createFromParcel(Parcel source) {
            return new EventWifiStateChanged(source);
        }

        @Override
        public EventWifiStateChanged[] newArray(int size) {
            return new EventWifiStateChanged[size];
        }
    };

}
