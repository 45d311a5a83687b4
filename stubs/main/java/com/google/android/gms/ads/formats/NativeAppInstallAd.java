// Stand-in for Google Mobile Ads (AdMob, not served): the app-install native ad format and its
// load listener. The stand-in loader never delivers one.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    /**
     * The library also offers price, store and star rating getters.
     */
    public abstract List<NativeAd.Image> getImages();
}
