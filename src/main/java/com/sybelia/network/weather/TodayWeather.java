/*
 * Serializable holder of the current conditions, with temperature, feels-like and wind speed kept
 * side by side in several units and the sun times kept as strings. No serialVersionUID is
 * declared, so adding or removing a field changes the default serialized form.
 */
package com.sybelia.network.weather;

import java.io.Serializable;

/**
 * Current observation as read by WeatherApi.getTodayWhether; sunrise, sunset and dateTime use the
 * yyyy-MM-dd HH:mm:ss pattern.
 */
public final class TodayWeather implements Serializable {
    public int tempC;
    public int tempF;
    public int humidity;
    public int pressureMb;
    public int windSpeedKph;
    public int windSpeedKts;
    public int windSpeedMph;
    /** km/h converted to m/s, one decimal */
    public float windSpeedMs;
    public int windLevel;
    public String windDir;
    public int windDirDeg;
    public String weatherCode;
    public String cloudsCode;
    public int feelsLikeC;
    public int feelsLikeF;
    public String sunrise;
    public String sunset;
    public String tomorrowSunrise;
    public String tomorrowSunset;
    public String dateTime;
    public boolean isDay;
}
