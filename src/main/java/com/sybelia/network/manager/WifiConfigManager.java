/*
 * Keeps a per-network Wi-Fi record table, reached through a content provider, up to date with a
 * saved password, a measured speed, a safety test result or a connection state. Each public update
 * method posts a task to one background handler thread, so tasks run one at a time in posting
 * order. A task finds the matching scan result, queries stored records by SSID, then inserts a
 * full default row or patches each found row through updateByBssid. The singleton also listens on
 * the default EventBus and, on a CONNECTED event, stamps the matching record and posts a
 * TypedAppInfoEvent. getInstance must run before any update call.
 */
package com.sybelia.network.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.sybelia.network.dao.WifiConfigurationBeanDao;
import com.sybelia.network.dao.WifiConfigurationBeanQuery;
import com.sybelia.network.domain.CoreContentProvider;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.eventbus.message.EventNetworkStateChanged;
import com.sybelia.network.eventbus.message.TypedAppInfoEvent;
import com.sybelia.network.utils.CryptoUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Final with a private constructor, so the only instance is the one built by getInstance and
 * cleared by onDestroy.
 */
public final class WifiConfigManager {

    /**
     * Shared instance. It is null before the first getInstance call and again after onDestroy,
     * which makes the next getInstance build a new one with a fresh thread and subscription.
     */
    private static WifiConfigManager instance;
    /**
     * Context from the first getInstance call; later calls do not replace it. Used for WifiHelper,
     * queries, the content resolver and the Wi-Fi system service.
     */
    Context context;
    /**
     * Latitude and longitude are copied into the Latitude and Longitude columns of each row
     * inserted by the update methods; rows that already exist are not given these values.
     */
    private double latitude = 0.0d;
    /**
     * Handler bound to the looper of the WifiConfigManager HandlerThread. Every update task runs
     * on it, so scan and database work stays off the caller's thread and runs serially.
     */
    private Handler handler;
    private double longitude = 0.0d;

    private WifiConfigManager() {
    }

