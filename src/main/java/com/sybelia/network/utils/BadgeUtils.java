/*
 * Sets or clears the number badge on this app's launcher icon by broadcasting the count with the
 * package and class of the activity the launcher starts. Nothing is stored and no result is
 * returned; if the app has no launcher activity, or the broadcast throws, no badge is set.
 */
package com.sybelia.network.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The number badge on the app's launcher icon, set with the launcher badge broadcast
 * (android.intent.action.BADGE_COUNT_UPDATE) that launchers supporting badges listen to.
 */
public final class BadgeUtils {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Shows the count on the icon; 0 removes the badge.
     */
    public static void setBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        // Negative counts are clamped to 0, which clears the badge.
        if (count < 0) {
            count = 0;
        }
        // Without a launcher activity there is no icon to badge, so no broadcast is sent.
        ComponentName launcher = getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        // The package and class name say which icon gets the badge.
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        try {
            // A failed broadcast is only logged and does not reach the caller.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }

    /**
     * The activity the launcher starts for this app, or null when there is none.
     */
    private static ComponentName getLauncherComponent(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}
