/*
 * Helpers for the system UI and device state, with no shared state. The two status bar methods
 * pick a path by API level: from Lollipop the window draws the bar background itself and gets an
 * explicit colour, on KitKat only the translucent flag is set, and older versions are left
 * unchanged. isStopHighStat checks the current local hour against a span of hours. isVpnConnecting
 * scans all networks for a VPN transport.
 */
package com.sybelia.network.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

/**
 * Status bar colouring, and two checks about the system state.
 */
public final class StatusBarUtils {

    /**
     * Lets the activity's content run behind a transparent status bar.
     */
    public static void translucentStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag would lay a system shade over the colour, and setStatusBarColor
            // takes effect only with DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN lets content extend under the bar, and LAYOUT_STABLE keeps the
            // insets from changing when the bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Alpha 0, so the content underneath shows through.
            window.setStatusBarColor(0x00000000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Paints the status bar in the colour (before Lollipop only the translucent bar is possible).
     */
    public static void setTranslucentStatusBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // No layout flags are set here, so the content stays below the bar, which shows the
            // given colour.
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * True during the night hours from startHour (inclusive) to endHour (exclusive), when the
     * frequent background statistics stop; e.g. (1, 6) holds from 01:00 to 05:59.
     */
    public static boolean isStopHighStat(int startHour, int endHour) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Equal hours give an empty span, so (3, 3) is always false. For a span over midnight,
        // (23, 5) is true at 23:30 and false at 05:00.
        if (startHour <= endHour) {
            return hour >= startHour && hour < endHour;
        }
        // A span over midnight, e.g. (23, 5).
        return hour >= startHour || hour < endHour;
    }

    /**
     * True while a VPN network is connected or connecting.
     */
    public static boolean isVpnConnecting(Context context) {
        if (context == null) {
            return false;
        }
        // Any exception gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // Every network is checked, not only the active one.
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        NetworkInfo info = cm.getNetworkInfo(network);
                        // A VPN network without NetworkInfo counts as connected.
                        if (info == null || info.isConnectedOrConnecting()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
