/*
 * Creates and migrates the SQLite schema for scanned network devices in devices_neo.db. onCreate
 * builds the device-info, new-device, spy-protect and black-record tables. onUpgrade adds the same
 * pieces step by step, so an older install ends with the same tables. Per-network device tables
 * are made lazily: WifiDevicesTable derives a table name from the SSID and creates that table on
 * first use. Every table builder passes a list of column definitions to newCreateTableSql, which
 * HubiiDatabase also reuses, and isTableExist checks sqlite_master before a per-network table is
 * made.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Neo数据库
 * 
 */
public final class DeviceDatabase2 extends SQLiteOpenHelper {

	public DeviceDatabase2(Context context) {
		// Version 4 matches the highest oldVersion branch in onUpgrade, so raising it needs a new
		// branch there or existing installs will not get the new tables.
		super(context, "devices_neo.db", null, 4);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No wifi_devices_ tables are made here; checkWifidevicesTableCreate makes each one when a
		// network is first used.
		DevicesInfoTable.creaeteTable(db);
		WifiNewDevicesTable.createTable(db);
		SpyProtectRecordTable.creaeteTable(db);
		BlackRecordTable.creaeteTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are separate ifs, not else-if, so they add up: an install at version 1 runs
		// the <2, <3 and <4 blocks in that order.
		if (oldVersion < 2) {
			WifiNewDevicesTable.createTable(db);
			// There is one wifi_devices_ table per network, so every such table found in
			// sqlite_master gets the is_new column, and existing rows are set to 0 so they are not
			// flagged as new.
			Cursor c = db.rawQuery(
					"select name from sqlite_master where type='table'", null);
			while (c.moveToNext()) {
				String tableName = c.getString(0);
				if (tableName != null && tableName.startsWith("wifi_devices_")) {
					db.execSQL("alter table " + tableName
							+ " add column is_new interger;");
					ContentValues values = new ContentValues();
					values.put("is_new", 0);
					db.update(tableName, values, null, null);
				}
			}
			c.close();
		}

		if (oldVersion < 3) {
			SpyProtectRecordTable.creaeteTable(db);
			// Installs older than version 3 get mdns_name here; fresh installs already have it
			// from DevicesInfoTable.
			db.execSQL("alter table devices_info add column mdns_name text;");
		}
		
		if (oldVersion < 4) {
			BlackRecordTable.creaeteTable(db);
		}
	}

	/**
	 * Joins column definitions into one statement, e.g. ["a text","b integer"] with table "t"
	 * gives "CREATE TABLE IF NOT EXISTS t (a text,b integer)"; an empty list gives no parentheses
	 * at all, which SQLite rejects, and an existing table is left untouched.
	 */
	public static String newCreateTableSql(List<String> columns, String table) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(table).append(" ");

		for (int i = 0; i < columns.size(); ++i) {
			if (i == 0) {
				sql.append("(");
			}

			sql.append(columns.get(i));

			if (i == columns.size() - 1) {
				sql.append(")");
			} else {
				sql.append(",");
			}
		}

