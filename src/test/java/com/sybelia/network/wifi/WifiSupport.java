/*
 * Shared fixture code for the Wi-Fi tests. It shapes what the shadow WifiManager reports (scan
 * list, saved configurations, connection info) and reads and writes the app's per-network records
 * through CoreContentProvider. It also sends the Wi-Fi broadcasts the app listens for and reads
 * what the screens show. Every broadcast helper idles the harness afterwards, so receivers have
 * run before the caller asserts; await extends this to work done off the main thread by polling.
 * The test classes import it statically and use its methods as their shared vocabulary.
 */
package com.sybelia.network.wifi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.dao.WifiConfigurationBeanDao.Properties;
import com.sybelia.network.dao.WifiConfigurationBeanQuery;
import com.sybelia.network.domain.CoreContentProvider;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.manager.WifiConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import orm.dao.query.where.WhereBuilder;

/** Scan results, saved records, Wi-Fi broadcasts and waits shared by the Wi-Fi tests. */
final class WifiSupport {
    /**
     * The BSSID the tests give the connected TestWifi network.
     */
    static final String TEST_BSSID = "02:00:00:00:00:01";

    private WifiSupport() {
    }

    /** AppHarness.start(), with no WifiConfigManager left by an earlier test without services (it keeps that test's context). */
    static AppHarness startApp() {
        WifiConfigManager.getInstance(RuntimeEnvironment.getApplication()).onDestroy();
        return AppHarness.start();
    }

    static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Every result gets 2437 MHz, in the 2.4 GHz band, so tests control only the name, BSSID,
     * capabilities and level (dBm, where higher is stronger).
     */
    static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    static void saveConfig(Context context, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Saved SSIDs are stored in double quotes, the form WifiConfiguration uses for text SSIDs,
        // and config() looks them up the same way.
        config.SSID = "\"" + ssid + "\"";
        wifi(context).addNetwork(config);
    }

    /**
     * Returns the first saved configuration whose quoted SSID matches, or null, which tests use to
     * prove that a network was forgotten.
     */
    static WifiConfiguration config(Context context, String ssid) {
        for (WifiConfiguration c : wifi(context).getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c;
            }
        }
        return null;
    }

    /** The provider's database helper outlives a test: start each with no records. */
    static void clearRecords(Context context) {
        // A null selection with null arguments deletes every row of the table.
        context.getContentResolver().delete(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), null, null);
    }

    /**
     * Writes one row the way the app would, leaving the other columns, such as times and password,
     * unset.
     */
    static void insertRecord(Context context, String ssid, String bssid, int lastConnectState, int safeResult, long speed) {
        ContentValues values = new ContentValues();
        values.put(Properties.Rssid.columnName, bssid);
        values.put(Properties.Ssid.columnName, ssid);
        values.put(Properties.LastConnectState.columnName, lastConnectState);
        values.put(Properties.SafeTestResult.columnName, safeResult);
        values.put(Properties.HistorySpeed.columnName, speed);
        values.put(Properties.ConnectTimes.columnName, 1); // the app's rows always have it
        context.getContentResolver().insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
    }

    static List<WifiRecord> records(Context context) {
        // An empty WhereBuilder puts no condition on the query, so this returns every row.
        return WifiConfigurationBeanQuery.queryWifiConfigurationBean(context, new WhereBuilder());
    }

    /**
     * Matches the unquoted SSID stored in the row. When several rows share an SSID, the first one
     * returned wins, and null means there is none.
     */
    static WifiRecord record(Context context, String ssid) {
        for (WifiRecord r : records(context)) {
            if (ssid.equals(r.getSsid())) {
                return r;
            }
        }
        return null;
    }

    /** The stored safety result of the network, -1 while it has no record. */
    static int safeResult(Context context, String ssid) {
        WifiRecord r = record(context, ssid);
        // A missing row and a row with no stored result both give -1, so callers can poll until a
        // real result appears.
        return r == null || r.getSafeTestResult() == null ? -1 : r.getSafeTestResult();
    }

    /** The connection the supplicant reports: this SSID/BSSID in this state. */
    static void setConnection(Context context, String ssid, String bssid, SupplicantState state) {
        // Fixed RSSI -55 and network id 1 are used whatever the network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid); // getSSID() gives it quoted
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(-55);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(state);
        // Only what getConnectionInfo returns changes and nothing is broadcast, so callers pair
        // this with sendSupplicantState or connect.
        shadowOf(wifi(context)).setConnectionInfo(info);
    }

    static void sendSupplicantState(Context context, SupplicantState state, int error) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // SupplicantState is an enum that is Parcelable and, like every enum, Serializable. The
        // cast picks the Parcelable putExtra overload over an otherwise ambiguous call.
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        // A negative error means no error extra at all, as for a plain state change.
        if (error >= 0) {
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error);
        }
        context.sendBroadcast(intent);
        AppHarness.idle();
    }

    /** The supplicant completes on this network, then the CONNECTED network state is broadcast. */
    static void connect(Context context, String ssid, String bssid) {
        // The connection info is set first, so receivers of the broadcast that read it already see
        // the new network.
        setConnection(context, ssid, bssid, SupplicantState.COMPLETED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        AppHarness.idle();
    }

    static void sendWifiState(Context context, int state) {
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        AppHarness.idle();
    }

    /** Idles the main looper until the condition holds, while the app's worker threads run. */
    static void await(String what, BooleanSupplier condition) {
        // The twenty-second deadline is measured on the wall clock, because the work being waited
        // for runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass idles before checking, so main-thread posts from the workers are applied
            // first. fail is reached only on a pass whose check was still false after the
            // deadline.
            AppHarness.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause between passes gives the worker threads time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String text(View root, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The list as shown: "[label]" for group headers, the SSID for networks, the title for the Wi-Fi-off cards. */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row view for each position.
            View row = adapter.getView(i, null, list);
            View label = row.findViewById(R.id.label_linearLayout);
            // Rows without the label layout are the Wi-Fi-off cards and are read by their title.
            if (label == null) {
                out.add(text(row, R.id.speed_boost_title));
            } else {
                out.add(label.getVisibility() == View.VISIBLE ? "[" + text(row, R.id.label) + "]" : text(row, R.id.wifi_name));
            }
        }
        return out;
    }
}
