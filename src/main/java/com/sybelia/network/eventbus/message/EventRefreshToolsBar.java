/*
 * Parcelable event with one language string, which can be read from the public field or through
 * getLanguage.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds the tools bar texts after a language change; carries the stored language
 * ("auto" follows the system locale).
 */
public class EventRefreshToolsBar implements Parcelable {
    public String language;

    public EventRefreshToolsBar(String language) {
        this.language = language;
    }

    /**
     * Returns the stored value as is. No locale is resolved here, so a value such as "auto"
     * reaches the caller as text.
     */
    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null language is written and read back as null, so receivers see exactly what was
        // posted.
        dest.writeString(this.language);
    }

    protected EventRefreshToolsBar(Parcel in) {
        this.language = in.readString();
    }

    public static final Creator<EventRefreshToolsBar> CREATOR = new Creator<EventRefreshToolsBar>() {
        @Override
        public EventRefreshToolsBar createFromParcel(Parcel source) {
            return new EventRefreshToolsBar(source);
        }

        @Override
        public EventRefreshToolsBar[] newArray(int size) {
            return new EventRefreshToolsBar[size];
        }
    };
}
