/*
 * Wraps a Tray preferences store with typed get and set methods for strings, booleans, ints and
 * longs. Each getter returns the caller's default if the store throws, and each setter silently
 * drops the write on an exception, so callers never see storage errors.
 */
package com.sybelia.network.manager;

import android.content.Context;

public final class SettingManager {

	Context context;
	String prefsName;
	
	
	/**
	 * Leaves trayPrefs null, so only the Context constructor yields a usable instance.
	 */
	private SettingManager() {
		super();
	}
	
	/**
	 * Backing store for every accessor, created once per instance by the public constructor.
	 */
	private net.grandcentrix.tray.AppPreferences trayPrefs;
	
	public SettingManager(Context context) {
		this.context = context;
		// prefsName is only stored here; all reads and writes go through trayPrefs instead.
		prefsName = "com.sybelia.network.setting";
		trayPrefs = new net.grandcentrix.tray.AppPreferences(this.context);
	}
	
	public final String getString(String key, String defValue) {
		try {
			return trayPrefs.getString(key, defValue);
		} catch (Exception e) {
		}
		// Reached only when the store throws.
		return defValue;
	}

	public final void setString(String key, String value) {
		try {
			trayPrefs.put(key, value);
		} catch (Exception e) {
		}
	}

	public final boolean getBoolean(String key, boolean defValue) {
		try {
			return trayPrefs.getBoolean(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public final void setBoolean(String key, boolean value) {
		try {
			trayPrefs.put(key, value);
		} catch (Exception e) {
		}
	}

	public final int getInt(String key, int defValue) {
		try {
			return trayPrefs.getInt(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public final void setInt(String key, int value) {
		try {
			trayPrefs.put(key, value);
		} catch (Exception e) {
		}
	}

	public final long getLong(String key, long defValue) {
		try {
			return trayPrefs.getLong(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public final void setLong(String key, long value) {
		try {
			trayPrefs.put(key, value);
		} catch (Exception e) {
		}
	}
}
