/*
 * Displays one forecast day: a weekday label, high and low temperatures and an icon inflated from
 * a layout. fillView takes a DailyWeather, maps its icon code and weekday, and hides the view when
 * given null. The last DailyWeather is kept, so setCorF can later redraw the temperatures in
 * Celsius or Fahrenheit without filling the view again.
 */
package com.sybelia.network.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;

public class WeatherDayView extends FrameLayout {
    TextView weekNameView = null;
    TextView highTempView = null;
    TextView lowTempView = null;
    ImageView weatherIconView = null;
    /**
     * Set by fillView and read by setCorF; while it is null, setCorF leaves the temperature texts
     * unchanged.
     */
    DailyWeather dayWeather = null;

    public WeatherDayView(Context context) {
        super(context);
        initView(context);
    }

    public WeatherDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeatherDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_weather_day, this, true);
        weekNameView = findViewById(R.id.next_one_weekname);
        highTempView = findViewById(R.id.next_one_degree_high);
        lowTempView = findViewById(R.id.next_one_degree_low);
        weatherIconView = findViewById(R.id.next_one_Image);
    }

    public void fillView(DailyWeather dailyWeather, boolean isShowCelsius) {
        dayWeather = dailyWeather;
        if (dayWeather != null) {
            int week = dailyWeather.weekDay;
            this.setVisibility(VISIBLE);

            // The forecast code is the third colon-separated field, so "x:y:RS" gives "RS"; a
            // value with fewer than three fields throws ArrayIndexOutOfBoundsException.
            String forecastCode = dailyWeather.iconInfo.split(":")[2];
            WeatherView.showWhetherImage(forecastCode, weatherIconView);

            String weekName = "";
            // weekDay is taken modulo 7 with 0 as Monday and 6 as Sunday, so 9 gives 2, Wednesday;
            // a negative weekDay gives a negative remainder and leaves the label empty.
            switch (week % 7) {
                case 0:
                    weekName = getContext().getString(R.string.txt_mon);
                    break;
                case 1:
                    weekName = getContext().getString(R.string.txt_tue);
                    break;
                case 2:
                    weekName = getContext().getString(R.string.txt_wed);
                    break;
                case 3:
                    weekName = getContext().getString(R.string.txt_thu);
                    break;
                case 4:
                    weekName = getContext().getString(R.string.txt_fri);
                    break;
                case 5:
                    weekName = getContext().getString(R.string.txt_sat);
                    break;
                case 6:
                    weekName = getContext().getString(R.string.txt_sun);
                    break;
            }
            weekNameView.setText(weekName);

            setCorF(isShowCelsius);
        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * Only a degree sign is appended; the C or F unit letter is shown separately by WeatherView.
     */
    public void setCorF(boolean isShowCelsius) {
        if (dayWeather != null) {
            if (isShowCelsius) {
                highTempView.setText(dayWeather.highCelsius + "°");
                lowTempView.setText(dayWeather.lowCelsius + "°");
            } else {
                highTempView.setText(dayWeather.highFahrenheit + "°");
                lowTempView.setText(dayWeather.lowFahrenheit + "°");
            }
        }
    }
}
