/*
 * Parcelable event that carries one DeviceBean in the public device field. DeviceBean is nested as
 * a Parcelable, so it must keep its own Parcelable support for this event to cross a Parcel.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.database.DeviceBean;

public class EventDeviceInfoChanged implements Parcelable {

    public DeviceBean device;

    public EventDeviceInfoChanged(DeviceBean device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null device is written as a null marker and read back as null.
        dest.writeParcelable(this.device, flags);
    }

    protected EventDeviceInfoChanged(Parcel in) {
        // The DeviceBean class loader is passed so readParcelable can find the CREATOR of that
        // class.
        this.device = in.readParcelable(DeviceBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventDeviceInfoChanged> CREATOR = new Parcelable.Creator<EventDeviceInfoChanged>() {
        @Override
        public EventDeviceInfoChanged createFromParcel(Parcel source) {
            return new EventDeviceInfoChanged(source);
        }

        @Override
        public EventDeviceInfoChanged[] newArray(int size) {
            return new EventDeviceInfoChanged[size];
        }
    };
}
