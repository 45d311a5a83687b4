/*
 * Header for the device list that shows either a scanning message or how long ago the given
 * network was last scanned. The timestamp from DeviceDatabase is kept as the tag of the time
 * TextView and re-read on each refresh.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.utils.AppUtils;

public class DeviceListHeaderView extends LinearLayout {

	private TextView timeText;
	private boolean scanning = false;
	
	private View scanTimeLayout;
	public DeviceListHeaderView(Context context) {
		super(context);
		inflate(context, R.layout.layout_devices_list_header, this);

		timeText = (TextView) findViewById(R.id.tv_scan_time);
		scanTimeLayout = findViewById(R.id.ll_scan_time);
	}

	public void reloadResultTime(String BSSID, String SSID) {
		long time = DeviceDatabase.getInstance(getContext()).getLastUpdateTime(SSID, BSSID);
		
		timeText.setTag(time);
		updateResultTime();
	}
	
	public long getLastUpdateTime()
	{
		// Unboxes the tag, so reloadResultTime must have stored a time first.
		return (Long) timeText.getTag();
	}
	
	public void updateResultTime()
	{
		// While scanning, the text set by setStatus is kept.
		if(scanning)
			return;
		
		long time = 0;
		try{
			// A missing tag leaves time at 0, which shows the scan-complete text.
			time = (Long) timeText.getTag();
		}catch(Exception e){}
		
		if(time > 0){
			String timeStr = getResources().getString(R.string.device_title_last_scan) 
					+ AppUtils.getDuringTime(getContext(), time);
			timeText.setText(timeStr);
		}else{
			timeText.setText(R.string.scan_complete);
		}
	}

	public void setStatus(boolean status) {
		
		scanning = status;
		if (status) {
			timeText.setText(R.string.scanning);
		} else {
			updateResultTime();
		}
	}
	
}
