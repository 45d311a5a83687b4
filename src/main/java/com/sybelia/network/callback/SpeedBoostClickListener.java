/*
 * Handles taps on the header's check button. While the activity is alive it opens the speed-boost
 * screen, hides the red tip on the button text and logs an analytics event through FlurryAgent.
 */
package com.sybelia.network.callback;

import android.view.View;

import com.sybelia.network.activity.ActivityIntents;
import com.flurry.android.FlurryAgent;

final class SpeedBoostClickListener implements View.OnClickListener {
    SpeedBoostClickListener(WifiConnectFragment wifiConnectFragment) {
        this.fragment = wifiConnectFragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            ActivityIntents.toSpeedBoost(fragment.getActivity(), false);
            fragment.startCheckText.setShowRedTip(false);
            FlurryAgent.logEvent("网速优化--WiFi连接页");
        }

    }

    final WifiConnectFragment fragment;
}