		return sql.toString();
	}

	/**
	 * Returns false for a null name or a null db; otherwise the name is bound as a parameter and
	 * must match exactly.
	 */
	public static boolean isTableExist(String tabName, SQLiteDatabase db) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		if (db != null) {
			String sql = "select name from sqlite_master where type='table' and name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { tabName });
			if (cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 设备基本信息表
	 */
	public static final class DevicesInfoTable {

		/**
		 * 建表
		 */
		public static void creaeteTable(SQLiteDatabase db) {
			List<String> columns = new ArrayList<String>();
			columns.add("_id integer primary key autoincrement");
			// mac is UNIQUE, so there is one info row per device address and a second insert for
			// the same address fails.
			columns.add("mac text UNIQUE");
			columns.add("remark text");
			columns.add("is_known integer");
			columns.add("update_time integer");
			columns.add("host_name text");
			columns.add("net_bios_name text");
			columns.add("net_bios_domain text");
			columns.add("vendor text");
			columns.add("category integer");
			columns.add("mdns_name text");
			db.execSQL(DeviceDatabase2.newCreateTableSql(columns,
					"devices_info"));
			columns.clear();
		}
	}

	/**
	 * Wifi连接的新设备记录表
	 */
	public static final class WifiNewDevicesTable {

		/**
		 * 建表
		 */
		public static void createTable(SQLiteDatabase db) {
			List<String> columns = new ArrayList<String>();
			columns.add("id text primary key");
			columns.add("mac text");
			columns.add("ip text");
			columns.add("ssid text");
			columns.add("scan_time integer");
			db.execSQL(DeviceDatabase2.newCreateTableSql(columns,
					"wifi_new_devices"));
			columns.clear();
		}

	}

	/**
	 * WiFi连接的设备表
	 */
	public static final class WifiDevicesTable {

		/**
		 * 根据当前wifi名称获取表名
		 */
		public static String getTable(String ssid) {
			String table;
			// A null or empty SSID maps to the bare "wifi_devices_" table, which all unnamed
			// networks share.
			if (TextUtils.isEmpty(ssid)) {
				table = "wifi_devices_";
			} else {
				ssid.replaceAll("\"", "");
				// The SSID bytes are Base64-encoded with default flags, which add a trailing
				// newline. The regex turns '+', '/', '=' and other symbols into '_', and the last
				// replace drops the newline; e.g. "ab" gives "YWI=\n", then "YWI_", so the table
				// is "wifi_devices_YWI_".
				table = "wifi_devices_"
						+ (new String(Base64
								.encode(ssid.getBytes(), 0)))
								.replaceAll(
										"[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]",
										"_").replaceAll("\n", "");
			}

			return table;
		}

		/**
		 * 建表(参数：表名)
		 */
		public static void creaeteTableByName(String tableName, SQLiteDatabase db) {

			List<String> columns = new ArrayList<String>();
			columns.add("_id integer primary key autoincrement");
			// Within one network's table, each MAC appears at most once.
			columns.add("mac text UNIQUE");
			columns.add("ip text");
			columns.add("ip_int integer");
			columns.add("first_scan_tiem integer");
			columns.add("last_scan_tiem integer");
			columns.add("status integer");
			columns.add("is_scaned integer");
			columns.add("device_type integer");
			columns.add("is_new integer");

			db.execSQL(DeviceDatabase2.newCreateTableSql(columns, tableName));
			columns.clear();
		}

		/**
		 * 查询Wi-Fi设备表是否存在，若不存在立即新建
		 */
		public static String checkWifidevicesTableCreate(SQLiteDatabase db,
				String ssid) {
			// Callers use the returned name for their queries; the existence check is what lets
			// onCreate leave per-network tables out.
			String table = getTable(ssid);
			if (!isTableExist(table, db)) {
				creaeteTableByName(table, db);
			}
			return table;
		}

	}

	/**
	 * 间谍防护信息表
	 */
	public static final class SpyProtectRecordTable {

		/**
		 * 建表
		 */
		public static void creaeteTable(SQLiteDatabase db) {
			List<String> columns = new ArrayList<String>();
			columns.add("_id integer primary key autoincrement");
			// Every column is NOT NULL, so an insert must supply all fields or it fails.
			columns.add("record_day text NOT NULL");
			columns.add("ssid text NOT NULL");
			columns.add("mac text NOT NULL");
			columns.add("type integer NOT NULL");
			columns.add("connect_rate integer NOT NULL");
			columns.add("last_connect_time integer NOT NULL");
			columns.add("ip text NOT NULL");
			columns.add("is_read integer NOT NULL");
			db.execSQL(DeviceDatabase2.newCreateTableSql(columns,
					"spy_protect_record"));
			columns.clear();
		}

	}

	/**
	 *  黑名单信息表
	 *
	 */
	public static final class BlackRecordTable {

		/**
		 * 建表
		 */
		public static void creaeteTable(SQLiteDatabase db) {
			List<String> columns = new ArrayList<String>();
			columns.add("_id integer primary key autoincrement");
			columns.add("ssid text NOT NULL");
			columns.add("mac text NOT NULL");
			columns.add("update_time integer NOT NULL");
			columns.add("is_online integer NOT NULL");
			db.execSQL(DeviceDatabase2.newCreateTableSql(columns,
					"black_record"));
			columns.clear();
		}

	}
}
