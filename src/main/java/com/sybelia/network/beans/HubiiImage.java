/*
 * Value object that can travel between components as a Parcelable. writeToParcel and the Parcel
 * constructor form a pair: url, then width, then height, read back in the order they were written.
 */
package com.sybelia.network.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cover image of a Hubii article; Gson fills url, width and height from the "Image" object of the
 * article list, HubiiDatabase builds it from the stored url.
 */
public class HubiiImage implements Parcelable {

    public String url;
    public int width;
    /**
     * Both stay 0 when the image is built from a url alone.
     */
    public int height;

    public HubiiImage() {
    }

    public HubiiImage(String url) {
        this.url = url;
    }

    /**
     * Read order must match writeToParcel.
     */
    protected HubiiImage(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * The Android framework looks up this static field to rebuild instances from a Parcel.
     */
    public static final Creator<HubiiImage> CREATOR = new Creator<HubiiImage>() {
        @Override
        public HubiiImage createFromParcel(Parcel in) {
            return new HubiiImage(in);
        }

        @Override
        public HubiiImage[] newArray(int size) {
            return new HubiiImage[size];
        }
    };
}
