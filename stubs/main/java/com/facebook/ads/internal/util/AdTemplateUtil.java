// Stand-in for the Facebook Audience Network SDK internals (not served): maps an AdSize to its
// request template.
package com.facebook.ads.internal.util;

import com.facebook.ads.AdSize;
import com.facebook.ads.internal.AdTemplate;

public final class AdTemplateUtil {

    private AdTemplateUtil() {
    }

    /**
     * The default size (0x0), and any size not listed, is the interstitial template.
     */
    public static AdTemplate fromAdSize(AdSize adSize) {
        if (AdSize.BANNER_320_50.equals(adSize)) {
            return AdTemplate.BANNER_320_50;
        }
        if (AdSize.BANNER_HEIGHT_50.equals(adSize)) {
            return AdTemplate.BANNER_HEIGHT_50;
        }
        if (AdSize.BANNER_HEIGHT_90.equals(adSize)) {
            return AdTemplate.BANNER_HEIGHT_90;
        }
        if (AdSize.RECTANGLE_HEIGHT_250.equals(adSize)) {
            return AdTemplate.RECTANGLE_HEIGHT_250;
        }
        return AdTemplate.INTERSTITIAL;
    }
}
