/*
 * Parcelable event that carries a success flag, a list of HubiiArticle, a country, a language and
 * a requestCode. The constructor copies every argument as given. writeToParcel and the Parcel
 * constructor handle the five values in the same order, so that order must stay in step between
 * them.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.beans.HubiiArticle;

import java.util.List;

public class EventHubiiListResponse implements Parcelable {

    public boolean success;
    public List<HubiiArticle> articles;
    public String country;
    public String language;
    public int requestCode;

    public EventHubiiListResponse(boolean success, List<HubiiArticle> articles, String country, String language, int requestCode) {
        this.success = success;
        this.articles = articles;
        this.country = country;
        this.language = language;
        this.requestCode = requestCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        // writeTypedList writes each article through its own Parcelable writing and records a null
        // list as a marker.
        dest.writeTypedList(this.articles);
        dest.writeString(this.country);
        dest.writeString(this.language);
        dest.writeInt(this.requestCode);
    }

    protected EventHubiiListResponse(Parcel in) {
        this.success = in.readByte() != 0;
        // HubiiArticle.CREATOR rebuilds each element into a new ArrayList. A null list that was
        // written comes back as null.
        this.articles = in.createTypedArrayList(HubiiArticle.CREATOR);
        this.country = in.readString();
        this.language = in.readString();
        // requestCode is read last because it is written last; the int is carried unchanged.
        this.requestCode = in.readInt();
    }

    public static final Creator<EventHubiiListResponse> CREATOR = new Creator<EventHubiiListResponse>() {
        @Override
        public EventHubiiListResponse createFromParcel(Parcel source) {
            return new EventHubiiListResponse(source);
        }

        @Override
        public EventHubiiListResponse[] newArray(int size) {
            return new EventHubiiListResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
