/*
 * Drives the system app-details page through accessibility events, one app at a time. A flag in
 * preferences gates every event; while it is set, step 0 looks in settings windows for the
 * force-stop button and step 1 for the dialog's OK button. Finishing clears both the flag and the
 * step, goes back and broadcasts locally, so the caller must set the flag again before opening the
 * next app's page.
 */
package com.sybelia.network.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sybelia.network.utils.LogUtil;

import java.util.List;

/**
 * Stops the apps of a power boost on the system app-details page: while "cando" is set it presses
 * the force-stop button and then the OK button of the confirmation, and tells the registered
 * receivers that the app is done.
 */
public class PowerAccessibilityService extends AccessibilityService {

    static final String ACTION_APP_STOPPED = "com.sybelia.network.action.POWER_BOOST_APP_STOPPED";
    static final String PREF_NAME = "power_boost_pref";
    static final String KEY_CANDO = "power_boost_cando";
    static final String SETTINGS_PACKAGE = "com.android.settings";

    /** Ids of the force-stop button on the details page across Android versions. */
    static final String[] FORCE_STOP_IDS = {
            "com.android.settings:id/force_stop_button",
            "com.android.settings:id/right_button",
            "com.android.settings:id/button2"};
    /** The positive button of the confirmation dialog. */
    static final String[] CONFIRM_IDS = {"android:id/button1"};

    /** 0: waiting for the details page, 1: force stop pressed, waiting for the dialog. */
    private int step = 0;

    /**
     * The receiver hears each stopped app. PowerBoostWindow registers its receiver for the run.
     */
    public static void addCallback(Context context, BroadcastReceiver receiver) {
        // Local broadcasts reach receivers in this process only, and a receiver hears every stop
        // until removeCallback.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(ACTION_APP_STOPPED));
    }

    public static void removeCallback(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Allows or stops the clicking. It is kept in preferences so the service reads it in whatever
     * process it runs.
     */
    public static void setCando(Context context, boolean cando) {
        // commit() writes synchronously, so the flag is stored before this returns.
        context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CANDO, cando).commit();
    }

    static boolean isCando(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CANDO, false);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        step = 0;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Checked on every event, so clearing the flag resets the step and stops all clicking at
        // once.
        if (event == null || !isCando(this)) {
            step = 0;
            return;
        }
        if (event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        // The node tree of the active window, not of the event's source; without one the event is
        // ignored.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        try {
            // Step 0 acts only on settings windows; step 1 does not check the package and clicks
            // the first matching OK button in whichever window is active.
            if (step == 0 && SETTINGS_PACKAGE.equals(packageName)) {
                // Buttons are looked up by id first; the localized label is only a fallback.
                AccessibilityNodeInfo forceStop = findButton(root, FORCE_STOP_IDS, settingsText("force_stop"));
                if (forceStop == null) {
                    return;
                }
                // A disabled force-stop button is taken as an app already stopped, so it is
                // reported without any click.
                if (forceStop.isEnabled()) {
                    forceStop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    // The click opens the dialog asynchronously; a later event finds its OK
                    // button.
                    step = 1;
                } else {
                    // Already stopped: nothing to confirm.
                    appStopped();
                }
            } else if (step == 1) {
                AccessibilityNodeInfo ok = findButton(root, CONFIRM_IDS, settingsText("dlg_ok"));
                // A missing or disabled OK button leaves step at 1 until a later event finds it.
                if (ok != null && ok.isEnabled()) {
                    ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    appStopped();
                }
            }
        } catch (Exception e) {
            LogUtil.e("PowerAccessibilityService", e.toString());
        }
    }

    /**
     * Goes back from the details page and reports the app as stopped.
     */
    private void appStopped() {
        step = 0;
        setCando(this, false);
        // Back leaves the details page before the receivers are told.
        performGlobalAction(GLOBAL_ACTION_BACK);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_APP_STOPPED));
    }

    private static AccessibilityNodeInfo findButton(AccessibilityNodeInfo root, String[] ids, String text) {
        for (String id : ids) {
            // Takes the first node of the first id that matches anything, so earlier ids win over
            // later ones.
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(id);
            if (nodes != null && !nodes.isEmpty()) {
                return nodes.get(0);
            }
        }
        // A text search may return labels that are not buttons; only a clickable node is accepted.
        if (!TextUtils.isEmpty(text)) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            if (nodes != null) {
                for (AccessibilityNodeInfo node : nodes) {
                    if (node.isClickable()) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The label the settings app shows for the given string name, in the device language.
     */
    private String settingsText(String name) {
        try {
            Resources res = getPackageManager().getResourcesForApplication(SETTINGS_PACKAGE);
            // getIdentifier gives 0 for an unknown name, then null is returned and findButton
            // skips its text search.
            int id = res.getIdentifier(name, "string", SETTINGS_PACKAGE);
            return id == 0 ? null : res.getString(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {
        // An interruption restarts at step 0 but leaves the flag as it is.
        step = 0;
    }
}
