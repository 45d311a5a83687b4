// Stand-in for the lib.common.log.Logger log helper (not served): debug lines go to
// android.util.Log.
package lib.common.log;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
