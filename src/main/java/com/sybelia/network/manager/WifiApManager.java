/*
 * Reads and switches off the portable hotspot through WifiManager methods looked up by name at run
 * time, so every failure quietly yields the off answer. isWifiApEnabled asks the platform flag
 * first and the state second, and closeWifiAp relies on it before trying two ways to stop the
 * hotspot.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Portable hotspot (soft AP) helper. The AP calls of WifiManager are hidden from apps, so they are
 * reached by reflection; any failure counts as "hotspot off" and is never thrown to the caller.
 */
public final class WifiApManager {

	/**
	 * AP states as sent in the "wifi_state" extra of WIFI_AP_STATE_CHANGED.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;

	private final WifiManager wifiManager;

	public WifiApManager(Context context) {
		// The application context, so the manager holds no activity.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * One of the WIFI_AP_STATE_* values; WIFI_AP_STATE_DISABLED when the state cannot be read.
	 */
	public final int getWifiApState() {
		if (wifiManager != null) {
			try {
				// getMethod finds public methods only; a missing method or a throwing invocation
				// is caught as Throwable.
				Method method = wifiManager.getClass().getMethod("getWifiApState");
				Object state = method.invoke(wifiManager);
				if (state instanceof Integer) {
					return (Integer) state;
				}
			} catch (Throwable e) {
			}
		}
		return WIFI_AP_STATE_DISABLED;
	}

	/**
	 * true while the hotspot is on or turning on.
	 */
	public final boolean isWifiApEnabled() {
		if (wifiManager != null) {
			try {
				Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
				Object enabled = method.invoke(wifiManager);
				// A false or non-Boolean answer is not final: the AP state is read as a second
				// opinion.
				if (enabled instanceof Boolean && (Boolean) enabled) {
					return true;
				}
			} catch (Throwable e) {
			}
		}
		int state = getWifiApState();
		return state == WIFI_AP_STATE_ENABLING || state == WIFI_AP_STATE_ENABLED;
	}

	/**
	 * Turns the hotspot off before Wi-Fi is switched on, since both cannot run at once. Tries the
	 * old setWifiApEnabled(config, false) and then stopSoftAp(); does nothing when the hotspot is
	 * already off or neither call is allowed.
	 */
	public final void closeWifiAp() {
		if (wifiManager == null || !isWifiApEnabled()) {
			return;
		}
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// A null configuration with false asks to disable; success returns here, so stopSoftAp
			// is tried only when this call throws.
			method.invoke(wifiManager, null, false);
			return;
		} catch (Throwable e) {
		}
		try {
			Method method = wifiManager.getClass().getMethod("stopSoftAp");
			method.invoke(wifiManager);
		} catch (Throwable e) {
		}
	}
}
