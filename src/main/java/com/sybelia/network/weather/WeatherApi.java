/*
 * Fetches weather for a place and turns the JSON reply into model objects. getWhether posts an
 * observation_data request through WeatherHttpClient and copies the reply's status into an
 * ApiResponse. Only when that code is 0 does it parse today's observation, the 24-hour forecast
 * and the 10-day forecast into a map, splicing sunrise and sunset markers into the hourly list.
 * The remaining static methods pick entries from those lists against the device clock: today's
 * day, the next four days, and the current hour.
 */
package com.sybelia.network.weather;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherApi {
	
	/**
	 * Exceptions do not escape. A timeout sets code 998, and any other exception sets code 999,
	 * both with null data; that includes a missing data, observation or forecast field. On success
	 * the map always holds whether_json. It holds today_whether, 24hour_whether and 10day_whether
	 * only when each one parsed and was non-empty.
	 */
	public static ApiResponse<Map> getWhether(Context context, String nation, String state, String county)
	{
		ApiResponse<Map> _response = new ApiResponse<Map>();
		
		try
		{
			Map param = WeatherHttpClient.getBaseParam(context);
			
			String action = "observation_data";
			// The value is the default time zone ID, not a time, and it is sent as the timezone
			// parameter.
			String timestamp = TimeZone.getDefault().getID();
			
			param.put("action",action);
			param.put("timezone", timestamp);
			param.put("nation", nation);
			param.put("state", state);
			param.put("county", county);
			
			String url = "http://weather.example/view/portal/api.php";
			
			JSONObject result = WeatherHttpClient.doPost(url, param);
			
			initApiResponse(result, _response);
			// A non-zero status code leaves data unset, so the caller sees only the code, message
			// and detail.
			if(isSuccess(_response))
			{
				Map weatherMap = new HashMap();
				
				JSONObject weatherConditions = result.getJSONObject("data");
				JSONObject today_weather_json = weatherConditions.getJSONObject("observation");
				
				TodayWeather todayWeather = getTodayWhether(today_weather_json);
				
				HourWeather sunrise = null;
				HourWeather sunset = null;
				HourWeather tomorrowSunrise = null;
				HourWeather tomorrowSunset = null;
				
				// The four markers carry only a time text, taken from the observation's ISO
				// sunrise and sunset fields for today and tomorrow.
				if(todayWeather != null)
				{
					weatherMap.put("today_whether", todayWeather);
					
					sunrise = new HourWeather();
					sunrise.isForecast = true;
					sunrise.dateTimeText = todayWeather.sunrise;
					
					sunset = new HourWeather();
					sunset.isUpdated = true;
					sunset.dateTimeText = todayWeather.sunset;
					
					tomorrowSunrise = new HourWeather();
					tomorrowSunrise.isForecast = true;
					tomorrowSunrise.dateTimeText = todayWeather.tomorrowSunrise;
					
					tomorrowSunset = new HourWeather();
					tomorrowSunset.isUpdated = true;
					tomorrowSunset.dateTimeText = todayWeather.tomorrowSunset;
				}
				
				List<HourWeather>  hour24Weather = get24HourWhether(weatherConditions.getJSONArray("forecast24Hours"));
				if(hour24Weather != null && hour24Weather.size() > 0)
				{
					// Each call scans the list afresh, so indexes shifted by an earlier insert do
					// not matter. A marker whose date and hour match no entry is left out.
					refreshHourWeather(hour24Weather, sunrise);
					refreshHourWeather(hour24Weather, sunset);
					refreshHourWeather(hour24Weather, tomorrowSunrise);
					refreshHourWeather(hour24Weather, tomorrowSunset);
					weatherMap.put("24hour_whether", hour24Weather);
				}
				
				List<DailyWeather> day10Weather = get10DayWhether(weatherConditions.getJSONArray("forecast10Days"));
				if(day10Weather != null && day10Weather.size() > 0)
				{
					weatherMap.put("10day_whether", day10Weather);
				}
				
				weatherMap.put("whether_json", weatherConditions.toString());
				_response.data = weatherMap;
			}
			
		}
		catch(SocketTimeoutException e)
		{
			_response.code = 998;
			_response.message = "connection time out";
			_response.data = null;
		}
		catch(Exception ex)
		{
			_response.code = 999;
			_response.message = "connection error";
			_response.data = null;
		}
		
		return _response;
	}
	
	/**
	 * Copies status.code, status.msg and status.redirect_url into the response. If any of them is
	 * missing, the code becomes 999 and the message becomes the JSON error text, even when an
	 * earlier field was already read.
	 */
	public static <T> void initApiResponse(JSONObject jsonObject, ApiResponse<T> response)
    {
        try
        {
            JSONObject status = jsonObject.getJSONObject("status");

            response.code = status.getInt("code");
            response.message = status.getString("msg");
            response.detail = status.getString("redirect_url");
        }
        catch (JSONException e)
        {
            response.code = 999;
            response.message = e.getMessage();
        }
    }
	
	public static <T> boolean isSuccess(ApiResponse<T> response)
	{
		return response.code == 0;
	}
	
	/**
	 * All or nothing: any missing or mistyped field makes the method log and return null rather
	 * than a partly filled object.
	 */
	public static TodayWeather getTodayWhether(JSONObject jWhether)
	{
		TodayWeather weather = new TodayWeather();
		try {
			weather.tempC = jWhether.getInt("tempC");
			weather.tempF = jWhether.getInt("tempF");
			weather.humidity = jWhether.getInt("humidity");
			weather.pressureMb = jWhether.getInt("pressureMB");
			weather.windSpeedKph = jWhether.getInt("windSpeedKPH");
			weather.windSpeedKts = jWhether.getInt("windSpeedKTS");
			weather.windSpeedMph = jWhether.getInt("windSpeedMPH");
			
			// Converts km/h to m/s rounded to one decimal: 20 km/h gives 20000 / 3600 = 5.555…,
			// stored as 5.6.
			float windSpeedMs = (weather.windSpeedKph * 1000.0f) / (60 * 60);
			weather.windSpeedMs = (new BigDecimal(windSpeedMs)).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
			
			// The level is computed from the integer km/h speed, not from the m/s value.
			weather.windLevel = getWindLevel(weather.windSpeedKph);
			weather.windDir = jWhether.getString("windDir");
			weather.windDirDeg = jWhether.getInt("windDirDEG");
			weather.weatherCode = jWhether.getString("weatherCoded");
			weather.cloudsCode = jWhether.getString("cloudsCoded");
			weather.feelsLikeC = jWhether.getInt("feelslikeC");
			weather.feelsLikeF = jWhether.getInt("feelslikeF");
			weather.sunrise = jWhether.getString("sunriseISO");
			weather.sunset = jWhether.getString("sunsetISO");
			weather.tomorrowSunrise = jWhether.getString("tomorrowSunriseISO");
			weather.tomorrowSunset = jWhether.getString("tomorrowSunsetISO");
			weather.dateTime = jWhether.getString("dateTimeISO");
			weather.isDay = jWhether.getBoolean("isDay");
		} catch (Exception e) {
			Log.e("getTodayWhether():", "" + e.getMessage());
			weather = null;
		}

		return weather;
	}

	/**
	 * One unreadable entry discards the whole list and returns null. An empty array returns an
	 * empty list.
	 */
	public static List<HourWeather> get24HourWhether(JSONArray jLists)
	{
		List<HourWeather> lists = new ArrayList<HourWeather>();

		try {
			for (int i = 0; i < jLists.length(); i++) {
				HourWeather hourWeather = new HourWeather();
				JSONObject jWhether = jLists.getJSONObject(i);
				hourWeather.highTemp = jWhether.getInt("avgTempC");
				hourWeather.lowTemp = jWhether.getInt("avgTempF");
				hourWeather.label  = jWhether.getString("cloudsCoded");
				hourWeather.iconInfo = jWhether.getString("weatherPrimaryCoded");
				hourWeather.dateTimeText = jWhether.getString("dateTimeISO");
				hourWeather.isCurrent = jWhether.getBoolean("isDay");
				
				lists.add(hourWeather);
			}
		} catch (Exception e) {
			lists = null;
		}

		return lists;
	}

	/**
	 * Follows the same all-or-nothing rule as the hourly parser: any bad entry logs and yields
	 * null.
	 */
	public static List<DailyWeather> get10DayWhether(JSONArray jLists)
	{
		List<DailyWeather> lists = new ArrayList<DailyWeather>();
		try {
			for(int i = 0; i < jLists.length(); i++)
			{
				DailyWeather dailyWeather = new DailyWeather();
				JSONObject jWhether = jLists.getJSONObject(i);
				
				dailyWeather.highCelsius = jWhether.getInt("maxTempC");
				dailyWeather.highFahrenheit = jWhether.getInt("maxTempF");
				dailyWeather.lowCelsius = jWhether.getInt("minTempC");
				dailyWeather.lowFahrenheit = jWhether.getInt("minTempF");
				dailyWeather.cloudsCode = jWhether.getString("cloudsCoded");
				dailyWeather.iconInfo = jWhether.getString("weatherPrimaryCoded");
				dailyWeather.dateTime = jWhether.getString("dateTimeISO");
				
				lists.add(dailyWeather);
			}
		} catch (Exception e) {
			Log.e("getTodayWhether():", "" + e.getMessage());
			lists = null;
		}

		return lists;
	}
	
	/**
	 * Maps the speed (called with km/h) to levels 0 to 18, and each upper bound is exclusive. A
	 * speed of 0 or less gives 0, 5 gives 1, 6 gives 2, 25 gives 4, and 221 or more gives 18.
	 */
	public static int getWindLevel(int windSpeed)
	{
		int level = 0;
		if(windSpeed <= 0)
			level = 0;
		else if(windSpeed < 6)
			level = 1;
		else if(windSpeed < 12)
			level = 2;
		else if(windSpeed < 20)
			level = 3;
		else if(windSpeed < 29)
			level = 4;
		else if(windSpeed < 39)
			level = 5;
		else if(windSpeed < 50)
			level = 6;
		else if(windSpeed < 62)
			level = 7;
		else if(windSpeed < 75)
			level = 8;
		else if(windSpeed < 89)
			level = 9;
		else if(windSpeed < 103)
			level = 10;
		else if(windSpeed < 118)
			level = 11;
		else if(windSpeed < 134)
			level = 12;
		else if(windSpeed < 150)
			level = 13;
		else if(windSpeed < 167)
			level = 14;
		else if(windSpeed < 184)
			level = 15;
		else if(windSpeed < 202)
			level = 16;
		else if(windSpeed < 221)
			level = 17;
		else
			level = 18;
		
		return level;
	}

	/**
	 * Finds the first entry whose text matches the marker in its first 13 characters, the date and
	 * hour of an ISO timestamp. If characters 14 to 16, the minutes, also match, the marker
	 * replaces that entry; otherwise it is inserted right after it. For example, an hourly entry
	 * at 06:00 and a sunrise at 06:12 give an insert after the 06:00 entry. Only the first match
	 * is touched, and both texts must be at least 16 characters long or substring throws.
	 */
	public static void refreshHourWeather(List<HourWeather> hourlyWeatherList, HourWeather updateWeather)
	{
		String updateDate = updateWeather.dateTimeText;
		for(int i = 0; i < hourlyWeatherList.size(); i ++)
		{
			String weatherDate = hourlyWeatherList.get(i).dateTimeText;
			
			if(weatherDate.substring(0, 13).equals(updateDate.substring(0, 13)))
			{
				if(weatherDate.substring(14, 16).equals(updateDate.substring(14, 16)))
				{
					hourlyWeatherList.set(i, updateWeather);
				}
				else
				{
					hourlyWeatherList.add(i + 1, updateWeather);
				}
				
				break;
			}
		}
	}
	
	//获得今天的天气
	public static DailyWeather getDayWeathers(List<DailyWeather> dailyWeatherList)
	{
		if(!WeatherView.isDayWeatherValid(dailyWeatherList))
			return null;
		
		int num = 0;
		// The method returns the list's own entry with weekDay overwritten, not a copy. This fresh
		// object is returned only if that entry is null.
		DailyWeather dailyWeather = new DailyWeather();
		
		Calendar systemDate = Calendar.getInstance();
		int year = systemDate.get(Calendar.YEAR);
		int month = systemDate.get(Calendar.MONTH) + 1;
		int day = systemDate.get(Calendar.DAY_OF_MONTH);
		systemDate.set(year, month - 1, day);

		// Calendar numbers Sunday 1 through Saturday 7, so week runs from 6 to 12.
		int week = systemDate.get(Calendar.DAY_OF_WEEK) + 5;
		
		String localDate;
		// Only the first size - 5 entries are searched; with 10 entries that is indexes 0 to 4.
		// The date part before the first space is split on '-' into year, month and day, and a
		// non-numeric part throws NumberFormatException.
		for (num = 0; num < dailyWeatherList.size() - 5; num++) 
		{
			localDate = dailyWeatherList.get(num).dateTime.split(" ")[0];
			int weatherYear = Integer.parseInt((localDate.split("-")[0]));
			int weatherMonth = Integer.parseInt((localDate.split("-")[1]));
			int weatherDay = Integer.parseInt((localDate.split("-")[2]));
			if (year == weatherYear && weatherMonth == month && day == weatherDay) 
			{
				break;
			}
		}
		// today not found: fall back to the first entry
		if (num >= dailyWeatherList.size() - 5)
			num = 0;
		
		if (dailyWeatherList.get(num) != null) 
		{
			dailyWeather = dailyWeatherList.get(num);
			dailyWeather.weekDay = week;
		}
		
		return dailyWeather;
	}
	
	//获取往后四天的日期
	public static List<DailyWeather> getFourDayWeathers(List<DailyWeather> dailyWeatherList)
	{
		// After this check it runs the same search for today as getDayWeathers, then takes four
		// consecutive entries from that index.
		if(dailyWeatherList == null || dailyWeatherList.size() <= 0)
			return null;
		
		List<DailyWeather> list = new ArrayList<DailyWeather>();
		int num = 0;

		Calendar systemDate = Calendar.getInstance();
		int year = systemDate.get(Calendar.YEAR);
		int month = systemDate.get(Calendar.MONTH) + 1;
		int day = systemDate.get(Calendar.DAY_OF_MONTH);
		systemDate.set(year, month - 1, day);

		int week = systemDate.get(Calendar.DAY_OF_WEEK) + 5;
		
		String localDate;
		for (num = 0; num < dailyWeatherList.size() - 5; num++) 
		{
			localDate = dailyWeatherList.get(num).dateTime.split(" ")[0];
			int weatherYear = Integer.parseInt((localDate.split("-")[0]));
			int weatherMonth = Integer.parseInt((localDate.split("-")[1]));
			int weatherDay = Integer.parseInt((localDate.split("-")[2]));
			if (year == weatherYear && weatherMonth == month && day == weatherDay) 
			{
				break;
			}
		}
		// today not found: fall back to the first entry
		if (num >= dailyWeatherList.size() - 5)
			num = 0;
		
		// weekDay is written on the caller's own entries and is not wrapped. On a Saturday week is
		// 12, so the four days get 12, 13, 14 and 15.
		for (int i = 0; i < 4; i++) 
		{
			if (dailyWeatherList.get(i + num) != null) 
			{
				DailyWeather weather = dailyWeatherList.get(i + num);
				dailyWeatherList.get(i + num).weekDay = week + i;
				list.add(weather);
			}
		}
		
		return list;
	}
	
	public static HourWeather getHourWeather(List<HourWeather> hourWeatherList)
	{
		HourWeather hourWeather = null;
		
		// With several entries, a clock earlier than the first entry's getMillionDateTime picks
		// the first entry, and one later than the last picks the last. Between them, the entry
		// whose hour text equals the current hour of day is chosen, and the result stays null if
		// none matches. An invalid list also gives null.
		if(WeatherView.isHourWeatherValid(hourWeatherList))
		{
			int count = hourWeatherList.size();
	    	long now = System.currentTimeMillis();
	    	long firstTime = hourWeatherList.get(0).getMillionDateTime();
	    	
    		if (count > 1) 
    		{
    			long lastTime = hourWeatherList.get(count - 1).getMillionDateTime();
	    		if (now < firstTime)
	    		{
	    			hourWeather = hourWeatherList.get(0);
	    		}
	    		else if (now > lastTime)
	    		{
	    			hourWeather = hourWeatherList.get(count - 1);
	    		}
	    		else 
	    		{
	    			Calendar c = Calendar.getInstance();
		    		int hour = c.get(Calendar.HOUR_OF_DAY);
					
		    		for (int i = 0; i < count; i++) 
					{
						String localDate = hourWeatherList.get(i).dateTimeText;
						
						// The hour is read from the part after the first space, up to its first
						// colon. Text without a space throws ArrayIndexOutOfBoundsException.
						int localHour = Integer.parseInt(localDate.split(" ")[1].split(":")[0]);
						if (hour == localHour) {
							hourWeather = hourWeatherList.get(i);
							break;
						}
					}
				}
	    	} 
    		else
    		{
				hourWeather = hourWeatherList.get(0);
			}
		}

		return hourWeather;
	}
}
