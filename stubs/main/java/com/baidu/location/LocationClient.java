// Stand-in for the Baidu location SDK (not served): a plain location device. It reports the
// location a run has set with setLocation(...) (tests, start-up code) to its listeners, posted to
// the main looper; with none set, the report carries the failure type 167 (server error).
// A report is made on start() and requestLocation(); while started with a scan span of 1000 ms or
// more, it is repeated every span, as the real client does.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

    private static final Object LOCATION_LOCK = new Object();
    private static boolean hasLocation;
    private static double latitude;
    private static double longitude;
    private static String country;
    private static String province;
    private static String city;

    /**
     * Sets the location every client reports from now on.
     */
    public static void setLocation(double latitude, double longitude, String country, String province, String city) {
        synchronized (LOCATION_LOCK) {
            LocationClient.hasLocation = true;
            LocationClient.latitude = latitude;
            LocationClient.longitude = longitude;
            LocationClient.country = country;
            LocationClient.province = province;
            LocationClient.city = city;
        }
    }

    /**
     * Forgets the location: reports fail from now on.
     */
    public static void clearLocation() {
        synchronized (LOCATION_LOCK) {
            hasLocation = false;
            country = null;
            province = null;
            city = null;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            report();
            int span = option.scanSpan;
            if (started && span >= 1000) {
                mainHandler.postDelayed(this, span);
            }
        }
    };

    private final Runnable singleReport = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    /**
     * The context is ignored in this stub, unlike the real Baidu LocationClient, which keeps and
     * uses it to run its location service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(scan);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(scan);
    }

    /**
     * Asks for one report now; only a started client answers.
     */
    public void requestLocation() {
        if (started) {
            mainHandler.post(singleReport);
        }
    }

    private void report() {
        BDLocation location;
        synchronized (LOCATION_LOCK) {
            if (hasLocation) {
                Address address = option.isNeedAddress ? new Address(country, province, city) : null;
                location = new BDLocation(BDLocation.TYPE_NETWORK_LOCATION, latitude, longitude, address);
            } else {
                location = new BDLocation(BDLocation.TYPE_SERVER_ERROR, 0, 0, null);
            }
        }
        List<BDLocationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<BDLocationListener>(listeners);
        }
        for (BDLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }
}
