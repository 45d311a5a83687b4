/*
 * Parcelable request event with a type, a country, a language, a requestCode and an articleId. The
 * constructor that takes values is private, so createListRequest is the only way shown to build
 * one. It always makes type 1 with a null articleId. getLog renders every field into one line of
 * text.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventHubiiRequest implements Parcelable {

    /**
     * Starts at 1. Only the Parcel constructor can give it another value, and getType is the only
     * way to read it.
     */
    private int type = 1;
    public String country;
    public String language;
    public String articleId;

    public int requestCode;

    /**
     * Example: createListRequest("US", "en", 3) makes type 1, country "US", language "en",
     * requestCode 3 and articleId null.
     */
    public static EventHubiiRequest createListRequest(String country, String lang, int requestCode) {
        return new EventHubiiRequest(country, lang, requestCode);
    }

    private EventHubiiRequest(String country, String lang, int requestCode) {
        this.country = country;
        this.language = lang;
        this.requestCode = requestCode;
        articleId = null;
        type = 1;
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is type, country, language, requestCode, articleId, which is not the order
        // the fields are declared in. The Parcel constructor must read in this same order.
        dest.writeInt(this.type);
        dest.writeString(this.country);
        dest.writeString(this.language);
        dest.writeInt(this.requestCode);
        dest.writeString(this.articleId);
    }

    protected EventHubiiRequest(Parcel in) {
        this.type = in.readInt();
        this.country = in.readString();
        this.language = in.readString();
        this.requestCode = in.readInt();
        this.articleId = in.readString();
    }

    public static final Creator<EventHubiiRequest> CREATOR = new Creator<EventHubiiRequest>() {
        @Override
        public EventHubiiRequest createFromParcel(Parcel source) {
            return new EventHubiiRequest(source);
        }

        @Override
        public EventHubiiRequest[] newArray(int size) {
            return new EventHubiiRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLog() {
        // String concatenation prints null fields as "null". For example, createListRequest("US",
        // "en", 3) gives "type:1 ,country:US ,language:en ,requestCode:3 ,articleId:null".
        return "type:" + type + " ,country:" + country + " ,language:" + language + " ,requestCode:" + requestCode + " ,articleId:" + articleId;
    }
}
