/*
 * Shows a weather card with the city, the current temperature and icon, a C or F unit label and
 * four WeatherDayView rows. fillView checks the hourly and daily lists against the current time,
 * lets WeatherApi pick the current hour and four days, and hides the card when any check or pick
 * fails. The unit comes from a stored setting or, when none exists, from the locale. The overflow
 * button opens a popup whose item shows a TemperatureDialog, and a confirmed choice is saved with
 * WeatherManager and applied to the card and all four rows through updateTempUnit.
 */
package com.sybelia.network.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.dialog.TemperatureDialog;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.FontIconView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeatherView extends RelativeLayout {
    /**
     * Parses in the device's default time zone; SimpleDateFormat keeps parse state, so this shared
     * instance must be used from one thread at a time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TextView localCityView;
    ImageView todayIconView;
    TextView todayTempView;
    TextView unitView;
    FontIconView moreButton;

    WeatherDayView day1View;
    WeatherDayView day2View;
    WeatherDayView day3View;
    WeatherDayView day4View;

    List<DailyWeather> dayWeathers;
    HourWeather hourWeather;
    /**
     * Holds the unit used by fillView and updateTempUnit; initView sets it before any fill.
     */
    Boolean useCelsius = true;

    /**
     * The popup and the dialog are created on first use and reused on later clicks.
     */
    PopupWindow settingPopup = null;
    int popupXOffset;
    int popupYOffset;
    TemperatureDialog tempDialog;

    public WeatherView(Context context) {
        super(context);
        initView(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.weather_view, this, true);
        localCityView = findViewById(R.id.local_city);

        todayIconView = findViewById(R.id.today_weather_image);
        todayTempView = findViewById(R.id.today_degree);

        moreButton = findViewById(R.id.more);
        unitView = findViewById(R.id.CorF);

        day1View = findViewById(R.id.weather_day_1);
        day2View = findViewById(R.id.weather_day_2);
        day3View = findViewById(R.id.weather_day_3);
        day4View = findViewById(R.id.weather_day_4);

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View moreView) {
                if (settingPopup == null) {
                    Context ctx = getContext();
                    LayoutInflater inflater = LayoutInflater.from(ctx);
                    View layoutView = inflater.inflate(R.layout.layout_weather_setting, null);
                    TextView tempBtn = layoutView.findViewById(R.id.tv_item_temp);
                    tempBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // The popup is closed first so the dialog is not shown on top of it.
                            settingPopup.dismiss();
                            if (tempDialog == null) {
                                tempDialog = new TemperatureDialog(getContext(), new TemperatureDialog.OnTempConfirmListener() {
                                    @Override
                                    public final void onTempConfirm(boolean isCelsius) {
                                        // The choice is saved before redrawing so a new
                                        // WeatherView reads the same setting in its initView.
                                        useCelsius = isCelsius;
                                        WeatherManager.setTempSetting(getContext(), useCelsius);
                                        updateTempUnit(useCelsius);
                                    }
                                });
                            }

                            // A click while the dialog is already open does nothing; otherwise the
                            // dialog opens on the current unit.
                            if (!tempDialog.isShowing()) {
                                tempDialog.setData(useCelsius);
                                tempDialog.show();
                            }
                        }
                    });

                    // The popup is 200 by 50 dp, and the last argument makes it focusable so it
                    // takes key and touch input while shown.
                    settingPopup = new PopupWindow(layoutView, DensityUtils.dp2Px(200), DensityUtils.dp2Px(50), true);
                    settingPopup.setTouchable(true);
                    settingPopup.setTouchInterceptor(new OnTouchListener() {
                        @Override
                        public final boolean onTouch(View v, MotionEvent event) {
                            // Returning false leaves every touch to the popup's normal handling,
                            // including touches outside that dismiss it.
                            return false;
                        }
                    });

                    // A transparent background together with outside-touchable lets a tap outside
                    // the popup dismiss it.
                    settingPopup.setBackgroundDrawable(ctx.getResources().getDrawable(android.R.color.transparent));
                    settingPopup.setOutsideTouchable(true);
                    popupXOffset = 0;
                    // The offset moves the popup up by 48 dp from the bottom of the button, so it
                    // covers the button rather than hanging below it.
                    popupYOffset = -DensityUtils.dp2Px(48);
                }

                if (!settingPopup.isShowing())
                    settingPopup.showAsDropDown(moreButton, popupXOffset, popupYOffset);
            }
        });

        // null means the user has never confirmed a unit in the dialog.
        Boolean tempSetting = WeatherManager.getTempSetting(getContext());
        if (tempSetting == null) {
            LocaleUtils.init(context);

            Locale locale = LocaleUtils.get().getCurrentLocale();
            String country = LocaleUtils.getCountry2Ways(context, locale).toLowerCase();
            String language = locale.getLanguage().toLowerCase();

            // Fahrenheit is chosen only for English in the US: country "us" with language "en"
            // gives false, while "us" with "es" gives true.
            useCelsius = !"us".equals(country) || !"en".equals(language);
        } else {
            useCelsius = tempSetting;
        }
        updateTempUnit(useCelsius);
    }

    /**
     * Today's value uses highTemp for Celsius and lowTemp for Fahrenheit, the same choice fillView
     * makes, and is skipped until fillView has set hourWeather.
     */
    private void updateTempUnit(Boolean isCelsius) {
        unitView.setText(isCelsius ? "C" : "F");

        day1View.setCorF(isCelsius);
        day2View.setCorF(isCelsius);
        day3View.setCorF(isCelsius);
        day4View.setCorF(isCelsius);

        if (hourWeather != null) {
            if (isCelsius) {
                todayTempView.setText(String.valueOf(hourWeather.highTemp));
            } else {
                todayTempView.setText(String.valueOf(hourWeather.lowTemp));
            }
        }
    }

    /**
     * The list is valid when now is within one hour (3600000 ms) before the first entry and one
     * hour after the last; with entries at 10:00 and 20:00 it is valid from 09:00 to 21:00. A
     * single entry gives a two-hour window around it. An empty or null list is invalid.
     */
    public static boolean isHourWeatherValid(List<HourWeather> hourWeathers) {
        boolean valid = false;
        if (hourWeathers != null) {
            int size = hourWeathers.size();
            if (size != 0) {
                long now = System.currentTimeMillis();
                long firstTime = hourWeathers.get(0).getMillionDateTime();
                if (size > 1) {
                    long lastTime = hourWeathers.get(size - 1).getMillionDateTime();
                    valid = now >= firstTime - 3600000L && now <= lastTime + 3600000L;
                } else {
                    valid = now >= firstTime - 3600000L && now <= firstTime + 3600000L;
                }
            }
        }

        return valid;
    }

    public static boolean isDayWeatherValid(List<DailyWeather> dailyWeatherList) {
        boolean valid = false;
        if (dailyWeatherList != null) {
            int size = dailyWeatherList.size();
            // Fewer than four entries fails at once, which also keeps the index size - 4 below
            // from going negative.
            if (size >= 0 && size < 4) {
                return false;
            }

            long now = System.currentTimeMillis();
            // The window starts at midnight of the first entry's day.
            long startTime = dailyWeatherList.get(0).getMillionDateTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            // Milliseconds are kept.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startTime = calendar.getTimeInMillis();
            // The window ends at 23:59:59 of the entry four from the end, so four days always
            // remain from today: seven daily entries from Monday stay valid until Thursday's last
            // second.
            calendar.setTimeInMillis(dailyWeatherList.get(size - 4).getMillionDateTime());
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            long endTime = calendar.getTimeInMillis();
            if (now >= startTime && now <= endTime) {
                valid = true;
            }
        }

        return valid;
    }

    public void fillView(List<HourWeather> hourWeathers, List<DailyWeather> daylyWeatherList, Address address) {
        // The daily check runs first, then the hourly one, then the null address; any failure
        // hides the whole card.
        if (!isDayWeatherValid(daylyWeatherList) || !isHourWeatherValid(hourWeathers) || address == null) {
            this.setVisibility(GONE);
            return;
        }

        this.setVisibility(VISIBLE);
        localCityView.setText(address.city);
        // Either helper returning null also hides the card in the else branch below.
        hourWeather = WeatherApi.getHourWeather(hourWeathers);
        dayWeathers = WeatherApi.getFourDayWeathers(daylyWeatherList);

        if (hourWeather != null && dayWeathers != null) {
            HourWeather todayWeather = hourWeather;
            if (useCelsius) {
                todayTempView.setText(String.valueOf(todayWeather.highTemp));
            } else {
                todayTempView.setText(String.valueOf(todayWeather.lowTemp));
            }

            // Uses the same third colon-separated field as WeatherDayView for the icon code.
            String todayForecastCode = todayWeather.iconInfo.split(":")[2];
            showWhetherImage(todayForecastCode, todayIconView);

            // Four entries are read, so a list from getFourDayWeathers with fewer than four
            // entries throws IndexOutOfBoundsException.
            DailyWeather day1 = dayWeathers.get(0);
            day1View.fillView(day1, useCelsius);

            DailyWeather day2 = dayWeathers.get(1);
            day2View.fillView(day2, useCelsius);

            DailyWeather day3 = dayWeathers.get(2);
            day3View.fillView(day3, useCelsius);

            DailyWeather day4 = dayWeathers.get(3);
            day4View.fillView(day4, useCelsius);

        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * Maps a forecast code to its drawable: "T" uses weather_thunder, and any unknown code falls
     * back to the same image as "CL"; a null code throws NullPointerException in the switch.
     */
    public static void showWhetherImage(String forecastCode, ImageView imgWhether) {
        switch (forecastCode) {
            case "A":
                imgWhether.setImageResource(R.drawable.weather_a);
                break;
            case "BD":
                imgWhether.setImageResource(R.drawable.weather_bd);
                break;
            case "BN":
                imgWhether.setImageResource(R.drawable.weather_bn);
                break;
            case "BR":
                imgWhether.setImageResource(R.drawable.weather_br);
                break;
            case "BS":
                imgWhether.setImageResource(R.drawable.weather_bs);
                break;
            case "BY":
                imgWhether.setImageResource(R.drawable.weather_by);
                break;
            case "F":
                imgWhether.setImageResource(R.drawable.weather_f);
                break;
            case "FR":
                imgWhether.setImageResource(R.drawable.weather_fr);
                break;
            case "H":
                imgWhether.setImageResource(R.drawable.weather_h);
                break;
            case "IC":
                imgWhether.setImageResource(R.drawable.weather_ic);
                break;
            case "IF":
                imgWhether.setImageResource(R.drawable.weather_if);
                break;
            case "IP":
                imgWhether.setImageResource(R.drawable.weather_ip);
                break;
            case "K":
                imgWhether.setImageResource(R.drawable.weather_k);
                break;
            case "L":
                imgWhether.setImageResource(R.drawable.weather_l);
                break;
            case "R":
                imgWhether.setImageResource(R.drawable.weather_r);
                break;
            case "RW":
                imgWhether.setImageResource(R.drawable.weather_rw);
                break;
            case "RS":
                imgWhether.setImageResource(R.drawable.weather_rs);
                break;
            case "SI":
                imgWhether.setImageResource(R.drawable.weather_si);
                break;
            case "WM":
                imgWhether.setImageResource(R.drawable.weather_wm);
                break;
            case "S":
                imgWhether.setImageResource(R.drawable.weather_s);
                break;
            case "SW":
                imgWhether.setImageResource(R.drawable.weather_sw);
                break;
            case "T":
                imgWhether.setImageResource(R.drawable.weather_thunder);
                break;
            case "UP":
                imgWhether.setImageResource(R.drawable.weather_up);
                break;
            case "VA":
                imgWhether.setImageResource(R.drawable.weather_va);
                break;
            case "WP":
                imgWhether.setImageResource(R.drawable.weather_wp);
                break;
            case "ZF":
                imgWhether.setImageResource(R.drawable.weather_zf);
                break;
            case "ZL":
                imgWhether.setImageResource(R.drawable.weather_zl);
                break;
            case "ZR":
                imgWhether.setImageResource(R.drawable.weather_zr);
                break;
            case "ZY":
                imgWhether.setImageResource(R.drawable.weather_zy);
                break;
            case "CL":
                imgWhether.setImageResource(R.drawable.weather_cl);
                break;
            case "FW":
                imgWhether.setImageResource(R.drawable.weather_fw);
                break;
            case "SC":
                imgWhether.setImageResource(R.drawable.weather_sc);
                break;
            case "BK":
                imgWhether.setImageResource(R.drawable.weather_bk);
                break;
            case "OV":
                imgWhether.setImageResource(R.drawable.weather_ov);
                break;
            default:
                imgWhether.setImageResource(R.drawable.weather_cl);
                break;
        }
    }
}
