/*
 * Posts signed requests to a weather API and parses the JSON reply. doPost turns a parameter map
 * into a JSON string, signs that string with an MD5 over the text plus a fixed salt, and sends it
 * as a form body with a "data" field and a "v" field. getBaseParam builds the common app and
 * device parameters for such a map, using the version, OS and ID helpers below.
 */
package com.sybelia.network.weather;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherHttpClient {
    private static String BOUNDARY_PREFIX = "--";
    private static String LINE_END = "\r\n";
    private static String APP_KEY = "ExampleFormBoundary";
    private static String MULTIPART_TYPE = "multipart/form-data";
    private static String CHARSET_UTF8 = "UTF-8";

    public static JSONObject doPost(String url, Map map) throws IOException, JSONException {
        String dataParam = changeToJsonString(map);
        // The signature is computed over exactly the JSON text that is sent, with the salt
        // appended, so any change to that text changes v.
        String mdParam = (new StringBuffer(dataParam)).append("_SIGN_SALT_PLACEHOLDER").toString();
        String sign = Md5Util.MD5Encode(mdParam);

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String res = null;
        StringBuffer buffer = null;
        JSONObject jsonObject = null;

        conn = (HttpURLConnection) (new URL(url)).openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        // The connection allows 5 seconds to connect and 10 seconds per read.
        conn.connect();

        dos = new DataOutputStream(conn.getOutputStream());
        buffer = new StringBuffer("");
        buffer.append("data=").append(URLEncoder.encode(dataParam, "utf-8"));
        buffer.append("&")
                .append("v")
                .append("=")
                .append(sign.toLowerCase());
        // writeBytes keeps only the low byte of each char; URL encoding leaves only ASCII in the
        // body, so no characters are lost.
        dos.writeBytes(buffer.toString());
        dos.flush();
        dos.close();

        // Lines are concatenated without separators, which does not change the meaning of a JSON
        // reply; a non-success HTTP status makes getInputStream throw IOException.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
        buffer = new StringBuffer("");
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }

        reader.close();
        conn.disconnect();
        res = buffer.toString();

        // A body that is not a JSON object throws JSONException to the caller.
        jsonObject = new JSONObject(res);
        return jsonObject;
    }


    public static String changeToJsonString(Map map) {
        String string = "";
        JSONObject object = new JSONObject();

        try {
            String key;
            // Each key is copied in the loop's update step; a key that is not a String or a value
            // put() rejects stops the copy, and the keys copied so far are still returned.
            for (Iterator<String> keyIterator = map.keySet().iterator(); keyIterator.hasNext(); object.put(key, map.get(key))) {
                key = keyIterator.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        string = object.toString();

        return string;
    }

    /**
     * Both "android_id" and "aid" carry the same ID; as written, "from" equals the channel and
     * "referrer" is never added because it stays empty.
     */
    public static Map getBaseParam(Context context) {
        Map<String, Object> map = new HashMap();
        String channel = "googleplay";
        String subChannel = "";

        map.put("ch", channel);
        map.put("pkg_name", context.getPackageName());
        map.put("ver", getApkVersion(context));
        map.put("os_ver", getAndroidOsVersion());
        map.put("api_level", android.os.Build.VERSION.SDK_INT);
        map.put("android_id", getAndroidID(context));
        map.put("aid", getAndroidID(context));
        map.put("language", context.getResources().getConfiguration().locale.toString());
        map.put("timezone", TimeZone.getDefault().getID());
        map.put("sub_ch", subChannel);

        String from = null;
        String referrer = "";
        if (!TextUtils.isEmpty(channel)) {
            from = channel;
        }

        map.put("from", from);
        if (!"".equals(referrer)) {
            map.put("referrer", referrer);
        }

        return map;
    }

    public static int getApkVersion(Context context) {
        // Integer.MAX_VALUE is returned when the package lookup fails.
        int version = Integer.MAX_VALUE;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return version;
    }

    public static String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidID(Context context) {
        String ID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID from the settings provider is sent as an empty string.
        ID = ID == null ? "" : ID;

        return ID;
    }
}
