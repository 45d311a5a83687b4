/*
 * Reads from and creates the battery_usage table through the static helper inherited from BaseDao.
 * Both lookups run one query, map only the first matching row into a new BatteryUsage, close the
 * cursor and return null when nothing matches.
 */
package com.sybelia.network.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BatteryUsageDao extends BaseDao<BatteryUsage> {
    private static final String TAG = BatteryUsageDao.class.getSimpleName();

    /**
     * The package name is a bound argument, so quotes or other SQL characters in it need no
     * escaping.
     */
    public BatteryUsage findByPkgName(String packageName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        BatteryUsage bean = null;
        Cursor c = db.query("battery_usage", null, "package_name=?",
                new String[] {
                        packageName
                }, null, null, null, null);
        // On an empty result moveToFirst leaves the cursor past the end, and the isAfterLast check
        // then skips building a bean.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new BatteryUsage();
            bean.id = c.getLong(c.getColumnIndex("id"));
            bean.uid = c.getInt(c.getColumnIndex("uid"));
            bean.name = c.getString(c.getColumnIndex("name"));
            bean.packageName = c.getString(c.getColumnIndex("package_name"));
            bean.currentEnergy = c.getLong(c.getColumnIndex("current_energy"));
            bean.totalEnergy = c.getLong(c.getColumnIndex("total_energy"));
        }
        c.close();

        return bean;
    }

    public BatteryUsage findItemByUid(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        BatteryUsage bean = null;
        // uid is an int joined into the selection text, so it is always a plain number; if several
        // rows share it, only the first is read.
        Cursor c = db.query("battery_usage", null, "uid="+uid, null, null, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new BatteryUsage();
            bean.id = c.getLong(c.getColumnIndex("id"));
            bean.uid = c.getInt(c.getColumnIndex("uid"));
            bean.name = c.getString(c.getColumnIndex("name"));
            bean.packageName = c.getString(c.getColumnIndex("package_name"));
            bean.currentEnergy = c.getLong(c.getColumnIndex("current_energy"));
            bean.totalEnergy = c.getLong(c.getColumnIndex("total_energy"));
        }
        c.close();

        return bean;
    }

	@Override
	public void createTable(SQLiteDatabase db) {
		// id is an integer primary key, so SQLite assigns it when an insert leaves it out; uid and
		// name must always be given.
		db.execSQL("create table battery_usage("
			+ "id integer primary key not null, "
			+ "uid integer not null,"
			+ "name text not null, "
			+ "package_name text, "
			+ "current_energy integer, "
			+ "total_energy integer"
			+ ")");
	}
}
