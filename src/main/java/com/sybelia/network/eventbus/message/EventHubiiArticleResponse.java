/*
 * Parcelable event holding a success flag, an article id and an article body. Its only constructor
 * reads these values from a Parcel. That means instances come from CREATOR, and the fields can be
 * set afterwards because they are public.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventHubiiArticleResponse implements Parcelable {
    public boolean success;
    public String articleId;
    public String articleBody;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is success as a byte, then articleId, then articleBody; the constructor
        // below reads them back in that same order.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.articleId);
        dest.writeString(this.articleBody);
    }

    protected EventHubiiArticleResponse(Parcel in) {
        this.success = in.readByte() != 0;
        this.articleId = in.readString();
        // Either string comes back null if it was null when written.
        this.articleBody = in.readString();
    }

    public static final Creator<EventHubiiArticleResponse> CREATOR = new Creator<EventHubiiArticleResponse>() {
        @Override
        public EventHubiiArticleResponse createFromParcel(Parcel source) {
            return new EventHubiiArticleResponse(source);
        }

        @Override
        public EventHubiiArticleResponse[] newArray(int size) {
            return new EventHubiiArticleResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
