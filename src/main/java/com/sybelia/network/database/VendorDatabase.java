/*
 * Looks up a device vendor name from the first three bytes of a MAC address, using vendor.db,
 * which is built once from the deviceVendor.dat asset. onCreate loads every key of that properties
 * file into VENDOR as an integer with its byte order reversed. queryName applies the same reversal
 * to a colon-separated MAC so the keys match. onUpgrade patches names for version-1 installs, and
 * initDatabsee forces the first open so the bulk load happens before a lookup needs it.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * MAC地址数据库
 * 
 * 
 */
public final class VendorDatabase extends SQLiteOpenHelper {

	private static VendorDatabase instance;
	private Context context;

	public static synchronized VendorDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the singleton does not hold on to an activity.
			instance = new VendorDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private VendorDatabase(Context context) {
		super(context, "vendor.db", null, 2);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE  IF NOT EXISTS \"VENDOR\" ( \"MAC\" INTEGER PRIMARY KEY NOT NULL , \"NAME\" TEXT NOT NULL );");
		InputStream inStream = null;
		try {
			inStream = context.getAssets().open("deviceVendor.dat");
			Properties prop = new Properties();
			prop.load(inStream);
			Set<Object> set = prop.keySet();
			for (Object key : set) {
				String keyStr = key.toString();
				// Keys need at least six hex characters; e.g. "0A1B2C" becomes "2C1B0A", which is
				// 2890506.
				String mac = keyStr.substring(4, 6) + keyStr.substring(2, 4)
						+ keyStr.substring(0, 2);
				int m = Integer.parseInt(mac, 16);
				db.execSQL("INSERT INTO VENDOR(MAC,NAME) VALUES(?,?);",
						new Object[] { m, prop.get(key) });
			}
		} catch (Exception e) {
			// onCreate runs inside the helper's creation transaction, so rethrowing discards the
			// table and any partial rows, and the next open tries again.
			throw new RuntimeException(e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {

				}
			}
		}
	}

	public void initDatabsee() {
		try {
			this.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String queryName(String devMac) {
		String name = null;
		String[] mac = devMac.split(":");
		// "0a:1b:2c:dd:ee:ff" gives "2c1b0a", which is the same 2890506 as the stored key; a MAC
		// with fewer than three groups throws before the try.
		int m = Integer.parseInt(mac[2] + mac[1] + mac[0], 16);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery("SELECT NAME FROM VENDOR WHERE MAC = " + m,
					new String[] {});
			if (cursor.moveToNext()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database stays open: the helper hands the same one to the query threads and the UI.
			if (cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("AC220B", "Android ASUSTek");
			map.put("D850E6", "Android ASUSTek");

			Set<String> set = map.keySet();
			for (String key : set) {
				String keyStr = key.toString();
				// Same byte reversal as onCreate; the UPDATE changes only rows the asset already
				// loaded.
				String mac = keyStr.substring(4, 6) + keyStr.substring(2, 4)
						+ keyStr.substring(0, 2);
				int m = Integer.parseInt(mac, 16);
				try {
					db.execSQL("UPDATE VENDOR SET NAME=? WHERE MAC=?;",
							new Object[] { map.get(key), m });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ContentValues values = new ContentValues();
			// 98:01:A7, byte-reversed like the keys above.
			values.put("MAC", Integer.parseInt("A70198", 16));
			values.put("NAME", "Apple");
			try {
				db.insert("VENDOR", null, values);
			} catch (Exception e) {
			}
		}
	}

}
