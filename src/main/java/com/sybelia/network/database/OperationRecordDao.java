/*
 * Writes OperationRecord rows into operation_record through the dbHelper it inherits, and supplies
 * that table's CREATE statement.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sybelia.network.utils.JsonUtils;

public class OperationRecordDao extends BaseDao<OperationRecord> {

	public void saveItem(OperationRecord i) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestamp", i.getTimestamp());
		values.put("type", i.getType());
		JsonUtils jsonUtil = new JsonUtils();
		// The package list is flattened to JSON by JsonUtils, because the table has no child table
		// for packages.
		values.put("packagenames", jsonUtil.getJsonString(i.getPackageinfo()));
		values.put("mode_name", i.getMode_name());
		// The getter name and the column name differ in spelling; the column is mode_parameter.
		values.put("mode_parameter", i.getMode_parameber());
		values.put("switcher_type", i.getSwitcher_type());
		values.put("description", i.getDescription());
		db.insert("operation_record", null, values);
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// id is an integer primary key and so aliases the rowid, which is why saveItem can omit it
		// and still get a fresh id.
		db.execSQL("create table operation_record(id integer primary key not null, "
				+ "timestamp integer not null,type integer not null, packagenames text, "
				+ "mode_name text, mode_parameter text, switcher_type integer, timesaver integer, description text)");

	}

}
