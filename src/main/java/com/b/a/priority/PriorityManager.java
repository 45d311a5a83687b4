/*
 * Fetches a map from priority names to ordered string lists, caches the raw JSON in the ADPRIORITY
 * preferences for 4 hours, and answers lookups from an in-memory map. getAdPriorityData first
 * tries stored data still inside that window and parses it synchronously. Otherwise it starts a
 * worker thread that POSTs app and device details, stores a changed reply and stamps the fetch
 * time. setChannel and setFirstLaunch only write preferences, which the worker reads just before
 * building each request. Outcomes reach the PriorityListener only through PriorityHandler
 * messages, so callbacks run on the Looper of the thread that created the singleton.
 */
package com.b.a.priority;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Priority管理，API看这里
 */
public class PriorityManager {
    /**
     * PriorityManager 单例模式
     */
    private static PriorityManager instance = null;
    /**
     * 当前上下文
     */
    private Context context;
    /**
     * 获取AndroidId
     */
    private String androidId = "";
    /**
     * 包名
     */
    private String packageName = "";
    /**
     * 应用版本号
     */
    private int versionCode;
    /**
     * 客户端号码，取自meta-data中的SdkClientID
     */
    private int clientId;
    /**
     * 市场渠道，默认为googleplay
     */
    private String channel = "googleplay";
    /**
     * Handler
     */
    private PriorityHandler handler;

    private List<String> channelList;

    /**
     * 存储优先级数据
     */
    private Map<String, List<String>> priorityMap;
    /**
     * 优先级数据的时间缓存
     */
    private long priorityTime;
    /**
     * true: 正在获取服务器数据 false:结束获取数据
     */
    private boolean requesting = false;

    /**
     * 首次启动的值，随请求发送给服务器
     */
    private long firstLaunch;

    /**
     * 入口点
     *
     * @param context 当前上下文
     * @return 返回PriorityManager实例
     */
    public static PriorityManager getInstance(Context context) {
        // Only the first caller's Context is kept; later calls return the same instance whatever
        // Context they pass.
        if (instance == null) {
            synchronized (PriorityManager.class) {
                if (instance == null)
                    instance = new PriorityManager(context);
            }
        }
        return instance;
    }

