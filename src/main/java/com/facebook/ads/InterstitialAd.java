/*
 * Loads and shows an interstitial ad through a DisplayAdController and forwards the controller's
 * events to the app's InterstitialAdListener. Each loadAd replaces any previous controller with a
 * new one and attaches a callback object that sets the adLoaded and displayed flags. Calls must
 * follow an order: loadAd, then wait for onAdLoaded, then show, then wait for dismissal before the
 * next loadAd, because loadAd throws while an ad is displayed. Dismissal and destroy both release
 * the controller.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.internal.AdControllerListener;
import com.facebook.ads.internal.AdErrorWrapper;
import com.facebook.ads.internal.AdTemplate;
import com.facebook.ads.internal.AdType;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.placement.AdPlacementType;
import com.facebook.ads.internal.util.AdTemplateUtil;

public final class InterstitialAd implements Ad {
    private static final AdType AD_TYPE = AdType.ADS;
    private final Context context;
    private final String placementId;
    private InterstitialAdListener adListener;
    private ImpressionListener loggingListener;
    private DisplayAdController interstitialAdapter;
    /**
     * True only between the controller's onAdLoaded and the next show, loadAd or destroy.
     */
    private boolean adLoaded;
    /**
     * Set by show and cleared only by onInterstitialDismissed; while it is true, loadAd is
     * refused.
     */
    private boolean displayed;

    public InterstitialAd(Context context, String str) {
        this.context = context;
        this.placementId = str;
    }

    public final void destroy() {
        this.adLoaded = false;
        if (this.interstitialAdapter != null) {
            this.interstitialAdapter.destroy();
            this.interstitialAdapter = null;
        }
    }

    public final boolean isAdLoaded() {
        return this.adLoaded;
    }

    public final void loadAd() {
        // Cleared before the displayed check, so even a rejected call leaves the ad marked as not
        // loaded.
        this.adLoaded = false;
        if (this.displayed) {
            throw new IllegalStateException("InterstitialAd cannot be loaded while being displayed. Make sure your adapter calls adapterListener.onInterstitialDismissed().");
        }
        // The old controller is destroyed before it is replaced, so at most one controller is live
        // for this ad.
        if (this.interstitialAdapter != null) {
            this.interstitialAdapter.destroy();
            this.interstitialAdapter = null;
        }
        AdSize bannerAdSize = AdSize.BANNER_DEFAULT;
        // The template and the size both come from BANNER_DEFAULT (0 by 0) and are paired with the
        // INTERSTITIAL placement type.
        AdTemplate template = AdTemplateUtil.fromAdSize(AdSize.BANNER_DEFAULT);
        this.interstitialAdapter = new DisplayAdController(this.context, this.placementId, template, AdPlacementType.INTERSTITIAL, bannerAdSize, AD_TYPE, 1, true);
        this.interstitialAdapter.setListener(new AdControllerListener() {
            @Override
            public final void onAdLoaded() {
                InterstitialAd.this.adLoaded = true;
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdLoaded(InterstitialAd.this);
                }
            }

            @Override
            public final void onError(AdErrorWrapper errorWrapper) {
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onError(InterstitialAd.this, errorWrapper.getAdError());
                }
            }

            @Override
            public final void onAdViewLoaded(View view) {
            }

            @Override
            public final void onAdClicked() {
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdClicked(InterstitialAd.this);
                }
            }

            @Override
            public final void onLoggingImpression() {
                if (InterstitialAd.this.loggingListener != null) {
                    InterstitialAd.this.loggingListener.onLoggingImpression(InterstitialAd.this);
                }

                // Also notifies adListener if it implements ImpressionListener, but skips it when
                // it is the same object as loggingListener, so one impression is not reported
                // twice to one object.
                if (InterstitialAd.this.adListener instanceof ImpressionListener && InterstitialAd.this.adListener != InterstitialAd.this.loggingListener) {
                    ((ImpressionListener) InterstitialAd.this.adListener).onLoggingImpression(InterstitialAd.this);
                }
            }

            @Override
            public final void onInterstitialDisplayed() {
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }

            @Override
            public final void onInterstitialDismissed() {
                // Clearing displayed here is what allows loadAd again, and the spent controller is
                // released before the app hears of the dismissal.
                InterstitialAd.this.displayed = false;
                if (InterstitialAd.this.interstitialAdapter != null) {
                    InterstitialAd.this.interstitialAdapter.destroy();
                    InterstitialAd.this.interstitialAdapter = null;
                }

                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        // The listener is attached before loading starts, so load callbacks find it in place.
        this.interstitialAdapter.loadAd();
    }

    public final void setAdListener(InterstitialAdListener interstitialAdListener) {
        this.adListener = interstitialAdListener;
    }

    /**
     * Without a loaded ad, the listener gets INTERNAL_ERROR and the method returns false without
     * touching the controller.
     */
    public final boolean show() {
        boolean z = true;
        if (!this.adLoaded) {
            if (this.adListener != null) {
                this.adListener.onError(this, AdError.INTERNAL_ERROR);
            }
            z = false;
        } else {
            // adLoaded is only set by this controller's onAdLoaded, and destroy clears adLoaded.
            this.interstitialAdapter.showAd();
            this.displayed = true;
            // Clearing the flag makes a second show without a new load fail.
            this.adLoaded = false;
        }
        return z;
    }
}
