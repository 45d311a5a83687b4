/*
 * Sends statistics events to the portal over HTTP. Each public method builds a JSON object with an
 * action, plus a flag for notification events, and hands it to post. post adds the basic device
 * fields, signs the JSON text with a salted MD5, sends it through one shared OkHttpClient and
 * returns the parsed reply. Errors never reach callers; they are printed and dropped. Only
 * sendBaseData looks at the reply, to record the day it was accepted.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybelia.network.ApplicationEx;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Statistics reports to the portal: notifications shown and clicked, and the daily base data.
 * Each is a POST of "data" (the JSON with the action and the basic fields) and "v" (the MD5 of
 * that JSON text plus the salt), as the other portal calls send them.
 */
public final class NotifyReporter {

    private static final String URL = "http://api.example/view/portal/api.php";
    private static final String SALT = "_SECRET_SALT_PLACEHOLDER";

    private static OkHttpClient client;

    /**
     * The client is built on first use and then shared; synchronization keeps two threads from
     * building two clients. Connect and read each time out after 15 seconds.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Reports a click on a notification (the intent's NOTIFICATION_FLAG). Blocks; call it off the
     * main thread.
     */
    public static void statisticsNotificationClick(String notificationFlag, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "notification_click");
            json.put("flag", notificationFlag);
            post(context, json);
        } catch (Exception e) {
            // Failures, including network errors thrown by post, are printed and dropped, and
            // nothing is retried.
            e.printStackTrace();
        }
    }

    /**
     * Reports that a notification was shown; sent on a worker thread.
     */
    public static void postShowNotifyCation(final Context context, final String showFlag) {
        // Each call starts a new thread, and the request blocks only that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "notification_show");
                    json.put("flag", showFlag);
                    post(context, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports the daily base data (one active day of this device). Once the portal has accepted
     * it, today's day of the year goes to "used_day_base", so the activities send it once a day.
     * Blocks; call it off the main thread.
     */
    public static void sendBaseData(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "base_data");
            JSONObject result = post(context, json);
            // Code 0 under status marks acceptance. A reply without status throws a JSONException,
            // which the catch below takes; nothing is stored then, so a later call sends again.
            if (result != null && result.getJSONObject("status").getInt("code") == 0) {
                ApplicationEx app = ApplicationEx.getInstance();
                if (app != null) {
                    SharedPreferences prefs = app.getGlobalSettingPreference();
                    // apply writes to disk asynchronously, but the new value is readable in memory
                    // at once.
                    prefs.edit().putInt("used_day_base", AppUtils.getTodayDayInYear()).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request and returns the portal's JSON answer, or null when nothing was sent or the
     * answer is not JSON.
     */
    private static JSONObject post(Context context, JSONObject json) throws Exception {
        // The basic fields are merged into the same object before it becomes text, so they are
        // part of the signed data.
        if (context == null || !RequestParams.makeBasicParam4Json(context, json)) {
            LogUtil.d("NotifyReporter", "basic params failed");
            return null;
        }
        String data = json.toString();
        // v is computed over the exact string sent as data, so any change to data after this point
        // would no longer match it.
        FormBody body = new FormBody.Builder()
                .add("data", data)
                .add("v", AppUtils.MD5Encode(data + SALT))
                .build();
        Request request = new Request.Builder().url(URL).post(body).build();
        // execute blocks and throws on connection failure or timeout, and the exception goes to
        // the caller's catch.
        Response response = getClient().newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return new JSONObject(response.body().string());
        } finally {
            // Closing in finally frees the connection even when the body is not valid JSON and the
            // parse throws.
            response.close();
        }
    }
}
