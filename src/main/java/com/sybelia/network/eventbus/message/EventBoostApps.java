/*
 * Parcelable event that carries a list of strings in the public apps field. The list is written to
 * a Parcel with writeStringList and rebuilt from one with createStringArrayList.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventBoostApps implements Parcelable {
    public List<String> apps;

    public EventBoostApps(List<String> apps) {
        this.apps = apps;
    }

    /**
     * Leaves apps null; a null list is written and read back as null.
     */
    public EventBoostApps() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.apps);
    }

    protected EventBoostApps(Parcel in) {
        // Always rebuilds the list as a new ArrayList, so the receiver gets a separate list
        // whatever List type the sender used.
        this.apps = in.createStringArrayList();
    }

    public static final Creator<EventBoostApps> CREATOR = new Creator<EventBoostApps>() {
        @Override
        public EventBoostApps createFromParcel(Parcel source) {
            return new EventBoostApps(source);
        }

        @Override
        public EventBoostApps[] newArray(int size) {
            return new EventBoostApps[size];
        }
    };
}
