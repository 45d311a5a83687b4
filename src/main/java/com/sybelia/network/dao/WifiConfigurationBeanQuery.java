/*
 * Reads Wi-Fi configuration rows through the app's content provider and turns each cursor row into
 * a WifiRecord.
 */
package com.sybelia.network.dao;

import android.content.Context;
import android.database.Cursor;

import orm.dao.query.where.WhereBuilder;

import com.sybelia.network.domain.CoreContentProvider;
import com.sybelia.network.domain.WifiRecord;

import java.util.ArrayList;
import java.util.List;

public final class WifiConfigurationBeanQuery {

    /**
     * Reads 17 consecutive columns starting at offset, in the same order as WifiRecord's
     * constructor parameters. A NULL column becomes null, and column 11 becomes true for any
     * non-zero value, so 0 gives false and 1 or 2 give true.
     */
    public static WifiRecord readWifiConfigurationBean(Cursor cursor, int offset) {
        return new WifiRecord(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
                cursor.isNull(offset + 11) ? null : Boolean.valueOf(cursor.getShort(offset + 11) != 0),
                cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
                cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15),
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16)
        );
    }


    /**
     * Synchronized on the class, so concurrent callers run one query at a time. The selection and
     * its arguments come from the condition, and each row is read starting at column 0.
     */
    public static synchronized List<WifiRecord> queryWifiConfigurationBean(Context context, WhereBuilder condition) {
        List<WifiRecord> lstRecord = new ArrayList<>();
        try {
            Cursor cs = context.getContentResolver().query(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), null,
                    condition.getSelection(), condition.getSelectionArgs(), null);
            // A null cursor leaves the list empty.
            if (cs != null) {
                while (cs.moveToNext()) {
                    lstRecord.add(readWifiConfigurationBean(cs, 0));
                }
                cs.close();
            }
        } catch (Exception e) {
        }
        // Any exception, including one from a null condition, is swallowed. The caller gets
        // whatever rows were read before it, possibly none, and cannot tell a failure from an
        // empty result.
        return lstRecord;
    }
}
