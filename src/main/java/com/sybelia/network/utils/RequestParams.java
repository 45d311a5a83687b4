/*
 * Fills a request JSON object in place with the fields from WeatherHttpClient.getBaseParam.
 * NotifyReporter.post uses the boolean result to decide whether to send at all.
 */
package com.sybelia.network.utils;

import android.content.Context;

import com.sybelia.network.weather.WeatherHttpClient;

import org.json.JSONObject;

import java.util.Map;

/**
 * The basic request fields (channel, package, version, OS, device id, language, time zone) that
 * every call to the portal carries, the same set as WeatherHttpClient.getBaseParam.
 */
public final class RequestParams {

    /**
     * Adds the basic fields to the request JSON. False when they could not all be added, in which
     * case the caller sends nothing.
     */
    public static boolean makeBasicParam4Json(Context context, JSONObject json) {
        if (context == null || json == null) {
            return false;
        }
        try {
            Map<?, ?> params = WeatherHttpClient.getBaseParam(context);
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                // Null values are skipped. A base field replaces any field of the same name
                // already in json.
                if (entry.getValue() != null) {
                    json.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return true;
        } catch (Exception e) {
            // On failure json may already hold some of the fields; the false result tells the
            // caller not to send it.
            e.printStackTrace();
            return false;
        }
    }
}
