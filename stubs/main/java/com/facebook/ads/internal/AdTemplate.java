// Stand-in for the Facebook Audience Network SDK internals (not served): the layout template an ad
// request asks for, chosen from the ad size by AdTemplateUtil.
package com.facebook.ads.internal;

public enum AdTemplate {
    INTERSTITIAL,
    BANNER_320_50,
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90,
    RECTANGLE_HEIGHT_250
}
