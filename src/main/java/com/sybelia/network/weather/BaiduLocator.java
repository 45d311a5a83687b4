/*
 * Wraps one Baidu LocationClient per instance. The constructor builds the client with a lazily
 * created default option, listeners are registered on it, and start and stop act only when the
 * client is not already in the wanted state. Changing the option stops a running client and leaves
 * restarting to the caller's start call.
 */
package com.sybelia.network.weather;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/** 
 * 百度Api封装 
 */
public final class BaiduLocator {
	private LocationClient locationClient = null;
    private LocationClientOption locationOption = null;
    private LocationClientOption defaultOption = null;
    /**
     * Guards creation, start and stop. It is per instance, so it serializes calls only on the same
     * locator.
     */
    private Object lock = new Object();
    
	public BaiduLocator(Context context) {
		synchronized (lock) {
            if (locationClient == null) {
            	locationClient = new LocationClient(context);
                locationClient.setLocOption(getDefaultLocationClientOption());
            }
        }
	}
	
	public final boolean registerListener(BDLocationListener listener) {
        boolean isSuccess = false;
        if (listener != null) {
        	locationClient.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }

	/**
	 * A running client is stopped before the new option is applied and is not restarted here. The
	 * option is also kept in locationOption.
	 */
	public final boolean setLocationOption(LocationClientOption option) {
        boolean isSuccess = false;
        if (option != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            
            locationOption = option;
            locationClient.setLocOption(option);
        }
        return isSuccess;
    }
	
	/**
	 * Builds the option once and returns the same object on every later call. It asks for high
	 * accuracy, bd09ll coordinates and a 3000 ms scan span, and requests the address, location
	 * description and POI list.
	 */
	public final LocationClientOption getDefaultLocationClientOption() {
        if (defaultOption == null) {
        	defaultOption = new LocationClientOption();
        	defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        	defaultOption.setCoorType("bd09ll");
        	defaultOption.setScanSpan(3000);
        	defaultOption.setIsNeedAddress(true);
        	defaultOption.setIsNeedLocationDescribe(true);
        	defaultOption.setNeedDeviceDirect(false);
        	defaultOption.setLocationNotify(false);
        	defaultOption.setIgnoreKillProcess(true);
        	defaultOption.setIsNeedLocationDescribe(true);
        	defaultOption.setIsNeedLocationPoiList(true);
        	defaultOption.SetIgnoreCacheException(false);
        }
        return defaultOption;
    }

	/**
	 * Start and stop both check isStarted under the lock, so repeated calls do nothing.
	 */
	public final void start() {
        synchronized (lock) {
            if (locationClient != null
                    && !locationClient.isStarted()) {
            	locationClient.start();
            }
        }
    }

    public final void stop() {
        synchronized (lock) {
            if (locationClient != null
                    && locationClient.isStarted()) {
            	locationClient.stop();
            }
        }
    }
}