    /**
     * 构造函数，设置应用包名，应用版本号，市场渠道和客户端号码
     *
     * @param context 当前上下文
     */
    private PriorityManager(Context context) {
        this.context = context;
        // If metaData is null, the exception leaves clientId at 0 and channel at googleplay; if
        // metaData exists but has no channel key, Bundle.getString sets channel to null.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            clientId = appInfo.metaData.getInt("SdkClientID");
            channel = appInfo.metaData.getString("channel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These run outside the try, so they are set even when the meta-data lookup fails.
        packageName = context.getPackageName();
        androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        // Concurrent types because the worker thread writes priorityMap while callers read it
        // through getPriorityList.
        channelList = new CopyOnWriteArrayList<String>();
        priorityMap = new ConcurrentHashMap<String, List<String>>();

        // The no-argument Handler binds to the Looper of the constructing thread, which must have
        // one; all listener callbacks run there.
        handler = new PriorityHandler();
    }

    /**
     * 获取数据入口点，数据获取成功（缓存或服务器）后 {@link PriorityListener#onPriorityLoaded()}，失败时
     * {@link PriorityListener#onPriorityError(int errorCode)}。当errorCode
     * 为2时，context为空；当errorCode为3时，服务器响应码不是200；当errorCode为4时，请求过程中出现异常。
     */
    public void getAdPriorityData() {
        if (context == null) {
            handler.obtainMessage(PriorityHandler.ERROR_CODE, 2, 0).sendToTarget();
            return;
        }

        //当前时间
        long now = (new Date()).getTime();
        try {
            SharedPreferences prefs = context.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE);
            //获取数据的时间
            priorityTime = prefs.getLong("Priority_Data_Time", 0);
            //上次获取数据在4小时内，就使用缓存中的数据
            if (((now - priorityTime) < 14400000) && priorityTime > 0) {
                // Example: with a time stored 1 hour ago and non-empty data, the data is parsed
                // here on the caller's thread and LOADED is posted with no request; an empty
                // stored string falls through to the network.
                String data = prefs.getString("Priority_Data", "");
                if (!TextUtils.isEmpty(data)) {
                    parsePriorityData(data);
                    handler.obtainMessage(PriorityHandler.LOADED_CODE).sendToTarget();
                    return;
                }
            }
        } catch (Exception ex) {
        }
        // An exception while reading the cache is swallowed, and the fetch proceeds as if nothing
        // was stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A thread started while another fetch is running exits without posting anything;
                // finally clears the flag.
                if (!requesting) {
                    requesting = true;
                    HttpURLConnection conn = null;
                    InputStream in = null;
                    String data = null;
                    try {
                        SharedPreferences prefs = context.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE);
                        // Only the first fetch recorded in these preferences waits 10 seconds; the
                        // flag is then cleared, so later fetches start at once, and values that
                        // setChannel or setFirstLaunch save during the wait are still read below.
                        boolean isFirstCheck = prefs.getBoolean("first_check_channel", true);
                        if (isFirstCheck) {
                            Thread.sleep(10000); //sleep 10s
                        }
                        prefs.edit().putBoolean("first_check_channel", false).commit();

                        // channel is overwritten from the stored ch value on each fetch and keeps
                        // its current value when none was stored; first_launch defaults to 0.
                        channel = prefs.getString("ch", channel);
                        firstLaunch = prefs.getLong("first_launch", 0);

                        URL url = new URL("https://server.example/api.php");
                        conn = (HttpURLConnection) url.openConnection();
                        // Connect and read each time out after 5000 ms, and a timeout ends in the
                        // catch below.
                        conn.setConnectTimeout(5000);
                        conn.setUseCaches(false);
                        conn.setReadTimeout(5000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        conn.connect();
                        JSONObject jo = new JSONObject();
                        jo.put("action", "native_ads_priority");
                        jo.put("android_id", androidId);
                        jo.put("pkg_name", packageName);
                        jo.put("client_id", clientId);
                        jo.put("api_level", Build.VERSION.SDK_INT);
                        jo.put("ver", versionCode);
                        jo.put("first_launch", firstLaunch);
                        jo.put("ch", channel);
                        // URLEncoder output is pure ASCII, so getBytes with the platform charset
                        // produces the same bytes on any device.
                        String param = "data=" + URLEncoder.encode(jo.toString(), "UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(param.getBytes());
                        out.flush();
                        out.close();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = conn.getInputStream();
                            // Bytes are collected in chunks and decoded once at the end, so a
                            // multi-byte UTF-8 character split across two 1024-byte reads stays
                            // intact.
                            byte[] buffer = new byte[1024];
                            int len = in.read(buffer, 0, 1024);
                            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                            while (len != -1) {
                                bytestream.write(buffer, 0, len);
                                len = in.read(buffer, 0, 1024);
                            }

                            data = new String(bytestream.toByteArray(), "UTF-8");
                            bytestream.close();

                            JSONObject json = new JSONObject(data);
                            int err = json.optInt("code", -1);
                            // Any other code, or a missing one read as -1, reaches finally without
                            // posting a message.
                            if (err == 0) {
                                String aData = json.optString("data", "");
                                if (context != null) {
                                    prefs = context.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE);
                                    String eData = prefs.getString("Priority_Data", "");
                                    // Parsing and storing happen only when the reply differs from
                                    // the stored string; an identical reply leaves priorityMap as
                                    // it is.
                                    if (!eData.equals(aData)) {
                                        parsePriorityData(aData);
                                        prefs = context.getSharedPreferences("ADPRIORITY",
                                                Context.MODE_PRIVATE);
                                        prefs.edit().putString("Priority_Data", aData).commit();
                                    }
                                    // Stamped even for an unchanged reply, so stored data answers
                                    // the next 4 hours of calls.
                                    prefs.edit()
                                            .putLong("Priority_Data_Time", (new Date()).getTime())
                                            .commit();
                                }
                                // Posted after the map update, so a listener that calls
                                // getPriorityList sees the new lists.
                                handler.obtainMessage(PriorityHandler.LOADED_CODE).sendToTarget();
                                return;
                            }
                        } else {
                            handler.obtainMessage(PriorityHandler.ERROR_CODE, 3, 0).sendToTarget();
                            return;
                        }
                    } catch (Exception e) {
                        handler.obtainMessage(PriorityHandler.ERROR_CODE, 4, 0).sendToTarget();
                    } finally {
                        // finally also runs after the early returns above, so every path
                        // disconnects and resets requesting.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        requesting = false;
                    }
                }
            }
        }).start();
    }

    /**
     * 解析服务器返回的Priority数据
     *
     * @param data JSON格式数据
     */
    private void parsePriorityData(String data) {
        // Each top-level key becomes one list in its JSON array order, with empty strings dropped;
        // e.g. {"DEFAULT":["a","","b"]} maps DEFAULT to [a, b].
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONArray array = json.getJSONArray(key);
                    List<String> priorityList = new CopyOnWriteArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        String value = array.getString(i);
                        if (!TextUtils.isEmpty(value)) {
                            priorityList.add(value);
                        }
                    }
                    // Keys are replaced one at a time and the map is never cleared, so names
                    // absent from newer data keep their old lists, and a non-array value stops the
                    // loop with keys already handled updated.
                    priorityMap.put(key, priorityList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据priority Name来获取对应的优先级列表
     *
     * @param priorityName Priority名字
     */
    public List<String> getPriorityList(String priorityName) {
        // Only the stored-data path updates the map before the lookup below; a network fetch
        // finishes later, so the returned list may come from older data or be null.
        getAdPriorityData();
        List<String> priorityList = priorityMap.get(priorityName);
        // Unknown names fall back to DEFAULT; the result is null when neither exists, for example
        // before any data has loaded.
        if (priorityList == null)
            priorityList = priorityMap.get("DEFAULT");
        return priorityList;
    }

    /**
     * 重新设置渠道
     * @param channel 渠道
     */
    public void setChannel(String channel) {
        // Saved with a synchronous commit rather than set on the field; the worker copies it into
        // channel at its next request, and nothing here starts a fetch.
        context.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE).edit().putString("ch", channel).commit();
    }

    /**
     * 设置首次启动的值
     * @param firstLaunch 首次启动的值
     */
    public void setFirstLaunch(long firstLaunch) {
        // Like setChannel, this only stores the value, which is sent as first_launch on the next
        // network request.
        context.getSharedPreferences("ADPRIORITY", Context.MODE_PRIVATE).edit().putLong("first_launch", firstLaunch).commit();
    }

    /**
     * 设置Priority监听器
     * @param listener 监听器
     */
    public void setPriorityListener(PriorityListener listener) {
        // The handler reads the listener when each message is handled, so messages already queued
        // go to the listener set then.
        handler.listener = listener;
    }

    /**
     * Priority处理器
     */
    private static final class PriorityHandler extends Handler {
        /**
         * ERROR messages carry their code in arg1, as posted by getAdPriorityData.
         */
        public static final int LOADED_CODE = 1;
        public static final int ERROR_CODE = 2;

        /**
         * Set through setPriorityListener; callbacks are dropped while it is null.
         */
        private PriorityListener listener;

        @Override
        final public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_CODE:
                    if (listener != null)
                        listener.onPriorityLoaded();
                    break;
                case ERROR_CODE:
                    if (listener != null)
                        listener.onPriorityError(msg.arg1);
                    break;
            }
        }
    }
}
