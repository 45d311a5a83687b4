/*
 * Serializable holder of one forecast day: temperatures in both scales, cloud and icon codes, and
 * a date string. Its helper turns that string into epoch milliseconds.
 */
package com.sybelia.network.weather;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;

/**
 * One day of the 10-day forecast; dateTime uses the yyyy-MM-dd HH:mm:ss pattern. weekDay is set
 * by WeatherApi from the calendar (0 = Monday after % 7).
 */
public final class DailyWeather implements Serializable {
    public int weekDay;
    public int highCelsius;
    public int highFahrenheit;
    public int lowCelsius;
    public int lowFahrenheit;
    public String cloudsCode;
    /** "cov:int:wx" code; the third part selects the icon */
    public String iconInfo;
    public String dateTime;

    /**
     * Returns 0 for empty or unparsable text, like HourWeather.
     */
    public final long getMillionDateTime() {
        long millis = 0L;
        if (!TextUtils.isEmpty(this.dateTime)) {
            try {
                // The text is read in the formatter's time zone, and getTime counts milliseconds
                // from the epoch, so a result of 0 can mean either a failed parse or the epoch
                // itself.
                millis = WeatherView.DATE_FORMAT.parse(this.dateTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return millis;
    }
}
