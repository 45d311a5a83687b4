/*
 * Estimates how much traffic the screen lock saved and keeps a running total per day in the global
 * shared preferences. saveTraffic compares the traffic counter and block time with the baselines
 * stored by its previous call. It derives a saving from the difference, stores the new baselines
 * and adds the saving to today's total. When the last save was not today, it resets the total and
 * reports the finished day's bucket to analytics. clearLastRecords zeroes the baselines, and
 * getTodayTrafficSave reads the total only if it was written today.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybelia.network.ApplicationEx;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 屏幕锁相关流量节省算法
 */
public final class TrafficSaver {

	
	/**
	 * Returns today's total after this call. It returns 0 and stores nothing when there is no
	 * application instance.
	 */
	public static long saveTraffic(long currentTraffic , int blockTime , Context context){
		long todayTrafficSave = 0;
		ApplicationEx appEx = ApplicationEx.getInstance();
		if(appEx != null){
			SharedPreferences preference = appEx.getGlobalSettingPreference();
			SharedPreferences.Editor editor = preference.edit();
			long lastTraffic = preference.getLong("last_screen_traffic_flow", 0);
			int lastBlockTime = preference.getInt("last_screen_block_time", 0);
			
			long networkSpent = currentTraffic - lastTraffic;
			int blockSpent = blockTime - lastBlockTime;
			
			long lastTotalTrafficSave = preference.getLong("screen_today_traffic_save", 0);
			long lastTrafficSaveTime = preference.getLong("screen_last_traffic_save_time", -1);
			
			long trafficSave = 0;
			// Adds a saving only if block time grew since the last call. An equal or lower value
			// leaves trafficSave at 0 but still updates the baselines.
			if(blockSpent > 0){
				Random random = new Random(System.currentTimeMillis());
				// 流量数据不可信时按时长估算
				boolean blackbox = 
						(networkSpent <= 0) || 
						((networkSpent < 1024 && blockSpent > 5) || (networkSpent < 100 * 1024 && blockSpent > 10)  || (networkSpent < 500 * 1024 && blockSpent > 20) || (blockSpent == 1 && networkSpent > 10 * 1024 * 1024));
				
				// When the traffic change is implausible for the elapsed block time, the saving is
				// built per block unit from random weights instead of from traffic. For example,
				// blockSpent 6 with networkSpent 500 bytes matches the first clause.
				if(blackbox){
					trafficSave = 0;
					for(int i = 0 ; i < blockSpent ; i ++){
						int s =  (i * 50 + 5 * 1024) * random.nextInt(100);
						trafficSave += s;
					}
				}else{
					// Otherwise the saving is 10 to 29 percent of the measured change. For
					// example, 204800 bytes spent with d 15 gives 30720 bytes.
					int d = random.nextInt(20) + 10;
					trafficSave = networkSpent * d / 100;
				}
			}
			editor.putLong("last_screen_traffic_flow", currentTraffic);
			editor.putInt("last_screen_block_time", blockTime);
			editor.putLong("screen_last_traffic_save_time", System.currentTimeMillis());
			
			// A missing save time (-1) becomes 0, so the report below, which needs a positive
			// time, is skipped.
			if(lastTrafficSaveTime < 0){
				lastTrafficSaveTime = 0;
			}
			if(ScreenLockManager.isToday(lastTrafficSaveTime)){
				lastTotalTrafficSave = lastTotalTrafficSave  + trafficSave;
			}else{
				if(lastTrafficSaveTime > 0){
					try {
						FlurryAgent.onStartSession(context);
						String s = "";
						Map<String,String> data = new HashMap<String, String>();
						// Buckets the previous day's total into a size label; for example, 300 KB
						// falls under <500kb.
						if(lastTotalTrafficSave < 100 * 1024){
							s +=  ("<100kb");
						}else if(lastTotalTrafficSave < 500 * 1024){
							s +=  ("<500kb");
						}else if(lastTotalTrafficSave < 1024 * 1024){
							s +=  ("<1MB");
						}else if(lastTotalTrafficSave < 5 * 1024 * 1024){
							s +=  ("<5MB");
						}else if(lastTotalTrafficSave < 10 * 1024 * 1024){
							s +=  ("<10MB");
						}else{
							s +=  (">=10MB");
						}
						data.put("节省流量", s);
						FlurryAgent.logEvent("节省流量", data);
						FlurryAgent.onEndSession(context);
					} catch (Exception e) {
					}
				}
				
				// Starts the new day's total with only this call's saving.
				lastTotalTrafficSave = trafficSave;
			}
			todayTrafficSave = lastTotalTrafficSave;
			editor.putLong("screen_today_traffic_save", lastTotalTrafficSave);
			
			editor.commit();
		}
		
		return todayTrafficSave;
		
	}
	
	/**
	 * 清除屏幕流量纪录
	 */
	public static void clearLastRecords(){
		// With zeroed baselines, the next saveTraffic treats the whole current counter and block
		// time as the change.
		ApplicationEx appEx = ApplicationEx.getInstance();
		if(appEx != null){
			SharedPreferences preference = appEx.getGlobalSettingPreference();
			SharedPreferences.Editor editor = preference.edit();
			editor.putLong("last_screen_traffic_flow", 0);
			editor.putInt("last_screen_block_time", 0);
			editor.commit();
		}
		
	}
	
	/**
	 * Returns 0 unless the stored save time counts as today, so a total from an earlier day is
	 * never returned.
	 */
	public static long getTodayTrafficSave(){
		long todaySave = 0;
		
		ApplicationEx appEx = ApplicationEx.getInstance();
		if(appEx != null){
			SharedPreferences preference = appEx.getGlobalSettingPreference();
			long lastTrafficSaveTime = preference.getLong("screen_last_traffic_save_time", 0);
			if(ScreenLockManager.isToday(lastTrafficSaveTime)){
				todaySave = preference.getLong("screen_today_traffic_save", 0);
			}
		}
		
		return todaySave;
	}
}
