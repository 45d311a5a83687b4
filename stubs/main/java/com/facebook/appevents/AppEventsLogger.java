// Stand-in for the Facebook SDK app-event logger (com.facebook.appevents.AppEventsLogger): no-op
// app activation tracking.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
