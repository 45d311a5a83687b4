/*
 * Shows a compact weather card for an address, built from cached forecast JSON. init inflates the
 * layout and picks Celsius or Fahrenheit. hasValidCache checks whether the cache for the address's
 * city yields both an hourly and a daily entry. fillView parses the same cache to set the icon,
 * background colour, temperatures and city name. fillView hides the card when the address, the
 * cache or either entry is missing or the JSON fails to parse, and getBgColor then returns a fixed
 * alternative colour.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.weather.Address;
import com.sybelia.network.weather.DailyWeather;
import com.sybelia.network.weather.HourWeather;
import com.sybelia.network.weather.WeatherApi;
import com.sybelia.network.weather.WeatherManager;
import com.sybelia.network.weather.WeatherView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherToastView extends RelativeLayout {
    ImageView icon;
    TextView degreeText;
    TextView locationText;
    TextView unitText;
    TextView degreeDuringText;
    /**
     * Boxed so that a missing saved setting (null) can be told apart from a stored choice; init
     * replaces null with a locale default.
     */
    Boolean celsius = true;
    View rootView;

    /**
     * This is the default card colour; fillView replaces it according to the hourly icon code.
     */
    int bgColor = 0xff2b86ef;

    public WeatherToastView(Context context) {
        super(context);
        init(context);
    }

    public WeatherToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeatherToastView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // The layout is inflated into this view itself, so the findViewById lookups below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.weather_toast_view, this);
        rootView = findViewById(R.id.rl_root);
        icon = (ImageView) findViewById(R.id.weatheritem_image);
        degreeText = (TextView) findViewById(R.id.weatheritem_degree);
        degreeDuringText = (TextView) findViewById(R.id.weatheritem_degree_during);
        locationText = (TextView) findViewById(R.id.weatheritem_location);
        unitText = (TextView) findViewById(R.id.weatheritem_CorF);

        // The setting is read only here, so a later change is not picked up by this view unless
        // init runs again.
        celsius = WeatherManager.getTempSetting(getContext());
        if (celsius == null) {
            // no saved setting: Fahrenheit only for US English
            LocaleUtils.init(context);
            Locale locale = LocaleUtils.get().getCurrentLocale();
            String country2Ways = LocaleUtils.getCountry2Ways(context, locale);

            // For example, language en with country us gives Fahrenheit, while en with gb, or es
            // with us, gives Celsius.
            celsius = !("us".equals(country2Ways.toLowerCase()) && "en".equals(locale.getLanguage().toLowerCase()));
        }
    }

    public int getBgColor() {
        return getVisibility() == VISIBLE ? bgColor : 0xff2f6485;
    }

    public static boolean hasValidCache(Context context, Address locationData) {
        if(null == locationData)return false;
        boolean result = false;
        // The cache is keyed by city name only, so addresses with the same city share one entry.
        String jsonString = WeatherManager.getCacheData(context, locationData.city);
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                // Both arrays must be present; a missing key throws JSONException, which leaves
                // result false.
                List<HourWeather> hourWeathers = WeatherApi.get24HourWhether(object.getJSONArray("forecast24Hours"));
                List<DailyWeather> dailyWeathers = WeatherApi.get10DayWhether(object.getJSONArray("forecast10Days"));
                // Valid lists are not enough on their own: a single hourly and a single daily
                // entry must also be picked from them, as fillView requires before it shows
                // anything.
                if (WeatherView.isHourWeatherValid(hourWeathers) && WeatherView.isDayWeatherValid(dailyWeathers)) {
                    HourWeather hourWeather = WeatherApi.getHourWeather(hourWeathers);
                    DailyWeather dailyWeather = WeatherApi.getDayWeathers(dailyWeathers);
                    if (hourWeather != null && dailyWeather != null) {
                        result = true;
                    }
                }
            } catch (JSONException e) {

            }
        }
        return result;
    }

    public void fillView(Address locationData) {
        if (null == locationData) {
            setVisibility(GONE);
            return;
        }

        String jsonString = WeatherManager.getCacheData(getContext(), locationData.city);
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                List<HourWeather> hourWeathers = WeatherApi.get24HourWhether(object.getJSONArray("forecast24Hours"));
                List<DailyWeather> dailyWeathers = WeatherApi.get10DayWhether(object.getJSONArray("forecast10Days"));
                if (WeatherView.isHourWeatherValid(hourWeathers) && WeatherView.isDayWeatherValid(dailyWeathers)) {
                    HourWeather hourWeather = WeatherApi.getHourWeather(hourWeathers);
                    if (hourWeather == null) {
                        setVisibility(GONE);
                        return;
                    } else {
                        // the icon code is the third ':'-separated part
                        String iconSt = hourWeather.iconInfo.split(":")[2];
                        WeatherView.showWhetherImage(iconSt, icon);
                        // Codes CL, FW and SC keep the bright blue; every other code switches to a
                        // blue-grey, which getBgColor then returns while the card is visible.
                        bgColor = "CL".equals(iconSt) || "FW".equals(iconSt) || "SC".equals(iconSt) ? 0xff2b86ef : 0xff6586ac;
                        rootView.setBackgroundColor(bgColor);
                    }
                    DailyWeather dailyWeather = WeatherApi.getDayWeathers(dailyWeathers);
                    if (dailyWeather == null) {
                        setVisibility(GONE);
                        return;
                    } else
                        setVisibility(VISIBLE);
                    Locale locale = LocaleUtils.getLocale(getContext());

                    // The large number comes from the hourly entry and the range line from the
                    // daily entry, both in the chosen unit.
                    if (celsius) {
                        degreeText.setText(String.format(locale, "%d", hourWeather.highTemp));
                        degreeDuringText.setText(String.format(locale, "%d°C ~ %d°C", dailyWeather.lowCelsius, dailyWeather.highCelsius));
                        unitText.setText("C");
                    } else {
                        degreeText.setText(String.format(locale, "%d", hourWeather.lowTemp));
                        degreeDuringText.setText(String.format(locale, "%d°F ~ %d°F", dailyWeather.lowFahrenheit, dailyWeather.highFahrenheit));
                        unitText.setText("F");
                    }
                    locationText.setText(locationData.city);
                } else {
                    setVisibility(GONE);
                }
                // Every parsed outcome returns here, so the hide below applies only to an empty
                // cache or a JSON error.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setVisibility(GONE);
    }
}
