/*
 * Reads and writes rows of the white_list SQLite table through the inherited dbHelper, turning
 * each row into a WhiteListItem whose package name is held in a PackageInfo2. The two finders scan
 * the whole table while holding a lock on dbHelper. saveItem inserts a row only when no row yet
 * has the same packagenames value, and deleteItem removes rows by that value. createTable defines
 * the columns that the other methods read by name.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * whiteList dao.
 * 白名单数据管理
 */
public class WhiteListDao extends BaseDao<WhiteListItem> {
    /**
     * Builds one WhiteListItem per row, in cursor order; an empty table gives an empty list. The
     * id is read back although saveItem never writes it, because SQLite fills an integer primary
     * key on insert.
     */
    public List<WhiteListItem> findAllItems() {
        synchronized(dbHelper) {
            List<WhiteListItem> items = new ArrayList();
            Cursor cursor = dbHelper.getReadableDatabase().query("white_list", null, null, null, null, null, null, null);

            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                PackageInfo2 packageinfo = new PackageInfo2();
                WhiteListItem item = new WhiteListItem();
                item.setId(cursor.getLong(cursor.getColumnIndex("id")));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                packageinfo.setPackagsname(cursor.getString(cursor.getColumnIndex("packagenames")));
                item.setPackageinfo(packageinfo);
                item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                items.add(item);
            }

            cursor.close();
            return items;
        }
    }

    /**
     * Runs the same full-table scan as findAllItems but keeps only the packagenames column, one
     * entry per row.
     */
    public List<String> findAllItemPkgName() {
        synchronized(dbHelper) {
            List<String> pkgNames = new ArrayList();
            Cursor cursor = dbHelper.getReadableDatabase().query("white_list", null, null, null, null, null, null, null);

            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                pkgNames.add(cursor.getString(cursor.getColumnIndex("packagenames")));
            }

            cursor.close();
            return pkgNames;
        }
    }

    public void saveItem(WhiteListItem whiteListItem) {
        android.database.sqlite.SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("timestamp", whiteListItem.getTimestamp());
        contentvalues.put("type", whiteListItem.getType());
        // A missing PackageInfo2 is stored as an empty name, so this method inserts at most one
        // item that has no package info.
        if (whiteListItem.getPackageinfo() == null) {
            contentvalues.put("packagenames", "");
        } else {
            contentvalues.put("packagenames", whiteListItem.getPackageinfo().getPackagsname());
        }

        // Checks for duplicates first: if any row already holds this package name, nothing is
        // written, and that row keeps its old timestamp, type and description.
        Cursor cursor = db.query("white_list", null, "packagenames=?", new String[]{contentvalues.getAsString("packagenames")}, null, null, null);
        if (!cursor.moveToNext()) {
            // The description is added only after the lookup, so it plays no part in the duplicate
            // check.
            contentvalues.put("description", whiteListItem.getDescription());
            db.insert("white_list", null, contentvalues);
        }
        cursor.close();

    }

    public void deleteItem(PackageInfo2 packageInfo) {
        android.database.sqlite.SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("white_list", "packagenames=?", new String[]{packageInfo.getPackagsname()});
    }

    @Override
    public void createTable(android.database.sqlite.SQLiteDatabase database) {
        // Because id is an integer primary key, SQLite assigns it when it is omitted. packagenames
        // has no unique constraint, so duplicates are kept out only by saveItem's check.
        database.execSQL("create table white_list(id integer primary key not null, timestamp integer not null,type integer not null, packagenames text, description text)");
    }
}
