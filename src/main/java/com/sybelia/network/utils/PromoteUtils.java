/*
 * Opens a promoted app or its store page. A promotion type maps to a package name.
 * switchPreomoteApp then tries, in order, the app's own launch intent, the Play Store app's market
 * link and the Play Store web page, and stops at the first one that starts. Unknown types and a
 * null context do nothing.
 */
package com.sybelia.network.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sybelia.network.utils.share.GooglePlayLinks;

/**
 * Promotion of another app from the home page.
 */
public final class PromoteUtils {

    /**
     * Promotion 1: "PC", the cleaner app (the first of KnownAppLists.cleanerPackages).
     */
    public static final int PROMOTE_CLEANER = 1;

    private static String getPromotePackage(int type) {
        // Unknown types give null, which makes switchPreomoteApp return at once.
        switch (type) {
            case PROMOTE_CLEANER:
                return "com.lionmobi.powerclean";
            default:
                return null;
        }
    }

    /**
     * Switches to the promoted app: opens it when it is installed and openIfInstalled is set,
     * otherwise its Play Store page (the Play Store app, or the web page without it).
     */
    public static void switchPreomoteApp(Context context, int type, boolean openIfInstalled) {
        String packageName = getPromotePackage(type);
        if (context == null || packageName == null) {
            return;
        }
        if (openIfInstalled && AppUtils2.checkPackage(packageName, context)) {
            // This is null when the package has no launcher activity, and then the store page
            // opens instead.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                // NEW_TASK is required because the context need not be an activity.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(launch);
                    return;
                } catch (ActivityNotFoundException e) {
                    // Fall through to the store page.
                }
            }
        }
        // The market scheme is handled by the Play Store app. Without that app, startActivity
        // throws ActivityNotFoundException and the web page is tried.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, GooglePlayLinks.getGooglePlay(packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // With no browser either, nothing opens and no error is raised.
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
