// Stand-in for the Facebook Audience Network SDK (not served): impression callback.
package com.facebook.ads;

public interface ImpressionListener {
    void onLoggingImpression(Ad ad);
}
