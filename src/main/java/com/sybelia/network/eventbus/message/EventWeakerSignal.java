/*
 * Parcelable with no fields: it writes and reads nothing, so its class alone is the message.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWeakerSignal implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, matching the Parcel constructor, which reads nothing; any new field must be
     * added to both in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public EventWeakerSignal() {
    }

    protected EventWeakerSignal(Parcel in) {
    }

    public static final Parcelable.Creator<EventWeakerSignal> CREATOR = new Parcelable.Creator<EventWeakerSignal>() {
        @Override
        public EventWeakerSignal createFromParcel(Parcel source) {
            return new EventWeakerSignal(source);
        }

        @Override
        public EventWeakerSignal[] newArray(int size) {
            return new EventWeakerSignal[size];
        }
    };
}
