/*
 * Device list variant for a Wi-Fi network that is not connected: it returns the SSID given at
 * construction, reports itself as offline and overrides the log tag used by DeviceListAdapter.
 */
package com.sybelia.network.adapter;

import android.content.Context;

public final class OfflineWifiItem extends DeviceListAdapter {
	
	private String ssid = null;
	
	public OfflineWifiItem(Context context, String ssid) {
		super(context);
		this.ssid = ssid;
	}
	
	@Override
	public String getSSID() {
		return ssid;
	}
	
	@Override
	public boolean isOnline() {
		return false;
	}
	
	@Override
	public String getLogTag() {
		return "蹭网离线页";
	}
}