    /**
     * Only the first call, or the first after onDestroy, builds the instance. That call stores the
     * context, registers with EventBus and starts the worker thread. Every other call returns the
     * existing instance and ignores its argument.
     */
    public static WifiConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiConfigManager();
            instance.context = context;
            // The isRegistered check keeps register from being called twice for the same object.
            // Once registered, EventBus delivers EventNetworkStateChanged to onEvent.
            if (!de.greenrobot.event.EventBus.getDefault().isRegistered(instance)) {
                de.greenrobot.event.EventBus.getDefault().register(instance);
            }
            // The thread is started before getLooper, which waits until the looper exists. The
            // handler is created last, so update calls made after getInstance returns always find
            // a working handler.
            HandlerThread handlerThread = new HandlerThread("WifiConfigManager");
            handlerThread.start();
            instance.handler = new Handler(handlerThread.getLooper());
        }
        return instance;
    }

    /**
     * Drops queued update tasks, stops the worker looper, unsubscribes from EventBus and clears
     * the singleton. After this the old handler no longer delivers tasks, so callers must get a
     * new instance through getInstance before posting more updates.
     */
    public final void onDestroy() {
        // Passing null removes every pending callback and message of this handler.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        instance = null;
    }

    /**
     * Stores the password, encrypted with CryptoUtils.encrypt, for the network whose scan result
     * has the given BSSID. If no entry in the current scan list has that BSSID, nothing is
     * written. The table lookup uses the scan result's SSID, so each stored row with that SSID
     * gets the new password, whatever its BSSID.
     */
    public final void updatePassword(final String bssid, final String password) {
        this.handler.post(new Runnable() {
            public final void run() {
                // A new WifiHelper is made for each task. The scan list is read when the task
                // runs, not when updatePassword was called.
                WifiHelper wifiHelper = new WifiHelper(WifiConfigManager.this.context);
                List<ScanResult> wifiList = wifiHelper.getWifiList();
                ScanResult scanResult = null;
                // Linear search that stops at the first scan result whose BSSID equals the
                // argument; later entries with the same BSSID are ignored.
                Iterator<ScanResult> iterator = wifiList.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ScanResult next = iterator.next();
                    if (next.BSSID.equals(bssid)) {
                        scanResult = next;
                        break;
                    }
                }
                // A BSSID that is absent from the current scan list ends the task with no write.
                if (scanResult != null) {
                    orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
                    // The query filters on SSID, not BSSID, so one network name seen through
                    // several access points maps to all of its rows.
                    query.add(WifiConfigurationBeanDao.Properties.Ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiConfigurationBeanQuery.queryWifiConfigurationBean(WifiConfigManager.this.context,
                            query);
                    ContentResolver contentResolver = WifiConfigManager.this.context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // Empty result: insert one new row filled with defaults, then the value this
                    // method sets. The defaults are ConnectTimes 1, speed and safety fields 0,
                    // IsCommonWifi false, Uploadflag 1 and LastConnectState 0.
                    if (records.size() == 0) {
                        contentValues.put(WifiConfigurationBeanDao.Properties.Rssid.columnName,
                                scanResult.BSSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,
                                scanResult.SSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.ConnectTimes.columnName, 1);
                        // The band comes from integer division of the frequency in MHz. For
                        // example, 2437 / 2000 = 1, which is not above 1, so it gives 2.4GHZ,
                        // while 5180 / 2000 = 2 gives 5.0GHZ.
                        contentValues.put(WifiConfigurationBeanDao.Properties.Frequency.columnName,
                                scanResult == null ? "0HZ" : scanResult.frequency / 2000 > 1 ? "5.0GHZ" : "2.4GHZ");
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName,
                                0);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.IsCommonWifi.columnName, false);
                        // LastDayConnectTime is stored in milliseconds and LastConnectTime in
                        // seconds. A clock reading of 1,700,000,000,123 ms stores
                        // 1,700,000,000,123 and 1,700,000,000.
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,
                                System.currentTimeMillis());
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName,
                                System.currentTimeMillis() / 1000);
                        // Empty password placeholder. The encrypted value put under the same key
                        // further down replaces it, because ContentValues keeps only the last
                        // value for each key.
                        contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName, "");
                        contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName,
                                1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,
                                WifiConfigManager.this.latitude);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,
                                WifiConfigManager.this.longitude);
                        // The encryption mode is 2 when the capabilities string contains WEP or
                        // WPA, and 1 otherwise. For example, [WPA2-PSK-CCMP][ESS] contains WPA as
                        // a substring and gives 2, while [ESS] gives 1.
                        if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName,
                                    2);
                        } else {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName,
                                    1);
                        }
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,
                                0);
                        contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName,
                                CryptoUtils.encrypt(password));
                        // Any exception from insert is caught and dropped. A failed insert
                        // therefore leaves no row, and the caller gets no signal.
                        try {
                            contentResolver.insert(
                                    CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"),
                                    contentValues);
                        } catch (Exception e) {

                        }
                    } else {
                        // One ContentValues is reused for every matched row. Each pass puts the
                        // same keys, so every row receives the same connect time, upload flag and
                        // encrypted password.
                        for (WifiRecord wifiRecord : records) {
                            contentValues.put(
                                    WifiConfigurationBeanDao.Properties.LastConnectTime.columnName,
                                    System.currentTimeMillis() / 1000);
                            contentValues.put(
                                    WifiConfigurationBeanDao.Properties.Uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName,
                                    CryptoUtils.encrypt(password));
                            // Each row is updated through its own stored Rssid. If several rows
                            // share an Rssid, each call rewrites all of them with the same values.
                            WifiConfigManager.updateByBssid(wifiRecord.getRSSID(),
                                    contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies contentValues to every row whose Rssid column equals str, through the provider's
     * WIFI_CONFIGURATION_BEAN URI. Any exception from building the query or from update is
     * swallowed, and the count of changed rows is not returned.
     */
    static void updateByBssid(String str, ContentResolver contentResolver, ContentValues contentValues) {
        try {
            orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
            query.add(WifiConfigurationBeanDao.Properties.Rssid.eq(str));
            query.build();
            contentResolver.update(
                    CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"),
                    contentValues, query.getSelection(), query.getSelectionArgs());
        } catch (Exception e) {

        }
    }

    /**
     * Records historySpeed for the network the device is connected to now. The connection's BSSID
     * picks the scan result, and the scan result's SSID picks the rows. A new row gets the speed
     * and the current time in milliseconds. Existing rows get those two values, a new
     * LastConnectTime and Uploadflag 1. Without a matching scan result nothing is written.
     */
    public final void updateSpeed(final Long historySpeed) {
        this.handler.post(new Runnable() {
            public final void run() {
                WifiHelper wifiHelper = new WifiHelper(WifiConfigManager.this.context);
                // Connection info is read once, when the task runs, and the loop below compares
                // every scan BSSID with it.
                WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
                ScanResult scanResult = null;
                Iterator<ScanResult> iterator = wifiHelper.getWifiList().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ScanResult next = iterator.next();
                    // When the device is not connected, getBSSID can return null. equals then
                    // fails for every entry, so no row is written.
                    if (next.BSSID.equals(connectionInfo.getBSSID())) {
                        scanResult = next;
                        break;
                    }
                }
                if (scanResult != null) {
                    orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
                    // As in updatePassword, rows are found by the scan result's SSID, not by the
                    // connected BSSID.
                    query.add(WifiConfigurationBeanDao.Properties.Ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiConfigurationBeanQuery.queryWifiConfigurationBean(WifiConfigManager.this.context,
                            query.build());
                    ContentResolver contentResolver = WifiConfigManager.this.context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // Same default row as in updatePassword. HistorySpeed and HistorySpeedTime are
                    // first put as 0 and are replaced further down by the measured values.
                    if (records.size() == 0) {
                        contentValues.put(WifiConfigurationBeanDao.Properties.Rssid.columnName,
                                scanResult.BSSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,
                                scanResult.SSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.ConnectTimes.columnName, 1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Frequency.columnName, scanResult == null ? "0HZ" :
                                scanResult.frequency / 2000 > 1 ? "5.0GHZ" : "2.4GHZ");
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName, 0);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.IsCommonWifi.columnName, false);
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,
                                System.currentTimeMillis());
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName,
                                System.currentTimeMillis() / 1000);
                        contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName,
                                "");
                        contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName, 1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,
                                WifiConfigManager.this.latitude);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,
                                WifiConfigManager.this.longitude);
                        if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 2);
                        } else {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 1);
                        }
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName, 0);
                        // These two puts override the zero defaults above because they come later
                        // for the same keys. A null historySpeed is stored as a null column value.
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName, historySpeed);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName, System.currentTimeMillis());
                        try {
                            contentResolver.insert(
                                    CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"),
                                    contentValues);
                        } catch (Exception e) {

                        }
                    } else {
                        // Unlike a new row, an existing row keeps its password, coordinates and
                        // other columns; only the four keys put here change.
                        for (WifiRecord wifiRecord : records) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName, System.currentTimeMillis() / 1000);
                            contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName, historySpeed);
                            contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName, System.currentTimeMillis());
                            WifiConfigManager.updateByBssid(wifiRecord.getRSSID(), contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * Records safety test result i and the current time in milliseconds for the connected network,
     * found the same way as in updateSpeed. A new row starts from the shared defaults with
     * SafeTestResult and SafeTestTime replaced. Existing rows get those two values plus
     * LastConnectTime and Uploadflag 1.
     */
    public final void updateSafe(final int i) {
        this.handler.post(new Runnable() {
            public final void run() {
                WifiHelper wifiHelper = new WifiHelper(WifiConfigManager.this.context);
                WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
                ScanResult scanResult = null;
                Iterator<ScanResult> iterator = wifiHelper.getWifiList().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ScanResult next = iterator.next();
                    if (next.BSSID.equals(connectionInfo.getBSSID())) {
                        scanResult = next;
                        break;
                    }
                }
                if (scanResult != null) {
                    orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
                    query.add(WifiConfigurationBeanDao.Properties.Ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiConfigurationBeanQuery.queryWifiConfigurationBean(WifiConfigManager.this.context,
                            query.build());
                    ContentResolver contentResolver = WifiConfigManager.this.context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        contentValues.put(WifiConfigurationBeanDao.Properties.Rssid.columnName,
                                scanResult.BSSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,
                                scanResult.SSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.ConnectTimes.columnName, 1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Frequency.columnName, scanResult == null ? "0HZ" :
                                scanResult.frequency / 2000 > 1 ? "5.0GHZ" : "2.4GHZ");
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName, 0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName, 0);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName, 0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName, 0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.IsCommonWifi.columnName, false);
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName, System.currentTimeMillis());
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName, System.currentTimeMillis() / 1000);
                        contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName, "");
                        contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName, 1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Latitude.columnName, WifiConfigManager.this.latitude);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Longitude.columnName, WifiConfigManager.this.longitude);
                        if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 2);
                        } else {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 1);
                        }
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName, 0);
                        // These replace the 0 and 0L put under the same keys earlier in this
                        // branch.
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName, Integer.valueOf(i));
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName, System.currentTimeMillis());
                        try {
                            contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), contentValues);
                        } catch (Exception e) {

                        }
                    } else {
                        for (WifiRecord wifiRecord : records) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName, System.currentTimeMillis() / 1000);
                            contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName, Integer.valueOf(i));
                            contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName, System.currentTimeMillis());
                            WifiConfigManager.updateByBssid(wifiRecord.getRSSID(), contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * Records connection state i for the network whose SSID matches str. Both names pass through
     * WifiHelper.removeQuotedString before equals, so each side is compared in the same form. A
     * new row gets i as LastConnectState. For existing rows, the encryption mode is recomputed
     * from the scan capabilities, and a stored state of 2 is kept rather than overwritten.
     */
    public final void updateState(final String str, final int i) {
        this.handler.post(new Runnable() {

            public final void run() {
                WifiHelper wifiHelper = new WifiHelper(WifiConfigManager.this.context);
                List<ScanResult> wifiList = wifiHelper.getWifiList();
                ScanResult scanResult = null;
                Iterator<ScanResult> iterator = wifiList.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ScanResult next = iterator.next();
                    if (WifiHelper.removeQuotedString(next.SSID).equals(
                            WifiHelper.removeQuotedString(str))) {
                        scanResult = next;
                        break;
                    }
                }
                if (scanResult != null) {
                    orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
                    // The lookup uses the SSID as reported in the scan list, not the caller's str.
                    query.add(WifiConfigurationBeanDao.Properties.Ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiConfigurationBeanQuery.queryWifiConfigurationBean(WifiConfigManager.this.context,
                            query.build());
                    ContentResolver contentResolver = WifiConfigManager.this.context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        contentValues.put(WifiConfigurationBeanDao.Properties.Rssid.columnName,
                                scanResult.BSSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,
                                scanResult.SSID);
                        contentValues.put(WifiConfigurationBeanDao.Properties.ConnectTimes.columnName, 1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Frequency.columnName, scanResult == null ? "0HZ" :
                                scanResult.frequency / 2000 > 1 ? "5.0GHZ" : "2.4GHZ");
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.SafeTestResult.columnName,
                                0);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeed.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.HistorySpeedTime.columnName,
                                0L);
                        contentValues.put(WifiConfigurationBeanDao.Properties.IsCommonWifi.columnName, false);
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,
                                System.currentTimeMillis());
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectTime.columnName,
                                System.currentTimeMillis() / 1000);
                        contentValues.put(WifiConfigurationBeanDao.Properties.PassWord.columnName, "");
                        contentValues.put(WifiConfigurationBeanDao.Properties.Uploadflag.columnName,
                                1);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,
                                WifiConfigManager.this.latitude);
                        contentValues.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,
                                WifiConfigManager.this.longitude);
                        if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName,
                                    2);
                        } else {
                            contentValues.put(
                                    WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName,
                                    1);
                        }
                        // Only this method inserts the caller's state into a new row; the other
                        // update methods insert 0.
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,
                                Integer.valueOf(i));
                        try {
                            contentResolver.insert(
                                    CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"),
                                    contentValues);
                        } catch (Exception e) {

                        }
                    } else {
                        // State i is put before the loop and is put again for each record whose
                        // stored state is not 2, so a kept 2 does not carry over to later records.
                        contentValues.put(
                                WifiConfigurationBeanDao.Properties.LastConnectState.columnName,
                                Integer.valueOf(i));
                        for (WifiRecord wifiRecord : records) {
                            // The mode is refreshed on every existing row from the current scan,
                            // so a network whose security changed gets its stored mode updated.
                            // For example, [WPA2-PSK-CCMP] gives 2.
                            if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                                contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 2);
                            } else {
                                contentValues.put(WifiConfigurationBeanDao.Properties.LastEncryptionMode.columnName, 1);
                            }
                            // Example: stored states 2 and 0 with i = 1 write 2 to the first row
                            // and 1 to the second.
                            if (wifiRecord.getLastConnectState().intValue() == 2) {
                                contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName, 2);
                            } else {
                                contentValues.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName, Integer.valueOf(i));
                            }
                            WifiConfigManager.updateByBssid(wifiRecord.getRSSID(), contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * EventBus calls this for each posted EventNetworkStateChanged on the posting thread, not on
     * the worker handler. The query and update here therefore run synchronously on that thread.
     * Only a CONNECTED detailed state does any work; every other state returns.
     */
    public final void onEvent(EventNetworkStateChanged eventNetworkStateChanged) {
        // The NetworkInfo is read from the event's intent under WifiManager.EXTRA_NETWORK_INFO.
        NetworkInfo networkInfo = (NetworkInfo) eventNetworkStateChanged.intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        switch (networkInfo.getDetailedState()) {
            case CONNECTED:
                // Connection info here comes straight from the system WifiManager, not from
                // WifiHelper.
                WifiInfo connectionInfo = ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                orm.dao.query.where.WhereBuilder query = new orm.dao.query.where.WhereBuilder();
                // No condition is added to the builder before the query; the match by SSID is done
                // below in memory.
                List<WifiRecord> records = WifiConfigurationBeanQuery.queryWifiConfigurationBean(this.context, query);
                // Without connection info or a BSSID, control skips this block and falls through
                // to the default case, which returns, so no event is posted.
                if (!(connectionInfo == null || connectionInfo.getBSSID() == null)) {
                    String rawSsid = connectionInfo.getSSID();
                    // Quotes are stripped from both the current and the stored SSID, so "Home" and
                    // Home compare equal.
                    String ssid = rawSsid.replace("\"", "");
                    Iterator<WifiRecord> iterator = records.iterator();
                    WifiRecord wifiRecord = null;
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        WifiRecord next = iterator.next();
                        // The first match wins. Only that record's Rssid is used for the update,
                        // but updateByBssid changes every row with that Rssid.
                        if (next.getSsid().replace("\"", "").equals(ssid)) {
                            wifiRecord = next;
                            break;
                        }
                    }
                    if (wifiRecord != null) {
                        // This sets the value on the in-memory record only; the stored row is
                        // changed by the update below.
                        wifiRecord.setLastDayConnectTime(System.currentTimeMillis());
                        ContentResolver contentResolver = this.context.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,
                                System.currentTimeMillis());
                        WifiConfigManager.updateByBssid(wifiRecord.getRSSID(), contentResolver,
                                contentValues);
                    }
                    // The event is posted whether or not a stored record matched. Its label is the
                    // raw SSID from the system, which may still carry the quotes stripped for
                    // matching.
                    TypedAppInfoEvent typedAppInfoEvent = new TypedAppInfoEvent();
                    typedAppInfoEvent.setType(3);
                    typedAppInfoEvent.label = connectionInfo.getSSID();
                    de.greenrobot.event.EventBus.getDefault().post(typedAppInfoEvent);
                    // This break sits inside the if, so it is reached only on the connected path
                    // with a BSSID.
                    break;
                }
            default:
                return;
        }
    }
}
