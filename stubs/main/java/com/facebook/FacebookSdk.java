// Stand-in for the Facebook SDK core (com.facebook.FacebookSdk; not used for real, as the real one
// needs an app id and goes on the network): initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
