/*
 * Reapplies the fragment's stored networkType to the header on the UI thread, where onDisabled
 * posts it, and does nothing once the activity is gone or finishing.
 */
package com.sybelia.network.callback;

final class RefreshNetworkStateRunnable implements Runnable {
    @Override
    public final void run() {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.setNetworkState(fragment.networkType);
        }

    }

    RefreshNetworkStateRunnable(WifiConnectFragment wifiConnectFragment) {
        this.fragment = wifiConnectFragment;
    }

    final WifiConnectFragment fragment;
}
