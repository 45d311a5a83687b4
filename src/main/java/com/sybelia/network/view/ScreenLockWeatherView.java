/*
 * Lock-screen weather badge made of an icon followed by a temperature label in a centered row.
 * init builds both views with placeholders and decides whether to show Celsius, using the stored
 * setting or, when none is stored, the locale. fillView then reads the cached forecast for the
 * address's city, picks one hour from it and shows that hour's icon and temperature. Any missing
 * or unusable data hides the whole view instead.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.weather.Address;
import com.sybelia.network.weather.HourWeather;
import com.sybelia.network.weather.WeatherApi;
import com.sybelia.network.weather.WeatherManager;
import com.sybelia.network.weather.WeatherView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 锁屏天气
 */
public class ScreenLockWeatherView  extends LinearLayout {
    ImageView weatherIcon;
    TextView temperatureText;
    Boolean celsius = true;

    public ScreenLockWeatherView(Context context) {
        super(context);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        setGravity(Gravity.CENTER);

        weatherIcon = new ImageView(context);
        // placeholder icon until fillView is called
        weatherIcon.setImageResource(R.drawable.weather_a);
        weatherIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Resources resources = context.getResources();
        // dp4 is used twice: as top padding that nudges the icon down, and negated as left and
        // right margins, so the 48dp icon box overlaps its neighbours by dp4 on each side.
        int negative = resources.getDimensionPixelOffset(R.dimen.dp4);
        weatherIcon.setPadding(0, negative, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resources.getDimensionPixelOffset(R.dimen.dp48),ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = params.rightMargin = -negative;
        addView(weatherIcon,params);
        temperatureText = new CustomTextView(context);

        // The threshold here is 300 dpi, not the 320 used by the battery and date views.
        boolean lowDensity = context.getResources().getDisplayMetrics().densityDpi < 300;
        temperatureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lowDensity ? 12 : 14);
        temperatureText.setTextColor(Color.WHITE);

        addView(temperatureText);
        celsius = WeatherManager.getTempSetting(getContext());
        // Null means no stored choice. Fahrenheit is then chosen only when the country from
        // LocaleUtils is US and the language is English; every other locale gets Celsius.
        if (celsius == null) {
            LocaleUtils.init(context);
            Locale location = LocaleUtils.get().getCurrentLocale();
            celsius = !("us".equals(LocaleUtils.getCountry2Ways(context, location).toLowerCase())
                    && "en".equals(location.getLanguage().toLowerCase()));
        }

        // placeholder temperature until fillView is called
        temperatureText.setText(Html.fromHtml(String.format(LocaleUtils.getLocale(getContext()),
                "%d\u00B0C", 23)));
    }

    /**
     * Every failure path ends in GONE: a null address, an empty cache for the city, JSON that
     * fails to parse or lacks forecast24Hours, an hour list that WeatherView rejects, or no hour
     * picked from it. Only a successful pass sets VISIBLE, so a hidden view reappears once the
     * data is usable.
     */
    public void fillView(Address address) {
        if(address!=null){
            String content= WeatherManager.getCacheData(getContext(),address.city);
            if(!TextUtils.isEmpty(content)){
                try {
                    JSONObject obj=new JSONObject(content);
                    List<HourWeather> list = WeatherApi.get24HourWhether(obj.getJSONArray("forecast24Hours"));
                    if (WeatherView.isHourWeatherValid(list)){
                        HourWeather weather= WeatherApi.getHourWeather(list);
                        if(weather==null){
                            setVisibility(GONE);
                        }else{
                            // Uses the third colon-separated field of iconInfo as the icon key.
                            // With fewer than three fields, ArrayIndexOutOfBoundsException is
                            // raised, and the JSONException handler below does not catch it.
                            WeatherView.showWhetherImage(weather.iconInfo.split(":")[2], weatherIcon);
                            setVisibility(VISIBLE);
                            Locale locale = LocaleUtils.getLocale(getContext());
                            // WeatherApi stores the hour's average in Celsius as highTemp and in
                            // Fahrenheit as lowTemp, so both show the same reading.
                            if (celsius) {
                                // The unit follows the celsius flag set in init, while the
                                // placeholder from init reads 23 °C whatever the flag.
                                temperatureText.setText(Html.fromHtml(String.format(locale,
                                        "%d\u00B0C", weather.highTemp)));
                            } else {
                                temperatureText.setText(Html.fromHtml(String.format(locale,
                                        "%d\u00B0F", weather.lowTemp)));
                            }
                        }
                    }else{
                        setVisibility(GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    setVisibility(GONE);
                }
            }else{
                setVisibility(GONE);
            }
        }else{
            setVisibility(GONE);
        }

    }
}
