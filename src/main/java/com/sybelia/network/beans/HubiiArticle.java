/*
 * Carries one article (id, header, excerpt, image, published text, publication name) and can be
 * passed between Android components as a Parcelable. initPublishedTime turns the published string
 * into epoch milliseconds through a GMT formatter, leaving 0 when the string is absent or does not
 * parse. writeToParcel and the Parcel constructor must read and write fields in the same order,
 * because CREATOR rebuilds instances through that constructor.
 */
package com.sybelia.network.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HubiiArticle implements Parcelable {
    /**
     * The pattern reads the trailing Z as a literal character, so the instance initializer sets
     * GMT; without it, times would be read in the device zone.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ENGLISH) {
        {
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    };

    public String ArticleId;
    public String Header;
    public String Excerpt;
    public HubiiImage Image;
    public String Published;
    public long PublishedTime = 0;
    public String PublicationName;

    /**
     * An image whose url is null or empty counts as no image.
     */
    public boolean hasImage() {
        return Image != null && !TextUtils.isEmpty(Image.url);
    }

    /**
     * PublishedTime is not derived automatically, so this must be called after Published is set;
     * null or a non-matching string leaves 0.
     */
    public void initPublishedTime() {
        if (Published == null) {
            PublishedTime = 0;
            return;
        }
        try {
            PublishedTime = dateFormatter.parse(Published).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            PublishedTime = 0;
        }
    }

    public HubiiArticle() {
    }

    /**
     * The reads must mirror the write order in writeToParcel field for field, or the values land
     * in the wrong fields.
     */
    protected HubiiArticle(Parcel in) {
        ArticleId = in.readString();
        Header = in.readString();
        Excerpt = in.readString();
        Image = in.readParcelable(HubiiImage.class.getClassLoader());
        Published = in.readString();
        PublishedTime = in.readLong();
        PublicationName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ArticleId);
        dest.writeString(Header);
        dest.writeString(Excerpt);
        dest.writeParcelable(Image, flags);
        dest.writeString(Published);
        dest.writeLong(PublishedTime);
        dest.writeString(PublicationName);
    }

    public static final Creator<HubiiArticle> CREATOR = new Creator<HubiiArticle>() {
        @Override
        public HubiiArticle createFromParcel(Parcel in) {
            return new HubiiArticle(in);
        }

        @Override
        public HubiiArticle[] newArray(int size) {
            return new HubiiArticle[size];
        }
    };
}
