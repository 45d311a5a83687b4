/*
 * Holds one serializable hourly weather entry, and getMillionDateTime converts its date-time text
 * to epoch milliseconds using WeatherView's shared format.
 */
package com.sybelia.network.weather;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;

public final class HourWeather implements Serializable {
    public boolean isCurrent;
    public boolean isForecast;
    public boolean isUpdated;
    public String label;
    public int highTemp;
    public int lowTemp;
    public String iconInfo;
    public String dateTimeText;

    public final long getMillionDateTime() {
        // Returns 0 when the text is null, empty or unparseable, so callers see those cases as a
        // time at the epoch.
        long millis = 0L;
        if (!TextUtils.isEmpty(this.dateTimeText)) {
            try {
                millis = WeatherView.DATE_FORMAT.parse(this.dateTimeText).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return millis;
    }
}
