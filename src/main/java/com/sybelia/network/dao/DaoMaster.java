/*
 * Defines the schema-version-14 database for the traffic, Wi-Fi, ranking and app-cleaning tables,
 * and the greenDAO master that hands out sessions over it. For a new database, createAllTables
 * builds all eight tables in one pass. For an older database, UpgradeOpenHelper moves it forward
 * through a series of version checks: some tables are rebuilt with their rows copied across, some
 * are recreated empty, and one gets new columns. The constructor registers the same eight DAO
 * classes, and each newSession call passes their configs to a DaoSession. A table added here
 * therefore has to be created, upgraded and registered in all three places.
 */
package com.sybelia.network.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.AbstractDaoMaster;

import java.util.ArrayList;
import java.util.List;

public final class DaoMaster extends AbstractDaoMaster {

    /**
     * Creates the eight tables in a fixed order and passes the ifNotExists flag unchanged to each
     * DAO. onCreate passes false because the database has just been made.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TrafficInfoDao.createTable(db, ifNotExists);
        TrafficRankInfoDao.createTable(db, ifNotExists);
        // WIFI信息
        WifiConfigurationBeanDao.createTable(db, ifNotExists);
        // 暂存排名信息
        RankPreInfoDao.createTable(db, ifNotExists);
        CleanedAppInfoDao.createTable(db, ifNotExists);
        // 灰名单信息
        CleanGrayAppInfoDao.createTable(db, ifNotExists);
        // 联网控制信息
        NetControlInfoDao.createTable(db, ifNotExists);
        // 锁屏流量
        ScreenLockTrafficInfoDao.createTable(db, ifNotExists);
    }

    /**
     * Fixes the schema at version 14. Android calls onCreate when the file has no schema yet, and
     * calls onUpgrade, which is left to subclasses, when the stored version is lower than 14. This
     * number, the one in the log line and the one in the DaoMaster constructor must change
     * together.
     */
    public static abstract class SchemaOpenHelper extends SQLiteOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 14);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version 14");
            DaoMaster.createAllTables(db, false);
        }
    }

    public static class UpgradeOpenHelper extends SchemaOpenHelper {

        public UpgradeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each check stands on its own rather than being exclusive, so a database at version 6
            // runs every block below in turn. For example, oldVersion 9 skips this block, rebuilds
            // CLEANED_APP_INFO in the else branch, and then runs the blocks for 10 through 13.
            if (oldVersion <= 6) {
                // wifi数据库升级
                Cursor cs = db.query("WIFI_CONFIGURATION_BEAN", null, null, null, null, null, null);
                // Every row is held in memory before the table is dropped, since the drop would
                // lose it otherwise. Columns are read by position 0 to 14 and stored under their
                // old names, which assumes the old table has at least 15 columns in that order.
                // The two columns new to the schema start at 0.
                List<ContentValues> lstValues = new ArrayList<>();
                while (cs.moveToNext()) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put(cs.getColumnName(0), cs.getString(0));
                    insertValues.put(cs.getColumnName(1), cs.getString(1));
                    insertValues.put(cs.getColumnName(2), cs.getString(2));
                    insertValues.put(cs.getColumnName(3), cs.getInt(3));
                    insertValues.put(cs.getColumnName(4), cs.getLong(4));
                    insertValues.put(cs.getColumnName(5), cs.getLong(5));
                    insertValues.put(cs.getColumnName(6), cs.getInt(6));
                    insertValues.put(cs.getColumnName(7), cs.getLong(7));
                    insertValues.put(cs.getColumnName(8), cs.getString(8));
                    insertValues.put(cs.getColumnName(9), cs.getLong(9));
                    insertValues.put(cs.getColumnName(10), cs.getLong(10));
                    insertValues.put(cs.getColumnName(11), cs.getInt(11) == 0);
                    insertValues.put(cs.getColumnName(12), cs.getDouble(12));
                    insertValues.put(cs.getColumnName(13), cs.getDouble(13));
                    insertValues.put(cs.getColumnName(14), cs.getInt(14));
                    insertValues.put("LAST_ENCRYPTION_MODE", 0);
                    insertValues.put("last_connect_state", 0);
                    lstValues.add(insertValues);
                }
                // Drops the old table and recreates it with the current layout, then inserts the
                // saved rows again. Rows survive this step only through lstValues.
                WifiConfigurationBeanDao.dropTable(db, true);

                WifiConfigurationBeanDao.createTable(db, false);
                for (ContentValues value : lstValues) {
                    db.insert("WIFI_CONFIGURATION_BEAN", null, value);
                }

                // 新表
                RankPreInfoDao.dropTable(db, true);
                // The ranking staging table keeps no data across this step: it is dropped if
                // present and created empty.
                RankPreInfoDao.createTable(db, true);
            }

            // A database at version 7 or lower has no CLEANED_APP_INFO table, so it is simply
            // created. Versions 8 and 9 already have it and take the else branch, which rebuilds
            // it with copied rows.
            if (oldVersion <= 7) {
                // 已经清理的APP
                CleanedAppInfoDao.createTable(db, false);
            } else if (oldVersion <= 9) {
                // 更新最大下载速度
                Cursor cs = db.query("CLEANED_APP_INFO", null, null, null, null, null, null);
                List<ContentValues> lstValues = new ArrayList<>();
                while (cs.moveToNext()) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put(cs.getColumnName(0), cs.getString(0));
                    insertValues.put(cs.getColumnName(1), cs.getLong(1));
                    // Version 8 rows have no speed column, so MAX_DOWNLOAD_SPEED starts at 0.
                    // Version 9 rows hold it at position 2 and keep their value. LAST_BOOST_TIME
                    // is new to both and starts at 0.
                    if (oldVersion <= 8) {
                        insertValues.put("MAX_DOWNLOAD_SPEED", 0L);
                    } else {
                        insertValues.put(cs.getColumnName(2), cs.getLong(2));
                    }
                    insertValues.put("LAST_BOOST_TIME", 0L);
                    lstValues.add(insertValues);
                }

                // Same drop, recreate and insert-again sequence as the Wi-Fi table above.
                CleanedAppInfoDao.dropTable(db, true);

                CleanedAppInfoDao.createTable(db, false);
                for (ContentValues value : lstValues) {
                    db.insert("CLEANED_APP_INFO", null, value);
                }
            }

            if (oldVersion <= 10) {
                // 灰名单数据库创建
                CleanGrayAppInfoDao.createTable(db, false);
            }

            // This block and the next drop any existing table and create it empty, so none of
            // their rows carry over.
            if (oldVersion <= 11) {
                // 联网控制数据库创建
                NetControlInfoDao.dropTable(db, true);
                NetControlInfoDao.createTable(db, true);
            }

            if (oldVersion <= 12) {
                // 锁屏流量数据库创建
                ScreenLockTrafficInfoDao.dropTable(db, true);
                ScreenLockTrafficInfoDao.createTable(db, true);
            }

            // Adds six columns in place instead of rebuilding the table, so existing ranking rows
            // keep their data and read NULL in the new columns. Each format call yields, for
            // example, alter table TRAFFIC_RANK_INFO add WIFI_TOTAL_RX long.
            if (oldVersion <= 13) {
                // 流量排行榜新信息
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "WIFI_TOTAL_RX"));
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "WIFI_TOTAL_TX"));
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "MOBI_TOTAL_RX"));
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "MOBI_TOTAL_TX"));
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "LAST_TOTAL_RX"));
                db.execSQL(String.format("alter table %1s add %2s long",
                        "TRAFFIC_RANK_INFO",
                        "LAST_TOTAL_TX"));
            }
        }

    }

    /**
     * Registers the same eight DAO classes that createAllTables creates. AbstractDaoMaster keeps a
     * DaoConfig for each one in daoConfigMap, and each session copies from that map.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, 14);
        registerDaoClass(TrafficInfoDao.class);
        registerDaoClass(TrafficRankInfoDao.class);
        registerDaoClass(WifiConfigurationBeanDao.class);
        registerDaoClass(RankPreInfoDao.class);
        registerDaoClass(CleanedAppInfoDao.class);
        registerDaoClass(CleanGrayAppInfoDao.class);
        registerDaoClass(NetControlInfoDao.class);
        registerDaoClass(ScreenLockTrafficInfoDao.class);
    }

    /**
     * Uses session identity scope, so within one session, loading the same key more than once can
     * return the same cached entity object.
     */
    public final DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public final DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
