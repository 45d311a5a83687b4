/*
 * Password dialog opened from WifiItemClickListener. Its onclick turns the entered password into a
 * configuration and starts connecting. It marks the attempt as started by the user and records the
 * tapped item as connectingItem, so onConnected can match it. It then caches the configuration in
 * configMap, stores the password under the item's BSSID and refreshes the list.
 */
package com.sybelia.network.callback;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.dialog.WifiDetailDialog;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.manager.WifiHelper;

final class WifiPasswordDialog extends WifiDetailDialog {
    WifiPasswordDialog(WifiItemClickListener listener, Context context, WifiInfo2 info) {
        super(context, info);
        owner = listener;
    }

    @Override
    public final void onclick(WifiInfo2 info, String password, int securityMode) {
        // Nothing happens if the fragment is no longer visible.
        if (owner.fragment.isVisible()) {
            WifiConfiguration config = owner.fragment.wifiHelper.createWifiInfo(info.getSsid(), password, info.getEncryptionMode());
            owner.fragment.userConnecting = true;
            owner.fragment.connecting = true;
            owner.fragment.connected = false;
            String ssid = owner.fragment.wifiHelper.getConnectionInfo().getSSID();
            String status = owner.fragment.getString(R.string.tools_bar_wifi_connecting);
            owner.fragment.updateStatusText(ssid, status);
            // isNew is true unless the item's last connect state or last encryption mode is 1. For
            // example, lastConnectState 1 makes it false, so connectNetwork is used instead of
            // connectNetworkAndDeleteOldConfi.
            owner.fragment.connectWifi(config, 1,
                    (info == null || info.getLastConnectState() == null || info.getLastConnectState() != 1)
                    && (info == null || info.getLastEncryptionMode() == null || info.getLastEncryptionMode() != 1));
            owner.fragment.connectingItem = info;
            owner.fragment.setCheckButtonState(false);
            owner.fragment.wifiHelper.startScan();
            info.setPassWord(password);
            owner.fragment.configMap.put(WifiHelper.removeQuotedString(config.SSID), config);

            if (owner.fragment.getActivity() != null) {
                WifiConfigManager.getInstance(owner.fragment.getActivity().getApplicationContext())
                        .updatePassword(info.getBssid(), info.getPassWord());
            }

            owner.fragment.refreshListView();
        }
    }

    final WifiItemClickListener owner;
}
