/*
 * Device list for the connected Wi-Fi network: it reads the SSID from the header holder, always
 * uses online colors, and reports the row count to the header each time the list asks for the
 * count.
 */
package com.sybelia.network.adapter;

import android.content.Context;

import com.sybelia.network.utils.DeviceHeaderHolder;

public final class WifiDeviceAdapter extends DeviceListAdapter {

    final DeviceHeaderHolder networkInfo;

    public WifiDeviceAdapter(Context context,DeviceHeaderHolder networkInfo) {
        super(context);
		this.networkInfo = networkInfo;
	}

    @Override
    public final String getSSID() {
        // Returns null when no header holder was given.
        return networkInfo != null ? networkInfo.getSSID() : null;
    }
    
    @Override
    public final boolean isOnline() {
        return true;
    }
    
    @Override
    public final String getLogTag(){
    	return "蹭网检测";
    }
    
    @Override
	public final int getCount() {
		// Reports the count as a side effect on every call, so the header stays in step with the
		// rows.
		int count = super.getCount();
		networkInfo.setOnlineCount(count);
		return count;
    }
}
