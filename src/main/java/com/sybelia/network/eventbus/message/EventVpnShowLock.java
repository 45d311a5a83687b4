/*
 * Parcelable carrying one int state that is compared against the class's stateShown (1) and
 * stateHidden (0) values. It crosses the parcel as that single int.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventVpnShowLock implements Parcelable {


    public static int stateShown = 1;
    public static int stateHidden = 0;


    /**
     * Both constructors overwrite this initial value.
     */
    public int state = stateHidden;


    public EventVpnShowLock(int state) {
        this.state = state;
    }

    protected EventVpnShowLock(Parcel in) {
        this.state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing checks the value, so any int, not only 0 or 1, round-trips unchanged.
        dest.writeInt(this.state);
    }

    public static final Creator<EventVpnShowLock> CREATOR = new Creator<EventVpnShowLock>() {
        @Override
        public EventVpnShowLock createFromParcel(Parcel source) {
            return new EventVpnShowLock(source);
        }

        @Override
        public EventVpnShowLock[] newArray(int size) {
            return new EventVpnShowLock[size];
        }
    };
}
