/*
 * Keeps and applies the app's chosen display language. init creates a singleton holding the
 * application context, and get returns it. saveLanguage and getLanguage store and read the choice
 * through SettingManager. getCurrentLocale turns the choice into a Locale via parseLanguage,
 * falling back to the system locale, and refreshLanguage pushes that locale into the app resources
 * and the JVM default. The static helpers read whatever locale a given context's resources carry,
 * so they reflect the choice only after refreshLanguage has run.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.sybelia.network.manager.SettingManager;

import java.util.Locale;

/**
 * The app's display language. The setting "language" holds "auto" (follow the system) or a
 * language tag such as "en", "pt_BR" or "zh-rTW"; refreshLanguage applies it to the app's
 * resources.
 */
public final class LocaleUtils {

    private static LocaleUtils instance;

    private final Context context;

    private LocaleUtils(Context context) {
        // The application context is kept so that the long-lived instance holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Creates the shared instance on first use; later calls keep it.
     */
    public static synchronized void init(Context context) {
        // A null context is ignored and the instance stays unset, so get returns null until init
        // has succeeded.
        if (instance == null && context != null) {
            instance = new LocaleUtils(context);
        }
    }

    public static LocaleUtils get() {
        return instance;
    }

    /**
     * Stores the chosen language ("auto" or a language tag).
     */
    public final void saveLanguage(String language) {
        // Null and empty both store "auto".
        new SettingManager(context).setString("language", TextUtils.isEmpty(language) ? "auto" : language);
    }

    public final String getLanguage() {
        return new SettingManager(context).getString("language", "auto");
    }

    /**
     * The chosen language, or the system's when it is "auto".
     */
    public final Locale getCurrentLocale() {
        Locale locale = parseLanguage(getLanguage());
        // The system locale comes from Resources.getSystem, which refreshLanguage does not change.
        // So "auto" still follows the device setting after another language was applied.
        return locale != null ? locale : getSystemLocale();
    }

    /**
     * Applies the current language to the app's resources and to Locale.getDefault.
     */
    @SuppressWarnings("deprecation")
    public final void refreshLanguage() {
        Locale locale = getCurrentLocale();
        // Setting the default as well makes formatting without an explicit locale use the chosen
        // language, for example formatDate with a null locale.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy is changed and handed to updateConfiguration, rather than editing the live
        // configuration object.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        // Switches to right-to-left layout along with the locale for RTL languages.
        config.setLayoutDirection(locale);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(config, metrics);
    }

    /**
     * The locale the context's resources use.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        if (context != null) {
            // A null context, or resources without a locale, falls back to Locale.getDefault.
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale != null) {
                return locale;
            }
        }
        return Locale.getDefault();
    }

    /**
     * Two-letter country of the locale; when the locale has none, the SIM's or the network's
     * country, else the default locale's. Upper case, e.g. "US".
     */
    public static String getCountry2Ways(Context context, Locale locale) {
        String country = locale != null ? locale.getCountry() : null;
        // The telephony lookup runs only when the locale has no country. Its exceptions are
        // swallowed, and the default locale is tried next.
        if (TextUtils.isEmpty(country) && context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    country = tm.getSimCountryIso();
                    if (TextUtils.isEmpty(country)) {
                        country = tm.getNetworkCountryIso();
                    }
                }
            } catch (Exception e) {
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing uses Locale.US so that a Turkish default locale does not turn i into a
        // dotted capital. When every source is empty, the result is an empty string.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * True for right-to-left languages (Arabic, Hebrew, Persian, Urdu ...).
     */
    public static boolean isLayoutReverse(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(getLocale(context)) == View.LAYOUT_DIRECTION_RTL;
    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocale() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * "auto" and empty give null. "pt_BR", "pt-BR" and "pt-rBR" give pt_BR.
     */
    private static Locale parseLanguage(String language) {
        if (TextUtils.isEmpty(language) || "auto".equalsIgnoreCase(language)) {
            return null;
        }
        // Splits on underscore or hyphen; only the first two parts are used.
        String[] parts = language.split("[_-]");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        String region = parts[1];
        // Strips the resource prefix r from three-letter regions, so "zh-rTW" gives zh_TW.
        // "es-419" keeps 419, because it does not start with r.
        if (region.length() == 3 && (region.charAt(0) == 'r' || region.charAt(0) == 'R')) {
            region = region.substring(1);
        }
        return new Locale(parts[0], region.toUpperCase(Locale.US));
    }
}
