/*
 * Marker event with no fields, Parcelable so it can cross processes; its presence, not its
 * content, is the information.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sticky while LocalService holds a live connection to the remote service.
 */
public class RemoteServiceConnectedEvent implements Parcelable {
    public RemoteServiceConnectedEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty parcel form, which the Parcel constructor matches by reading nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected RemoteServiceConnectedEvent(Parcel in) {
    }

    /**
     * Each unparcel yields a fresh empty marker; instances carry no state, so any two are
     * equivalent.
     */
    public static final Creator<RemoteServiceConnectedEvent> CREATOR = new Creator<RemoteServiceConnectedEvent>() {
        @Override
        public RemoteServiceConnectedEvent createFromParcel(Parcel source) {
            return new RemoteServiceConnectedEvent(source);
        }

        @Override
        public RemoteServiceConnectedEvent[] newArray(int size) {
            return new RemoteServiceConnectedEvent[size];
        }
    };
}
