// Stand-in for the Facebook Audience Network SDK (not served): the common ad interface, with the
// two members the app's ad classes implement.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
