/*
 * Coordinates locating and weather fetching behind one shared instance. getWeather either fetches
 * for a given Address or first asks the locator for a fix, which LocationReceiver stores in
 * lastAddress before waking every queued callback. The fetch runs WeatherApi.getWhether on an
 * AsyncTask and reports in its onPostExecute. The locating and requesting flags keep overlapping
 * calls from starting the locator, or an automatic refresh, twice. Weather JSON, its update time
 * and the last address are kept through SettingManager, with the weather keys built from the city
 * name.
 */
package com.sybelia.network.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.SpeedTestUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeatherManager {

	private static WeatherManager instance;
	
	/**
	 * Creation is lazy and unsynchronized. The first context is kept for the life of the instance,
	 * and later contexts are ignored.
	 */
	public static WeatherManager initInstance(Context context)
	{
		WeatherManager _instance = null;
		
		if(instance != null)
			_instance = instance;
		else
		{
			_instance = new WeatherManager(context);
			instance = _instance;
		}
		
		return _instance;
	}
	
	Context context;
	BaiduLocator locator;
	/**
	 * Written by LocationReceiver on each accepted fix and read by the location callbacks, which
	 * use it instead of a value passed to them.
	 */
	Address lastAddress;
	
	/**
	 * locating stays true from locator.start until onReceiveLocation runs. requesting stays true
	 * for the whole of one autoRequestWeather round.
	 */
	boolean locating = false;
	boolean requesting = false;
	
	private WeatherManager(Context context)
	{
		this.context = context;
		this.locator = new BaiduLocator(context);
		// The receiver is created first because registerListener would otherwise get null and
		// register nothing.
		this.receiver = new LocationReceiver();
		
		locator.registerListener(receiver);
		locator.setLocationOption(locator.getDefaultLocationClientOption());
	}
	
	/**
	 * Exceptions thrown while starting the request are logged and are not reported to the
	 * callback. With no address, the weather is fetched for lastAddress once the location callback
	 * succeeds.
	 */
	public final void getWeather(Address address, final ResultCallback<Map> callback)
	{
		LogUtil.logDebug("WeatherManager", "call getWeather - address:" + (address != null ? address.getLog() : null));
		
		try {
			if(address != null)
				getWeatherFromServer(address, callback);
			else
			{
				getLocationAddress(new ResultCallback<Address>() {
					
					@Override
					public void onSuccess(Address obj) {
						getWeatherFromServer(lastAddress, callback);
					}
					
					@Override
					public void onFailure(int code, String mag) {
						callback.onFailure(996, "location fail");
					}
				});
			}
		} catch (Exception e) {
			LogUtil.logDebug("WeatherManager", "call getWeather failed:");
			e.printStackTrace();
		}
	}

	public final void getWeatherFromServer(final Address address, final ResultCallback<Map> callback)
	{
		new AsyncTask<Void, Void, ApiResponse<Map>>()
		{
			@Override
			protected ApiResponse<Map> doInBackground(Void... params) {
				LogUtil.logDebug("WeatherManager", "call getWeatherFromServer - " + (address != null ? address.getLog() : "null"));
				// country, province and city are sent as the nation, state and county parameters.
				return WeatherApi.getWhether(context, address.country, address.province, address.city);
			}

			@Override
			protected void onPostExecute(ApiResponse<Map> result) {
				// Success needs code 0, data, and all three parsed parts. A missing part becomes
				// failure 997, and any other outcome passes the server's code, or 998 or 999,
				// through.
				if(result.code == 0 && result.data != null)
				{
					Map weatherData = result.data;
					if(weatherData.get("today_whether") == null || weatherData.get("24hour_whether") == null || weatherData.get("10day_whether") == null)
					{
						LogUtil.logDebug("WeatherManager", "getWeatherFromServer(onFail)");
						callback.onFailure(997, "no_data");
					}
					else
					{
						if(result.data == null)
							result.data = new HashMap();
						// The address is added to the same map the caller receives, under the key
						// address.
						result.data.put("address", address);
						LogUtil.logDebug("WeatherManager", "getWeatherFromServer(onSuccess) - " + weatherData.get("whether_json"));
						callback.onSuccess(result.data);
					}
				}
				else
				{
					LogUtil.logDebug("WeatherManager", "getWeatherFromServer(onFail)");
					callback.onFailure(result.code, result.message);
				}
			}
		}.execute();
	}
	
	/**
	 * Calls made while a fix is pending share that fix. Each call adds its callback to the
	 * receiver's queue, and only the first one starts the locator.
	 */
	public final void getLocationAddress(final ResultCallback<Address> callback)
	{
		RequestCallback locationCallback = new RequestCallback()
		{
			@Override
			public void onSuccess() {
				LogUtil.logDebug("WeatherManager", "getLocationAddress(onSuccess) - " + (lastAddress != null ? lastAddress.getLog() : "null"));
				// The address is saved before the caller is told, so getLastLocation already
				// returns it inside onSuccess.
				saveLastLocation(context, lastAddress);
				callback.onSuccess(lastAddress);
			}

			@Override
			public void onFail() {
				LogUtil.logDebug("WeatherManager", "getLocationAddress(onFail)");
				callback.onFailure(996, "location fail");
			}
		};
		
		receiver.setLocationCallback(locationCallback);
		if(!locating)
		{
			locating = true;
			locator.start();
		}
	}
	
	public final void autoRequestWeather()
	{
		if(!requesting)
		{
			LogUtil.logDebug("WeatherManager", "autoRequestWeather");
			requesting = true;
			
			getLocationAddress(new ResultCallback<Address>() {

				@Override
				public void onSuccess(final Address obj) {
					
					if(obj == null)
					{
						requesting = false;
						return;
					}
					
					// getCacheTime returns 0 for an unknown or empty city, so such a city is
					// always fetched. Otherwise a fetch happens only when the cache is older than
					// 60 * 60 * 1000 = 3,600,000 ms, one hour.
					long cacheTime = getCacheTime(context, obj.city);
					if(System.currentTimeMillis() - cacheTime > 60 * 60 * 1000)
					{
						LogUtil.logDebug("WeatherManager", "autoRequestWeather real");
						getWeather(obj, new ResultCallback<Map>() {

							@Override
							public void onSuccess(Map obj2) {
								
								LogUtil.logDebug("WeatherManager", "autoRequestWeather success");
								// Saving the JSON under the city also resets that city's update
								// time, which the next round checks.
								if(obj2 != null)
									saveWeather(context, (String) obj2.get("whether_json"), obj.city);
								
								requesting = false;
							}

							@Override
							public void onFailure(int code, String mag) {
								requesting = false;
							}
						});
					}
					else
						requesting = false;
				}

				@Override
				public void onFailure(int code, String mag) {
					requesting = false;
				}
			});
		}
	}
	
	private LocationReceiver receiver;
	public final class LocationReceiver implements BDLocationListener {
	
		/**
		 * Every access is synchronized on the list itself. Each delivery runs all queued callbacks
		 * once and then clears the list.
		 */
		final List<RequestCallback> callbacks = new ArrayList<RequestCallback>();
		
		public final void setLocationCallback(RequestCallback callback)
        {
            synchronized (callbacks)
            {
            	callbacks.add(callback);
            }
        }
		
		@Override
		public void onReceiveLocation(BDLocation location) {

			// Any fix whose type is not 167 overwrites lastAddress and stops the locator, so one
			// fix ends a locating round despite the periodic scan span.
			if (location != null && location.getLocType() != 167) {
					String city = location.getAddress().d;
					String province = location.getAddress().c;
					String country = location.getAddress().a;
				
					lastAddress = new Address();
					lastAddress.latitude = location.getLatitude();
					lastAddress.longitude = location.getLongitude();
					lastAddress.city = city;
					lastAddress.province = province;
					lastAddress.country = country;
					
					locator.stop();
				
					// Even when these checks fail the callbacks, lastAddress has already been
					// replaced with the new address, which may have no city.
					if (TextUtils.isEmpty(city) || location.getLocType() == 167 || location.getLocType() == 63 || location.getLocType() == 62)
					{
						synchronized (callbacks)
						{
							for (RequestCallback callback : callbacks) {
								callback.onFail();
							}
							callbacks.clear();
						}						
					} else {
						// The speed test's servers and check domains follow the place found.
						SpeedTestUtils.getSwitchFromServer(context, location.getLatitude(), location.getLongitude());
						synchronized (callbacks)
						{
							for (RequestCallback callback : callbacks) {
								callback.onSuccess();
							}
							callbacks.clear();
						}
					}
			} else {
				synchronized (callbacks)
				{
					for (RequestCallback callback : callbacks) {
						callback.onFail();
					}
					callbacks.clear();
				}
			}
			
			// Cleared after every delivery, so the next getLocationAddress starts the locator
			// again.
			locating = false;
		}
	}
	
	/**
	 * Stores the JSON and the current time under weather_<city>_weather_json and
	 * weather_<city>_update_time. It returns false without writing when either string is empty or
	 * the context is null.
	 */
	public static boolean saveWeather(Context context, String weather_json, String city)
	{
		if(TextUtils.isEmpty(weather_json) || TextUtils.isEmpty(city) || context == null)
			return false;
		
		SettingManager sManager = new SettingManager(context);
		sManager.setLong("weather_" + city + "_update_time", System.currentTimeMillis());
		sManager.setString("weather_" + city + "_weather_json", weather_json);
		
		return true;
	}
	
	/**
	 * Returns 0 when the city is empty, the context is null, or nothing was saved.
	 */
	public static long getCacheTime(Context context, String city)
	{
		if(TextUtils.isEmpty(city) || context == null)
			return 0;
		
		SettingManager sManager = new SettingManager(context);
		return sManager.getLong("weather_" + city + "_update_time", 0);
	}
	
	public static String getCacheData(Context context, String city)
	{
		if(TextUtils.isEmpty(city) || context == null)
			return null;
		
		SettingManager sManager = new SettingManager(context);
		return sManager.getString("weather_" + city + "_weather_json", null);
	}
	
	/**
	 * Serializes the address with Gson and stores it with its save time. A null address or context
	 * writes nothing.
	 */
	public static void saveLastLocation(Context context, Address location)
	{
		if(location == null || context == null)
			return;
		
		Gson gson = new Gson();
		String str = gson.toJson(location);
		
		if(!TextUtils.isEmpty(str))
		{
			SettingManager sManager = new SettingManager(context);
			sManager.setLong("last_location_update_time", System.currentTimeMillis());
			sManager.setString("last_location", str);
		}
	}
	
	/**
	 * Returns null when the context is null, nothing was saved, or the stored JSON fails to parse.
	 */
	public static Address getLastLocation(Context context)
	{
		Address location = null;
		
		if(context == null)
			return null;
		
		SettingManager sManager = new SettingManager(context);		
		final String json = sManager.getString("last_location", null);
		
		if(json != null)
		{
			Gson gson = new Gson();
			
			try
			{
				location = gson.fromJson(json, Address.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return location;
	}
	
	/**
	 * Has three states: a stored 1 gives true and 0 gives false. An unset value (default -1) or a
	 * null context gives null, so callers can tell a choice from no choice.
	 */
	public static Boolean getTempSetting(Context context)
	{
		if(context == null)
			return null;
		
		SettingManager sManager = new SettingManager(context);
		int temp = sManager.getInt("weather_setting_temp", -1);
		
		if(temp == 1)
			return true;
		else if(temp == 0)
			return false;
		else
			return null;
	}
	
	/**
	 * Stores 1 when isC is true and 0 otherwise, and returns true whenever the context is
	 * non-null.
	 */
	public static boolean setTempSetting(Context context, boolean isC)
	{
		boolean result = false;
		if(context == null)
			return false;
		
		SettingManager sManager = new SettingManager(context);
		sManager.setInt("weather_setting_temp", isC ? 1 : 0);
		result = true;
		
		return result;
	}
}
