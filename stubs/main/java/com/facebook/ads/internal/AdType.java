// Stand-in for the Facebook Audience Network SDK internals (not served): the kind of request.
package com.facebook.ads.internal;

public enum AdType {
    ADS
}
