// Stand-in for the Facebook Audience Network SDK internals (not served): where an ad is placed.
package com.facebook.ads.internal.placement;

public enum AdPlacementType {
    INTERSTITIAL
}
