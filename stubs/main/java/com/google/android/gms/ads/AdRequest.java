// Stand-in for Google Mobile Ads (AdMob, not served): an ad request, built by AdRequest.Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code the stand-in reports for every request: no ad to serve. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
