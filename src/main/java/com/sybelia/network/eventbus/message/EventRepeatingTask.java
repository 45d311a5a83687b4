/*
 * Parcelable event with no fields; only its type carries meaning, and its parcel form is empty in
 * both directions.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Posted on every repeating alarm tick and on every connectivity change.
 */
public class EventRepeatingTask implements Parcelable {
    public EventRepeatingTask() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing because writeToParcel writes nothing; any field that is added must be written
     * and read in the same order.
     */
    protected EventRepeatingTask(Parcel in) {
    }

    /**
     * Each unparcel makes a new empty instance.
     */
    public static final Creator<EventRepeatingTask> CREATOR = new Creator<EventRepeatingTask>() {
        @Override
        public EventRepeatingTask createFromParcel(Parcel source) {
            return new EventRepeatingTask(source);
        }

        @Override
        public EventRepeatingTask[] newArray(int size) {
            return new EventRepeatingTask[size];
        }
    };
}
