// Stand-in for the Facebook Audience Network SDK internals (not served): carries an AdError from a
// controller to its ad.
package com.facebook.ads.internal;

import com.facebook.ads.AdError;

public final class AdErrorWrapper {
    private final AdError adError;

    public AdErrorWrapper(AdError adError) {
        this.adError = adError;
    }

    public AdError getAdError() {
        return adError;
    }
}
