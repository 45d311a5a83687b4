/*
 * Reads and writes one private SharedPreferences file holding rate-dialog consent, install time,
 * optimize count, today's boost count and last boost time. Every setter commits synchronously, and
 * every getter returns a fixed default when its key is absent.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class BoostPrefs {
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void setAgreeShowDialog(Context context, boolean value) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		editor.putBoolean("android_rate_is_agree_show_dialog", value);
		// commit writes to disk before returning; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * For device languages "in" and "hi" this always returns false, whatever was stored; otherwise
	 * an unset key counts as agreed.
	 */
	public static boolean getIsAgreeShowDialog(Context mContext) {
		String language = LocaleUtils.getLocale(mContext).getLanguage();
		if ("in".equals(language) ||
				"hi".equals(language)) {
			return false;
		}
		return getPreferences(mContext).getBoolean("android_rate_is_agree_show_dialog", true);
	}

	/**
	 * Stores the current time in milliseconds, overwriting any earlier value.
	 */
	public static void setInstallDate(Context context) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		editor.putLong("android_rate_install_date", new Date().getTime());
		editor.commit();
	}

	public static long getInstallDate(Context context) {
		return getPreferences(context).getLong("android_rate_install_date", 0L);
	}

	public static void setCleanTimes(Context context, int times) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		editor.putInt("android_rate_optimize_times", times);
		editor.commit();
	}

	public static int getCleanTimes(Context context) {
		return getPreferences(context).getInt("android_rate_optimize_times", 0);
	}

	/**
	 * True once at least 72 hours have passed since setInstallDate; an unset date (0) gives false.
	 */
	public static boolean isOverData(Context context) {
		if(getInstallDate(context)==0){
			return false;
		}else if(new Date().getTime()-getInstallDate(context)>=1000*60*60*24*3){// 72 hours
			return true;
		}
		return false;
	}

	/**
	 * Nothing here resets this count by day; it changes only through this setter.
	 */
	public static void setTodayBoostTimes(Context context, int times) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		editor.putInt("android_rate_todayboost_times", times);
		editor.commit();
	}

	public static int getTodayBoostTimes(Context context) {
		return getPreferences(context).getInt("android_rate_todayboost_times", 0);
	}

	public static void setLastBoostTime(Context context, long time) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		editor.putLong("android_rate_lastboost_time", time);
		editor.commit();
	}

	public static long getLastBoostTime(Context context) {
		return getPreferences(context).getLong("android_rate_lastboost_time", 0);
	}
}
