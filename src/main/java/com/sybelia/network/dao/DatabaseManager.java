/*
 * Keeps one process-wide open helper for traffic.db, and on each request builds a new DaoMaster
 * and DaoSession over it, opening the database for reading or writing as asked.
 */
package com.sybelia.network.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 工具类,方便获取数据库相关Helper和 DaoSession实例
 */
public final class DatabaseManager {

    /**
     * Created lazily on the first call and kept after that; the helper holds the Context passed on
     * that first call.
     */
    private static CloseLoggingOpenHelper openHelper;

    /**
     * 获取SQLiteOpenHelper的实例
     *
     * @return OpenHelper
     */
    public static SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
        if (openHelper == null) {
            synchronized (DatabaseManager.class) {
                if (openHelper == null) {
                    openHelper = new CloseLoggingOpenHelper(context, "traffic.db");
                }
            }
        }
        return openHelper;
    }

    /**
     * 获取 DaoSession实例
     *
     * @return DaoSession
     */
    public static DaoSession createDaoSession(Context context, boolean canWrite) {
        // Opening the database here is what runs onCreate or onUpgrade on first use. Any exception
        // during opening or session setup returns null, so callers must check the result.
        synchronized (DatabaseManager.class) {
            try {
                SQLiteOpenHelper helper = DatabaseManager.getSQLiteOpenHelper(context);
                SQLiteDatabase db;
                if (canWrite)
                    db = helper.getWritableDatabase();
                else
                    db = helper.getReadableDatabase();
                DaoMaster daoMaster = new DaoMaster(db);
                return daoMaster.newSession();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Code that closes this helper after use does not shut the database for other sessions that
     * share it.
     */
    private static final class CloseLoggingOpenHelper extends DaoMaster.UpgradeOpenHelper {

        public CloseLoggingOpenHelper(Context context, String name) {
            super(context, name, null);
        }

        // Leaves the shared database open and only logs a warning.
        @Override
        public final synchronized void close() {
            Log.w("SQLiteOpenHelperManager", "使用close2来真正关闭数据库");
        }
    }
}
