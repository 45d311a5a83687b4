/*
 * Holds the single BatteryStatDbHelper for battery_stat.db at version 2. init must run before
 * instance() is used, because instance() returns null until then; any later init calls are
 * ignored.
 */
package com.sybelia.network.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public final class DbHelperHolder {
	private static DbHelperHolder instance;

	private SQLiteOpenHelper dbHelper;
	private String dbName = "battery_stat.db";
	private int dbVersion = 2;

	private DbHelperHolder(Context context) {
		dbHelper = new BatteryStatDbHelper(context, dbName, null, dbVersion);
	}

	public static void init(Context context){
		if(instance == null){
			instance = new DbHelperHolder(context);
		}
	}
	public static DbHelperHolder instance(){
		return instance;
	}

	public SQLiteOpenHelper getDBHelper(){
		return dbHelper;
	}
}
