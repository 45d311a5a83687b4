/*
 * Content provider that exposes device scan results at a single URI. Only query does real work: it
 * joins a Wi-Fi devices table, named from the selection, with devices_info. insert only sends a
 * change notification on the given URI, while update and delete change nothing and return 0.
 */
package com.sybelia.network.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DevicesProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.sybelia.network/wifi_devices_info");

    private DeviceDatabase2 dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DeviceDatabase2(getContext());
        // This always returns true, because a newly constructed object is never null.
        return dbHelper != null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // Any other URI, and any exception while querying, both give a null cursor.
        if (uri.equals(CONTENT_URI)) {
            try {
                // A writable database is opened because checkWifidevicesTableCreate runs against
                // it first. selection is not used as a WHERE clause; it is handed to
                // WifiDevicesTable to get the table name. projection, selectionArgs and sortOrder
                // are all ignored.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, selection);

                String wifiDevicesTable = DeviceDatabase2.WifiDevicesTable.getTable(selection);
                // Rows are ordered by device_type, status and first_scan_tiem, each descending,
                // with ip_int ascending as the last tie-breaker; these names must match the
                // table's columns exactly.
                String sql = "select * from " + wifiDevicesTable + " left outer " +
                        "join devices_info on " +
                        wifiDevicesTable + ".mac=devices_info.mac " +
                        "order by " + wifiDevicesTable + ".device_type" +
                        " DESC, " + wifiDevicesTable + ".status DESC, " +
                        wifiDevicesTable + ".first_scan_tiem DESC, " +
                        wifiDevicesTable + ".ip_int " +
                        "ASC";
                cursor = db.rawQuery(sql, null);
                // Registering the URI means the notifyChange sent from insert marks this cursor as
                // changed for its observers.
                cursor.setNotificationUri(getContext().getContentResolver(),
                        uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Context ctx = getContext();
        ctx.getContentResolver().notifyChange(uri, null);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
