/*
 * Exposes the WIFI_CONFIGURATION_BEAN table from a static DaoSession as a ContentProvider with two
 * URI shapes: the whole table (code 0) and one row chosen by a numeric last path segment (code 1).
 * daoSession must be assigned before any CRUD call, because getDatabase throws
 * IllegalStateException while it is null. For row URIs, delete, update and query add an equality
 * test on idColumn, the column of the Rssid property, and combine it with any caller selection.
 * Writes notify observers of the URI, query registers its cursor for those notifications, and
 * unmatched URIs raise IllegalArgumentException.
 */
package com.sybelia.network.domain;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.WifiConfigurationBeanDao;

import lib.common.log.Logger;

public class MyContentProvider extends ContentProvider {
    /**
     * This is the table URI. A row URI appends a number to it, for example
     * .../WifiConfigurationBean/7.
     */
    public static final Uri contentUri = Uri.parse("content://com.sybelia.network.domain.provider/WifiConfigurationBean");
    private static final UriMatcher uriMatcher;
    private static final String idColumn;
    /**
     * Shared by every instance of this provider. Nothing in this class assigns it, so getDatabase
     * fails until it is set.
     */
    public static DaoSession daoSession;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        idColumn = WifiConfigurationBeanDao.Properties.Rssid.columnName;
        uriMatcher.addURI("com.sybelia.network.domain.provider", "WifiConfigurationBean", 0);
        // '#' matches only numeric segments, so the id that the code 1 branches concatenate into
        // SQL is made of digits.
        uriMatcher.addURI("com.sybelia.network.domain.provider", "WifiConfigurationBean/#", 1);
    }

    @Override
    public boolean onCreate() {
        Logger.d("Content Provider started: " + contentUri);
        return true;
    }

    protected SQLiteDatabase getDatabase() {
        if (daoSession == null) {
            throw new IllegalStateException("DaoSession must be set during content provider is active");
        } else {
            return daoSession.getDatabase();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch(uriMatcher.match(uri)) {
            case 0:
                // Only the table URI accepts inserts. The returned URI is relative: the path plus
                // the new row id, which is -1 if the insert failed.
                long id = this.getDatabase().insert("WIFI_CONFIGURATION_BEAN", null, values);
                String path = "WifiConfigurationBean/" + id;
                this.getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(path);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = this.getDatabase();
        int count;
        switch(match) {
            case 0:
                count = database.delete("WIFI_CONFIGURATION_BEAN", selection, selectionArgs);
                break;
            case 1:
                String id = uri.getLastPathSegment();
                // With no caller selection, the id test is the whole WHERE clause. Otherwise it is
                // ANDed with the caller clause in parentheses: id 7 with selection "a=?" gives
                // idColumn=7 and (a=?), and selectionArgs still bind the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    count = database.delete("WIFI_CONFIGURATION_BEAN", idColumn + "=" + id, null);
                } else {
                    count = database.delete("WIFI_CONFIGURATION_BEAN", idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified even when count is zero.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = this.getDatabase();
        int count;
        switch(match) {
            case 0:
                count = database.update("WIFI_CONFIGURATION_BEAN", values, selection, selectionArgs);
                break;
            case 1:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = database.update("WIFI_CONFIGURATION_BEAN", values, idColumn + "=" + id, null);
                } else {
                    // Builds the same combined clause as delete, so both methods act on exactly
                    // the same rows for a given URI and selection.
                    count = database.update("WIFI_CONFIGURATION_BEAN", values, idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch(uriMatcher.match(uri)) {
            case 0:
                queryBuilder.setTables("WIFI_CONFIGURATION_BEAN");
                break;
            case 1:
                queryBuilder.setTables("WIFI_CONFIGURATION_BEAN");
                // appendWhere stores the id test separately, and SQLiteQueryBuilder ANDs it with
                // the caller's selection when the query runs.
                queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = queryBuilder.query(this.getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        // A directory type for the table URI and an item type for a row URI, one for each match
        // code registered above.
        String type;
        switch(uriMatcher.match(uri)) {
            case 0:
                type = "vnd.android.cursor.dir/WifiConfigurationBean";
                break;
            case 1:
                type = "vnd.android.cursor.item/WifiConfigurationBean";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }
}
