/*
 * Pull-to-refresh only starts a Wi-Fi scan. ShowWifiListRunnable stops the spinner later, once a
 * reload publishes the list.
 */
package com.sybelia.network.callback;

import android.support.v4.widget.SwipeRefreshLayout;

final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    public final void onRefresh() {
        fragment.wifiHelper.startScan();
    }

    SwipeRefreshListener(WifiConnectFragment wifiConnectFragment) {
        this.fragment = wifiConnectFragment;
    }

    final WifiConnectFragment fragment;
}
