/*
 * Restores the header from the stored networkType. onPasswordError posts it one second after
 * showing the failure text, and it runs without an activity check.
 */
package com.sybelia.network.callback;

final class RetryNetworkStateRunnable implements Runnable {
    RetryNetworkStateRunnable(WifiConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.setNetworkState(fragment.networkType);
    }

    final WifiConnectFragment fragment;
}
