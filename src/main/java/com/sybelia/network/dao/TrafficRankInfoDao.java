/*
 * Maps TrafficRankInfo entities to the TRAFFIC_RANK_INFO table through greenDAO's AbstractDao,
 * keyed by the text column PNAME. Each row holds eight required long counters and six optional
 * ones that may be SQL NULL. greenDAO writes rows with bindValues and reads them back with readKey
 * and readEntity, all following the column order of the Properties table and createTable.
 * getBgMobileData is a separate lookup that runs raw SQL against the session's database and sums
 * one package's two MOBI_BACKGROUND columns.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.utils.LogUtil;

public class TrafficRankInfoDao extends AbstractDao<TrafficRankInfo, String> {

    public static final String TABLENAME = "TRAFFIC_RANK_INFO";

    /**
     * Properties of entity TrafficRankInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 1 to 8 are primitive long and map to NOT NULL columns. Ordinals 9 to 14 are
         * boxed Long, so a missing value can round-trip as SQL NULL instead of being forced to a
         * number.
         */
        public final static Property Pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property WifiForegroundRx = new Property(1, long.class, "wifiForegroundRx", false, "WIFI_FOREGROUND_RX");
        public final static Property WifiForegroundTx = new Property(2, long.class, "wifiForegroundTx", false, "WIFI_FOREGROUND_TX");
        public final static Property WifiBackgroundRx = new Property(3, long.class, "wifiBackgroundRx", false, "WIFI_BACKGROUND_RX");
        public final static Property WifiBackgroundTx = new Property(4, long.class, "wifiBackgroundTx", false, "WIFI_BACKGROUND_TX");
        public final static Property MobiForegroundRx = new Property(5, long.class, "mobiForegroundRx", false, "MOBI_FOREGROUND_RX");
        public final static Property MobiForegroundTx = new Property(6, long.class, "mobiForegroundTx", false, "MOBI_FOREGROUND_TX");
        public final static Property MobiBackgroundRx = new Property(7, long.class, "mobiBackgroundRx", false, "MOBI_BACKGROUND_RX");
        public final static Property MobiBackgroundTx = new Property(8, long.class, "mobiBackgroundTx", false, "MOBI_BACKGROUND_TX");
        public final static Property WifiTotalRx = new Property(9, Long.class, "wifiTotalRx", false, "WIFI_TOTAL_RX");
        public final static Property WifiTotalTx = new Property(10, Long.class, "wifiTotalTx", false, "WIFI_TOTAL_TX");
        public final static Property MobiTotalRx = new Property(11, Long.class, "mobiTotalRx", false, "MOBI_TOTAL_RX");
        public final static Property MobiTotalTx = new Property(12, Long.class, "mobiTotalTx", false, "MOBI_TOTAL_TX");
        public final static Property LastTotalRx = new Property(13, Long.class, "lastTotalRx", false, "LAST_TOTAL_RX");
        public final static Property LastTotalTx = new Property(14, Long.class, "lastTotalTx", false, "LAST_TOTAL_TX");
    }


    public TrafficRankInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only the key and the eight counters carry NOT NULL. The four *_TOTAL columns and the two
        // LAST_TOTAL columns accept NULL, matching the boxed Long properties.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRAFFIC_RANK_INFO\" (" + //
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"WIFI_FOREGROUND_RX\" INTEGER NOT NULL ," + // 1: wifiForegroundRx
                "\"WIFI_FOREGROUND_TX\" INTEGER NOT NULL ," + // 2: wifiForegroundTx
                "\"WIFI_BACKGROUND_RX\" INTEGER NOT NULL ," + // 3: wifiBackgroundRx
                "\"WIFI_BACKGROUND_TX\" INTEGER NOT NULL ," + // 4: wifiBackgroundTx
                "\"MOBI_FOREGROUND_RX\" INTEGER NOT NULL ," + // 5: mobiForegroundRx
                "\"MOBI_FOREGROUND_TX\" INTEGER NOT NULL ," + // 6: mobiForegroundTx
                "\"MOBI_BACKGROUND_RX\" INTEGER NOT NULL ," + // 7: mobiBackgroundRx
                "\"MOBI_BACKGROUND_TX\" INTEGER NOT NULL ," + // 8: mobiBackgroundTx
                "\"WIFI_TOTAL_RX\" INTEGER," + // 9: wifiTotalRx
                "\"WIFI_TOTAL_TX\" INTEGER," + // 10: wifiTotalTx
                "\"MOBI_TOTAL_RX\" INTEGER," + // 11: mobiTotalRx
                "\"MOBI_TOTAL_TX\" INTEGER," + // 12: mobiTotalTx
                "\"LAST_TOTAL_RX\" INTEGER," + // 13: lastTotalRx
                "\"LAST_TOTAL_TX\" INTEGER);"); // 14: lastTotalTx
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficRankInfo entity) {
        // Clearing is what makes each skipped optional column NULL. Without it, a reused statement
        // would carry over the previous entity's totals at any index this entity leaves unbound.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        // The eight counters are bound unconditionally at indexes 2 to 9, each one above its
        // Property ordinal.
        stmt.bindLong(2, entity.getWifiForegroundRx());
        stmt.bindLong(3, entity.getWifiForegroundTx());
        stmt.bindLong(4, entity.getWifiBackgroundRx());
        stmt.bindLong(5, entity.getWifiBackgroundTx());
        stmt.bindLong(6, entity.getMobiForegroundRx());
        stmt.bindLong(7, entity.getMobiForegroundTx());
        stmt.bindLong(8, entity.getMobiBackgroundRx());
        stmt.bindLong(9, entity.getMobiBackgroundTx());
 
        // From here each optional total is bound only when it is non-null. For example, a null
        // wifiTotalRx leaves index 10 unbound, and the column is stored as NULL.
        Long wifiTotalRx = entity.getWifiTotalRx();
        if (wifiTotalRx != null) {
            stmt.bindLong(10, wifiTotalRx);
        }
 
        Long wifiTotalTx = entity.getWifiTotalTx();
        if (wifiTotalTx != null) {
            stmt.bindLong(11, wifiTotalTx);
        }
 
        Long mobiTotalRx = entity.getMobiTotalRx();
        if (mobiTotalRx != null) {
            stmt.bindLong(12, mobiTotalRx);
        }
 
        Long mobiTotalTx = entity.getMobiTotalTx();
        if (mobiTotalTx != null) {
            stmt.bindLong(13, mobiTotalTx);
        }
 
        Long lastTotalRx = entity.getLastTotalRx();
        if (lastTotalRx != null) {
            stmt.bindLong(14, lastTotalRx);
        }
 
        Long lastTotalTx = entity.getLastTotalTx();
        if (lastTotalTx != null) {
            stmt.bindLong(15, lastTotalTx);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // A NULL key column gives a null key. Unlike TrafficInfoDao.readKey, there is no fallback
        // for values that cannot be read as text.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, TrafficRankInfo entity, int offset) {
    }

    @Override
    public TrafficRankInfo readEntity(Cursor cursor, int offset) {
        // The counters at offsets 1 to 8 are read without an isNull check, relying on their NOT
        // NULL columns. The six totals check isNull first, so a stored NULL comes back as null.
        TrafficRankInfo entity = new TrafficRankInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // wifiForegroundRx
            cursor.getLong(offset + 2), // wifiForegroundTx
            cursor.getLong(offset + 3), // wifiBackgroundRx
            cursor.getLong(offset + 4), // wifiBackgroundTx
            cursor.getLong(offset + 5), // mobiForegroundRx
            cursor.getLong(offset + 6), // mobiForegroundTx
            cursor.getLong(offset + 7), // mobiBackgroundRx
            cursor.getLong(offset + 8), // mobiBackgroundTx
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // wifiTotalRx
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // wifiTotalTx
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // mobiTotalRx
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // mobiTotalTx
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // lastTotalRx
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // lastTotalTx
        );
        return entity;
    }

    @Override
    protected String updateKeyAfterInsert(TrafficRankInfo entity, long rowId) {
        // Returns the package key itself. The rowId is ignored because the primary key is the text
        // PNAME.
        return entity.getPname();
    }

    @Override
    public String getKey(TrafficRankInfo entity) {
        if(entity != null) {
            // A null entity gives a null key instead of an exception.
            return entity.getPname();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

	/**
	 * Returns the background mobile traffic (rx + tx) recorded for the given package.
	 */
	public long getBgMobileData(String pname) {
		long flow = 0;
		// A null or empty package name returns 0 without querying the database.
		if (!TextUtils.isEmpty(pname)) {
			Cursor cursor = null;
			SQLiteDatabase database = getSession().getDatabase();
			try {
				// The package name is passed as a bound argument rather than concatenated into the
				// SQL text.
				cursor = database.rawQuery("select * from " + TABLENAME + " where PNAME = ? ", new String[]{pname});
				while (cursor.moveToNext()) {
					// In select * order, columns 7 and 8 are MOBI_BACKGROUND_RX and
					// MOBI_BACKGROUND_TX. Because PNAME is the primary key, at most one row
					// matches. For example, rx 1200 and tx 300 give 1500.
					long mobiBackgroundRx = cursor.getLong(7);
					long mobiBackgroundTx = cursor.getLong(8);
					flow = mobiBackgroundRx + mobiBackgroundTx;
				}
			} catch (Exception e) {
				// On failure the error is logged and flow keeps its last value, 0 or the sum
				// already read. The cursor is closed in finally either way.
				LogUtil.logError("nmlogs", "getBgMobileData exception: " + e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return flow;
	}
}
