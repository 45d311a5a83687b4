/*
 * Event that carries the name of one package and can be passed between processes, because its
 * single string field is written to a Parcel and read back through CREATOR.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app was installed; carries its package name.
 */
public class EventPackageAdd implements Parcelable {
    public String pkgName;

    public EventPackageAdd(String pkgName) {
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

    protected EventPackageAdd(Parcel in) {
        // Reads back the one string writeToParcel wrote; a null name is written and read back as
        // null.
        this.pkgName = in.readString();
    }

    public static final Creator<EventPackageAdd> CREATOR = new Creator<EventPackageAdd>() {
        @Override
        public EventPackageAdd createFromParcel(Parcel source) {
            return new EventPackageAdd(source);
        }

        @Override
        public EventPackageAdd[] newArray(int size) {
            return new EventPackageAdd[size];
        }
    };
}
