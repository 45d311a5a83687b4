/*
 * Runs an HTTP download speed test, times single DNS lookups, and fetches a speed-test server list
 * into preferences. httpGetSpeedTest starts a download thread. Once a successful response arrives,
 * it starts a sampling thread that measures device-wide received bytes about once per second,
 * smooths the reading, drives the callback's pointer animation and accumulates a weighted sum.
 * Both threads share the static fields, so only one test can run at a time. When reading stops,
 * the download thread reports the weighted sum and 1 + 2 + … + sampleCount.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.sybelia.network.ApplicationEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeedTestUtils {
    /**
     * Running sum of each speed sample multiplied by the sampleCount in effect when it was added.
     */
    private static long totalBytes = 0;
    /**
     * Set to 1 once any read from the response body has returned data, and used to decide whether
     * a failed download still yields a result.
     */
    private static int hasData = 0;
    private static long startTimestamp = System.currentTimeMillis();
    private static int sampleCount = 0;

    /**
     * limitTime caps the read loop in ms. The returned download thread can be interrupted to stop
     * the test, and all callbacks run on background threads.
     */
    public static Thread httpGetSpeedTest(final String url, final SpeedTestCallback callback, final int limitTime, final String speedTestUrlHost) throws IOException {
        totalBytes = 0;
        hasData = 0;
        sampleCount = 0;
        LogUtil.logDebug("speedtest", "testurl =" + url);
        final Thread refreshArrowThread = new Thread() {
            @Override
            public final void run() {
                LogUtil.logDebug("speedtest", "refreshArrowThread");
                long peakDx = 0;
                try {
                    long currentRxBytes = 0;
                    int idx = 1;
                    long lastRxBytes = 0;
                    long lastdx = 0;
                    while (!isInterrupted()) {
                        // On the first pass both byte readings are still 0, so the first sample is
                        // 0 and it carries weight 0.
                        long dx = currentRxBytes - lastRxBytes;

                        // Smooth the reading when it drops below the peak seen so far
                        if (dx >= peakDx) {
                            peakDx = dx;
                        } else if (dx > 0) {
                            // With peakDx at 1000 and idx 4, a reading of 800 becomes 1000 + 1000
                            // × 0.02 × 4 = 1080. At idx 5, a reading of 400 (below half the peak)
                            // becomes 700, and a reading of 600 becomes 1000 − 1000 × 0.02 × 5 =
                            // 900.
                            if (idx % 2 == 0) {
                                dx = (long) (peakDx + peakDx * 0.02 * idx);
                            } else if (dx < peakDx / 2) {
                                dx = (long) (peakDx - peakDx * 0.3);
                            } else {
                                dx = (long) (peakDx - peakDx * 0.02 * idx);
                            }
                        }
                        totalBytes += sampleCount * dx;
                        // The pointer moves linearly from the previous sample toward the new one
                        // in 50 steps of 20 ms, roughly one second. With lastdx 0 and dx 5000 the
                        // step is 100, giving values 0 to 4900; integer division truncates the
                        // step.
                        long dxStep = (dx - lastdx) / 50;
                        // The receive counter is read just before and just after the one-second
                        // animation, so the next dx covers that window. TrafficStats counts all
                        // device traffic, not only this download.
                        lastRxBytes = TrafficStats.getTotalRxBytes();

                        for (int i = 0; i < 50; i++) {
                            Thread.sleep(20);
                            callback.pointerAnimation(i * dxStep + lastdx);
                        }

                        currentRxBytes = TrafficStats.getTotalRxBytes();
                        callback.currentSpeed(dx);
                        idx++;
                        sampleCount = idx;
                        lastdx = dx;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Thread getThread = new Thread() {

            @Override
            public final void run() {

                try {
                    okhttp3.OkHttpClient.Builder okHttpBuilder = new okhttp3.OkHttpClient.Builder();
                    okHttpBuilder.connectTimeout(5L, TimeUnit.SECONDS);
                    okHttpBuilder.readTimeout(6000L, TimeUnit.MILLISECONDS);
                    okhttp3.OkHttpClient okHttpClient = okHttpBuilder.build();
                    okhttp3.Request okHttpRequest = new okhttp3.Request.Builder()
                            .url(url)
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0")
                            .build();
                    LogUtil.logDebug("speedtest", "client.newCall(request).execute();");
                    okhttp3.Response okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();
                    LogUtil.logDebug("speedtest", "client.newCall(request).execute() finished");
                    if (okHttpResponse.isSuccessful() && callback != null) {
                        // Sampling starts only after a successful response arrives, so connection
                        // setup time is not measured.
                        refreshArrowThread.start();
                        InputStream input = okHttpResponse.body().byteStream();
                        byte[] buffer = new byte[1024 * 4];
                        long testTime = 0;
                        long startTime = System.currentTimeMillis();
                        testTime = System.currentTimeMillis() - startTime;
                        // Reading stops on interrupt, at end of stream, or once limitTime ms have
                        // passed. The elapsed time is measured after each read, so one more read
                        // happens after the limit is reached.
                        while (!isInterrupted() && input.read(buffer) != -1 && testTime < limitTime) {
                            hasData = 1;
                            testTime = System.currentTimeMillis() - startTime;
                        }

                        okHttpResponse.body().close();
                        int som = 0;
                        // som is 1 + 2 + … + sampleCount, for example 10 when sampleCount is 4,
                        // and it is passed to the callback as the count.
                        for (int i = 1; i < sampleCount + 1; i++) {
                            som += i;
                        }

                        callback.testResult(som, totalBytes, new SpeedTestParams(limitTime, speedTestUrlHost, url));

                    } else if (callback != null) {
                        // a server that answers with an error fails like one that cannot be reached
                        okHttpResponse.close();
                        callback.handleConnectException(new SpeedTestParams(limitTime, speedTestUrlHost, url));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure during the download still produces a result if data had arrived
                    // and sampleCount is above 2; otherwise it is reported as a connection
                    // failure.
                    if (hasData == 1 && sampleCount > 2) {

                        int som = 0;
                        for (int i = 1; i < sampleCount + 1; i++) {
                            som += i;
                        }
                        callback.testResult(som, totalBytes, new SpeedTestParams(limitTime, speedTestUrlHost, url));
                        hasData = 0;

                    } else {
                        callback.handleConnectException(new SpeedTestParams(limitTime, speedTestUrlHost, url));
                    }
                } finally {
                    LogUtil.logError("speedtest", "refreshArrowThread set interrupt");
                    // The sampling thread is interrupted on every exit path, including when it was
                    // never started.
                    refreshArrowThread.interrupt();
                }
            }
        };
        getThread.start();
        return getThread;
    }

    /**
     * flag is true only when the first constructor receives a limit of exactly 3000 ms; the second
     * constructor sets it directly.
     */
    public static final class SpeedTestParams implements Serializable {
        public boolean flag;
        public String host;
        public String url;

        public SpeedTestParams(int time, String orgHost, String url) {
            flag = time == 3000;
            host = orgHost;
            this.url = url;
        }

        public SpeedTestParams(boolean flag2, String orgHost, String url) {
            flag = flag2;
            host = orgHost;
            this.url = url;
        }
    }

    public interface SpeedTestCallback {
        void pointerAnimation(long currentDx);

        void testResult(long count, long bytes, SpeedTestParams params);

        void currentSpeed(long dx);

        void handleConnectException(SpeedTestParams params);
    }

    public static final class DnsResult {
        public long latency;
        public String address;
        public String host;
    }

    /**
     * latency is the wall-clock time in ms around InetAddress.getByName. An unresolvable name
     * throws UnknownHostException instead of returning a result.
     */
    public static DnsResult dnsLookUp(String ip) throws UnknownHostException {
        long startTime = System.currentTimeMillis();
        String address = InetAddress.getByName(ip).getHostAddress();
        long endTime = System.currentTimeMillis();
        DnsResult dnsResult = new DnsResult();
        dnsResult.latency = endTime - startTime;
        dnsResult.host = ip;
        dnsResult.address = address;
        return dnsResult;
    }

    /**
     * Sends the location and stores the returned server list in preferences. The request is
     * asynchronous, so true means only that it was built and handed off. It returns false if
     * building the parameters fails or throws, and the server's answer never affects the return
     * value.
     */
    public static boolean getSwitchFromServer(final Context context, double lat, double lng) {
        boolean success = true;
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        final com.androidquery.AQuery aq = new com.androidquery.AQuery(context);
        try {
            jsonObject.put("action", "geo_speed_test_address");
            jsonObject.put("lng", lng);
            jsonObject.put("lat", lat);
            success = RequestParams.makeBasicParam4Json(context, jsonObject);
            if (success) {
                params.put("data", jsonObject.toString());
                // "v" is the MD5 of the exact JSON text sent as "data" plus a fixed suffix, so
                // both must come from the same toString result.
                params.put("v", AppUtils.MD5Encode(jsonObject.toString() + "YOUR_SIGNING_SALT"));
                aq.ajax("http://api.speedtest-portal.example/view/portal/api.php", params, JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>() {

                    @Override
                    public final void callback(String url, JSONObject object, com.androidquery.callback.AjaxStatus status) {
                        String s = "";
                        String jsonS = "";
                        Set<String> ipSet = null;
                        try {
                            if (object != null) {
                                // Only status code 0 is handled; any other response, or a null
                                // one, leaves the preferences untouched.
                                if (object.getJSONObject("status").getInt("code") == 0) {
                                    ipSet = new HashSet<String>();
                                    SharedPreferences pref = ApplicationEx.getInstance().getGlobalSettingPreference();
                                    JSONObject jsonObject1 = object.getJSONObject("data");

                                    String serverListJson = jsonObject1.get("serverList").toString();
                                    JSONArray jsonArray = new JSONArray(serverListJson);
                                    // Zero servers store "," for both values. One server stores
                                    // its address and "country,". Two servers store "s1,s2" and
                                    // "c1,c2". More than two leave both strings empty.
                                    if (jsonArray.length() == 0) {
                                        s = ",";
                                        jsonS = ",";
                                    }
                                    if (jsonArray.length() == 1) {
                                        JSONObject firstServer = (JSONObject) jsonArray.get(0);
                                        String s1 = firstServer.get("server").toString();
                                        jsonS = firstServer.getString("country");
                                        s = s1;
                                        jsonS = jsonS + ",";
                                    } else if (jsonArray.length() == 2) {
                                        JSONObject firstServer = (JSONObject) jsonArray.get(0);
                                        String s1 = firstServer.get("server").toString();
                                        jsonS = firstServer.getString("country");

                                        JSONObject secondServer = (JSONObject) jsonArray.get(1);
                                        String s2 = secondServer.get("server").toString();
                                        String jsonS1 = secondServer.getString("country");

                                        s = s1 + "," + s2;
                                        jsonS = jsonS + "," + jsonS1;
                                    }

                                    // A missing or malformed "domain" array throws here, before
                                    // any preference is written, and the catch below only logs it.
                                    JSONArray jsonArray2 = jsonObject1.getJSONArray("domain");
                                    for (int i = 0; i < jsonArray2.length(); i++) {
                                        ipSet.add(jsonArray2.getString(i));
                                    }
                                    // Each value is written in its own edit and apply, so the
                                    // three preferences are saved separately.
                                    pref.edit().putString("speedtesturl", s).apply();
                                    pref.edit().putString("country", jsonS).apply();
                                    pref.edit().putStringSet("checkdomainurls", ipSet).apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                LogUtil.logDebug("speedtest", "error");
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }
}
