/*
 * Parcelable event that holds one package name. writeToParcel and the Parcel constructor move
 * exactly that one string, so both must change together if a field is added.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app was uninstalled (not replaced); carries its package name.
 */
public class EventPackageRemove implements Parcelable {
    public String pkgName;

    public EventPackageRemove(String pkgName) {
        this.pkgName = pkgName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pkgName);
    }

    protected EventPackageRemove(Parcel in) {
        this.pkgName = in.readString();
    }

    /**
     * Android looks this field up by the name CREATOR when a receiving process rebuilds the event;
     * newArray only makes an empty array of the given size.
     */
    public static final Creator<EventPackageRemove> CREATOR = new Creator<EventPackageRemove>() {
        @Override
        public EventPackageRemove createFromParcel(Parcel source) {
            return new EventPackageRemove(source);
        }

        @Override
        public EventPackageRemove[] newArray(int size) {
            return new EventPackageRemove[size];
        }
    };
}
