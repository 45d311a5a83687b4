/*
 * SQLite helper for the battery statistics database. On creation it asks DaoFactory for a table
 * creator for each code in daoTypes and runs its createTable. An upgrade from version 1 drops and
 * recreates the tables for codes 7 and 8.
 */
package com.sybelia.network.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BatteryStatDbHelper extends SQLiteOpenHelper {
	private static final String TAG = BatteryStatDbHelper.class
			.getSimpleName();

	private int[] daoTypes = {1, 2, 3, 4, 5, 6, 7, 8};

	public BatteryStatDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < daoTypes.length; i++) {
			TableCreator itemDao = DaoFactory.getInstance().createItemDao(daoTypes[i]);
			// Each call has its own try block, so an exception for one code is printed and the
			// loop still moves on to the next code.
			try {
				itemDao.createTable(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade that starts at version 1 changes the schema; any other old version
		// leaves the tables as they are.
		if (oldVersion == 1) {
			try {
				db.execSQL("drop table scheduletime;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			TableCreator itemDao = DaoFactory.getInstance().createItemDao(7);
			itemDao.createTable(db);

			try {
				db.execSQL("drop table schedulepower;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			itemDao = DaoFactory.getInstance().createItemDao(8);
			itemDao.createTable(db);
		}
	}
}
