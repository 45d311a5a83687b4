/*
 * Reports whether reading app usage stats is blocked for this app. It asks AppOpsManager for the
 * mode of the usage-stats operation under this process's uid and package name. A mode other than
 * allowed, a missing service or any exception all count as blocked.
 */
package com.sybelia.network.utils.usagestats;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Usage-access (PACKAGE_USAGE_STATS) checks for reading the foreground app on API 21+.
 */
public final class UsageStatsUtils {

    /**
     * True while the user has not granted usage access to this app, so UsageStatsManager answers
     * with an empty list and the caller has to fall back to the running processes. Before API 21
     * there is no usage access at all, which also counts as blocked.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean UsagetatsPermissionIsBlocking(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return true;
            }
            // The NoThrow variant hands back a mode instead of throwing when the check is refused.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED returns false, so MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all
            // report blocked here.
            return mode != AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // After the stack trace, control falls through to the final return, so a failure reads
            // as blocked.
            e.printStackTrace();
        }
        return true;
    }
}
