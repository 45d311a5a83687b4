/*
 * Publishes three lists, built on the fragment's worker thread, into wifiItems, the list behind
 * listAdapter, on the UI thread. Each non-empty group is preceded by a label item, in the order
 * free, public, password needed. Then the pull-to-refresh spinner stops and the adapter is
 * notified.
 */
package com.sybelia.network.callback;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;

import java.util.List;

final class ShowWifiListRunnable implements Runnable {

    @Override
    public final void run() {
        // The list is cleared before the activity check, so with a finishing activity wifiItems is
        // left empty and the adapter is not notified.
        fragment.wifiItems.clear();
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            WifiInfo2 label;
            // Example: 2 free, 0 public and 3 secured items give 1+2+1+3 = 7 rows, and the public
            // label is skipped.
            if (freeItems.size() > 0) {
                label = new WifiInfo2();
                label.setIsLabel(true);
                label.setLabelText(fragment.getString(R.string.free_wifi));
                fragment.wifiItems.add(label);
                fragment.wifiItems.addAll(freeItems);
            }

            if (publicItems.size() > 0) {
                label = new WifiInfo2();
                label.setIsLabel(true);
                label.setLabelText(fragment.getString(R.string.public_wifi));
                fragment.wifiItems.add(label);
                fragment.wifiItems.addAll(publicItems);
            }

            if (secureItems.size() > 0) {
                label = new WifiInfo2();
                label.setIsLabel(true);
                label.setLabelText(fragment.getString(R.string.password_needed));
                fragment.wifiItems.add(label);
                fragment.wifiItems.addAll(secureItems);
            }

            fragment.refreshLayout.setRefreshing(false);
            fragment.listAdapter.notifyDataSetChanged();
        }
    }

    ShowWifiListRunnable(WifiConnectFragment wifiConnectFragment, List freeItems, List publicItems, List secureItems) {
        this.fragment = wifiConnectFragment;
        this.freeItems = freeItems;
        this.publicItems = publicItems;
        this.secureItems = secureItems;
    }

    final List freeItems;
    final WifiConnectFragment fragment;
    final List publicItems;
    final List secureItems;
}
