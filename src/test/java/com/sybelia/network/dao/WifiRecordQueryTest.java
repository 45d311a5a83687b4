/*
 * Checks the saved Wi-Fi records along two paths. One inserts rows through CoreContentProvider and
 * reads them back with WifiConfigurationBeanQuery filtered by a WhereBuilder. The other stores and
 * loads an entity through a DaoSession over its own database file.
 */
package com.sybelia.network.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.domain.CoreContentProvider;
import com.sybelia.network.domain.WifiRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import orm.dao.query.where.WhereBuilder;

/** The saved Wi-Fi records as the app reads them: provider + selection builder, and the DAO session. */
@RunWith(RobolectricTestRunner.class)
public class WifiRecordQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The insert goes through the content resolver, so the provider must be registered before save
     * is called.
     */
    private void save(String bssid, String ssid) {
        ContentValues values = new ContentValues();
        values.put(WifiConfigurationBeanDao.Properties.Rssid.columnName, bssid);
        values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName, ssid);
        context.getContentResolver().insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
    }

    @Test
    public void selectionFiltersByColumnWithoutBuildAndSelectsAllWithoutCondition() {
        // Registers the provider under the authority the content URI resolves to; without it the
        // inserts below have no provider to reach.
        Robolectric.setupContentProvider(CoreContentProvider.class, "com.sybelia.network.provider");
        save("00:11:22:33:44:55", "home");
        save("66:77:88:99:aa:bb", "office");

        WhereBuilder bySsid = new WhereBuilder();
        // add alone, without build, already yields the selection string "SSID=?" used for the
        // query.
        bySsid.add(WifiConfigurationBeanDao.Properties.Ssid.eq("office"));
        assertEquals("SSID=?", bySsid.getSelection());
        List<WifiRecord> office = WifiConfigurationBeanQuery.queryWifiConfigurationBean(context, bySsid);
        assertEquals(1, office.size());
        assertEquals("66:77:88:99:aa:bb", office.get(0).getRSSID());

        // build with no conditions leaves the selection and its arguments null, which selects
        // every row: both saved records.
        WhereBuilder all = new WhereBuilder().build();
        assertNull(all.getSelection());
        assertNull(all.getSelectionArgs());
        assertEquals(2, WifiConfigurationBeanQuery.queryWifiConfigurationBean(context, all).size());
    }

    @Test
    public void daoSessionStoresAndLoadsEntities() {
        // A separate database file, round.db, keeps this session apart from the app's own
        // databases.
        DaoSession session = new DaoMaster(new DaoMaster.UpgradeOpenHelper(context, "round.db", null)
                .getWritableDatabase()).newSession();
        session.getCleanGrayAppInfoDao().insertOrReplace(new CleanGrayAppInfo("com.example.app", 3L, 1024L, 5L, 1, true));

        List<CleanGrayAppInfo> loaded = session.getCleanGrayAppInfoDao().loadAll();
        assertEquals(1, loaded.size());
        assertEquals("com.example.app", loaded.get(0).getPname());
        // Only the package name and the clean count are checked; the other constructor values are
        // not read back.
        assertEquals(3L, loaded.get(0).getCleanTimes());
    }
}
