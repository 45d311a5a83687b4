// Stand-in for the Facebook Audience Network SDK internals (not served): the callbacks a
// DisplayAdController reports to the ad that owns it. Each does nothing unless overridden.
package com.facebook.ads.internal;

import android.view.View;

public abstract class AdControllerListener {
    public void onAdLoaded() {
    }

    public void onError(AdErrorWrapper errorWrapper) {
    }

    public void onAdViewLoaded(View view) {
    }

    public void onAdClicked() {
    }

    public void onLoggingImpression() {
    }

    public void onInterstitialDisplayed() {
    }

    public void onInterstitialDismissed() {
    }
}
