/*
 * Handles taps on rows of the fragment's Wi-Fi list. Rows with status 3 or 4 open the operation
 * menu. Other rows act by type: type 1 connects at once with a saved configuration, and types 2
 * and 3 open a WifiPasswordDialog. The connect path sets the fragment's connecting flags before
 * calling connectWifi, so updateStatusText and later callbacks see the attempt.
 */
package com.sybelia.network.callback;

import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.manager.WifiHelper;

final class WifiItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        if (fragment.getActivity() != null) {
            // Adapter positions count header views, so those are subtracted before indexing
            // wifiItems, and out-of-range positions are ignored.
            int position = i - fragment.wifiListView.getHeaderViewsCount();
            if (position >= 0 && position < fragment.wifiItems.size()) {
                WifiInfo2 item = fragment.wifiItems.get(position);
                if (item.getStatus() == 3 || item.getStatus() == 4) {
                    fragment.operationDialog.setData(fragment.getActivity(), item);
                    fragment.operationDialog.show();
                    return;
                }

                switch (item.getType()) {
                    case 1:
                        WifiConfiguration config = fragment.configMap.get(WifiHelper.removeQuotedString(item.getSsid()));
                        // With no saved configuration for the SSID, the tap does nothing.
                        if (config != null) {
                            fragment.setCheckButtonState(false);
                            String ssid = fragment.wifiHelper.getConnectionInfo().getSSID();
                            String status = fragment.getString(R.string.tools_bar_wifi_connecting);
                            fragment.connecting = true;
                            fragment.connected = false;
                            // The name shown is the current connection's SSID, not the tapped
                            // item's.
                            fragment.updateStatusText(ssid, status);
                            fragment.connectWifi(config, 2, false);
                        }
                        break;
                    case 2:
                    case 3:
                        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                            // Any open password dialog is dismissed first, so passwordDialog holds
                            // a single dialog.
                            if (fragment.passwordDialog != null && fragment.passwordDialog.isShowing()) {
                                fragment.passwordDialog.dismiss();
                            }

                            fragment.passwordDialog = new WifiPasswordDialog(this, fragment.getActivity(), item);
                            fragment.passwordDialog.show();
                            // The window width is set after show(), so the dialog spans
                            // screenWidth, the width read in onCreateView.
                            WindowManager.LayoutParams attributes = fragment.passwordDialog.getWindow().getAttributes();
                            attributes.width = fragment.screenWidth;
                            fragment.passwordDialog.getWindow().setAttributes(attributes);
                        }

                        return;
                    default:
                }
            }
        }

    }

    WifiItemClickListener(WifiConnectFragment wifiConnectFragment) {
        this.fragment = wifiConnectFragment;
    }

    final WifiConnectFragment fragment;
}
