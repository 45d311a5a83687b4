/*
 * Exposes tables from the database opened by DatabaseManager's SQLiteOpenHelper through a
 * ContentProvider under the com.sybelia.network.provider authority. The static tableNames array is
 * the only routing table: each name is registered with uriMatcher using its array index as the
 * match code, and getTableName turns that code back into the table for every operation. After a
 * write, insert, delete and update notify observers of the URI, and query registers its cursor for
 * those notifications. Database errors inside the try blocks are printed, and the call then
 * returns null or zero instead of throwing.
 */
package com.sybelia.network.domain;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sybelia.network.dao.DatabaseManager;

import lib.common.log.Logger;

/**
 * 数据库内容提供者
 */
public class CoreContentProvider extends ContentProvider {
    /**
     * The array index is the URI match code, so adding a name here also registers its path, and
     * reordering the names changes the codes.
     */
    private static final String[] tableNames = {"WIFI_CONFIGURATION_BEAN"};
    /**
     * getTableName rejects the code returned for URIs that match nothing.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for(int i = 0; i < tableNames.length; ++i) {
            uriMatcher.addURI("com.sybelia.network.provider", tableNames[i], i);
        }

    }

    /**
     * Builds a URI in the form uriMatcher recognizes. A name that is not in tableNames gives a URI
     * that every CRUD method rejects.
     */
    public static Uri getContentUri(String tableName) {
        return Uri.parse("content://com.sybelia.network.provider" + "/" + tableName);
    }

    @Override
    public boolean onCreate() {
        Logger.d("Content Provider started: com.sybelia.network.provider");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues_values) {
        int i = uriMatcher.match(uri);
        // The table is resolved before the try block, so an unknown URI throws
        // IllegalArgumentException to the caller instead of being caught.
        String table_name = getTableName(i, uri);
        android.database.sqlite.SQLiteDatabase mysqldb = DatabaseManager.getSQLiteOpenHelper(getContext()).getWritableDatabase();

        try
        {
            // The returned URI is relative: the table name plus the row id, for example
            // WIFI_CONFIGURATION_BEAN/5. A failed SQLiteDatabase.insert gives id -1, and observers
            // are still notified.
            String ret_str = table_name + "/" + mysqldb.insert(table_name, null, contentValues_values);
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse(ret_str);

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }
    private static String getTableName(int code, Uri uri) {
        // The lower bound also rejects UriMatcher.NO_MATCH, which is -1.
        if(code < tableNames.length && code >= 0) {
            return tableNames[code];
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int update_result = 0;
        String tableName = getTableName(uriMatcher.match(uri), uri);
        android.database.sqlite.SQLiteDatabase mysqldb = DatabaseManager.getSQLiteOpenHelper(getContext()).getWritableDatabase();
        try
        {
            update_result = mysqldb.delete(tableName, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);

        }catch(Exception e){
            e.printStackTrace();
        }
        return update_result;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int update_result = 0;
        String tableName = getTableName(uriMatcher.match(uri), uri);
        android.database.sqlite.SQLiteDatabase mysqldb = DatabaseManager.getSQLiteOpenHelper(getContext()).getWritableDatabase();
        try
        {
            update_result = mysqldb.update(tableName, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);

        }catch(Exception e){
            e.printStackTrace();
        }

        return update_result;
    }

    @Override
    public Cursor query(Uri uri,String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        String strTable = getTableName(match, uri);
        android.database.sqlite.SQLiteDatabase mysqldb = DatabaseManager.getSQLiteOpenHelper(getContext()).getReadableDatabase();
        Cursor cursor = null;
        try
        {
            SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
            qbuilder.setTables(strTable);
            // No group-by or having is applied; projection, selection, arguments and sort order go
            // straight to SQLiteQueryBuilder.
            cursor = qbuilder.query(mysqldb, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);

        }catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        // Every matched table reports a directory MIME type; there is no single-row form.
        return "vnd.android.cursor.dir/" + getTableName(uriMatcher.match(uri), uri);
    }
}
