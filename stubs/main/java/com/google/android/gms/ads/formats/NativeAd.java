// Stand-in for Google Mobile Ads (AdMob, not served): the base of the native ad formats, with its
// image asset.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        /**
         * The library's Image also has getUri and getScale.
         */
        public abstract Drawable getDrawable();
    }
}
