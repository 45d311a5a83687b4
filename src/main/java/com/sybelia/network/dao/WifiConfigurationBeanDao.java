/*
 * Maps WifiRecord entities to the WIFI_CONFIGURATION_BEAN table through greenDAO's AbstractDao,
 * keyed by the text column RSSID. Every column except the key is nullable, and each of the sixteen
 * other fields is a String or boxed type. So bindValues binds a value only when it is non-null,
 * and readEntity turns SQL NULL back into null. greenDAO drives reading and writing, while
 * createTable and dropTable are static helpers that build or remove the schema. The Properties
 * ordinals, the CREATE column order, the bind indexes and the cursor offsets must stay in step.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.sybelia.network.domain.WifiRecord;

public class WifiConfigurationBeanDao extends AbstractDao<WifiRecord, String> {

    public static final String TABLENAME = "WIFI_CONFIGURATION_BEAN";

    /**
     * Properties of entity WifiRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The last property maps to the lowercase column last_connect_state, unlike the others,
         * and raw SQL must use that spelling. IsCommonWifi is stored in an INTEGER column, and
         * Latitude and Longitude in REAL columns.
         */
        public final static Property Rssid = new Property(0, String.class, "rSSID", true, "RSSID");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property PassWord = new Property(2, String.class, "passWord", false, "PASS_WORD");
        public final static Property ConnectTimes = new Property(3, Integer.class, "connectTimes", false, "CONNECT_TIMES");
        public final static Property HistorySpeed = new Property(4, Long.class, "historySpeed", false, "HISTORY_SPEED");
        public final static Property HistorySpeedTime = new Property(5, Long.class, "historySpeedTime", false, "HISTORY_SPEED_TIME");
        public final static Property SafeTestResult = new Property(6, Integer.class, "safeTestResult", false, "SAFE_TEST_RESULT");
        public final static Property SafeTestTime = new Property(7, Long.class, "safeTestTime", false, "SAFE_TEST_TIME");
        public final static Property Frequency = new Property(8, String.class, "frequency", false, "FREQUENCY");
        public final static Property LastConnectTime = new Property(9, Long.class, "lastConnectTime", false, "LAST_CONNECT_TIME");
        public final static Property LastDayConnectTime = new Property(10, Long.class, "lastDayConnectTime", false, "LAST_DAY_CONNECT_TIME");
        public final static Property IsCommonWifi = new Property(11, Boolean.class, "isCommonWifi", false, "IS_COMMON_WIFI");
        public final static Property Latitude = new Property(12, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(13, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Uploadflag = new Property(14, Integer.class, "uploadflag", false, "UPLOAD_FLAG");
        public final static Property LastEncryptionMode = new Property(15, Integer.class, "lastEncryptionMode", false, "LAST_ENCRYPTION_MODE");
        public final static Property LastConnectState = new Property(16, Integer.class, "lastConnectState", false, "last_connect_state");
    }


    public WifiConfigurationBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true adds IF NOT EXISTS, so a repeated call leaves an existing table and its
        // rows as they are.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WIFI_CONFIGURATION_BEAN\" (" + //
                "\"RSSID\" TEXT PRIMARY KEY NOT NULL ," + // 0: rSSID
                "\"SSID\" TEXT," + // 1: ssid
                "\"PASS_WORD\" TEXT," + // 2: passWord
                "\"CONNECT_TIMES\" INTEGER," + // 3: connectTimes
                "\"HISTORY_SPEED\" INTEGER," + // 4: historySpeed
                "\"HISTORY_SPEED_TIME\" INTEGER," + // 5: historySpeedTime
                "\"SAFE_TEST_RESULT\" INTEGER," + // 6: safeTestResult
                "\"SAFE_TEST_TIME\" INTEGER," + // 7: safeTestTime
                "\"FREQUENCY\" TEXT," + // 8: frequency
                "\"LAST_CONNECT_TIME\" INTEGER," + // 9: lastConnectTime
                "\"LAST_DAY_CONNECT_TIME\" INTEGER," + // 10: lastDayConnectTime
                "\"IS_COMMON_WIFI\" INTEGER," + // 11: isCommonWifi
                "\"LATITUDE\" REAL," + // 12: latitude
                "\"LONGITUDE\" REAL," + // 13: longitude
                "\"UPLOAD_FLAG\" INTEGER," + // 14: uploadflag
                "\"LAST_ENCRYPTION_MODE\" INTEGER," + // 15: lastEncryptionMode
                "\"last_connect_state\" INTEGER);"); // 16: lastConnectState
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent is not an error. Dropping removes
        // every stored record, and createTable afterwards rebuilds an empty table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WIFI_CONFIGURATION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WifiRecord entity) {
        // Every field is optional, so clearing first is what turns each skipped bind into NULL.
        // Without it, a reused statement would keep values from the previous record, for example
        // an old passWord when the new record has none.
        stmt.clearBindings();
 
        // Indexes run one above the Property ordinals, from rSSID (ordinal 0) at index 1 up to
        // lastConnectState (ordinal 16) at index 17. A null rSSID leaves the key unbound, which
        // the NOT NULL primary key column rejects.
        String rSSID = entity.getRSSID();
        if (rSSID != null) {
            stmt.bindString(1, rSSID);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
 
        String passWord = entity.getPassWord();
        if (passWord != null) {
            stmt.bindString(3, passWord);
        }
 
        Integer connectTimes = entity.getConnectTimes();
        if (connectTimes != null) {
            // Integer fields go through bindLong because SQLite integers are 64-bit; the Integer
            // unboxes and widens to long.
            stmt.bindLong(4, connectTimes);
        }
 
        Long historySpeed = entity.getHistorySpeed();
        if (historySpeed != null) {
            stmt.bindLong(5, historySpeed);
        }
 
        Long historySpeedTime = entity.getHistorySpeedTime();
        if (historySpeedTime != null) {
            stmt.bindLong(6, historySpeedTime);
        }
 
        Integer safeTestResult = entity.getSafeTestResult();
        if (safeTestResult != null) {
            stmt.bindLong(7, safeTestResult);
        }
 
        Long safeTestTime = entity.getSafeTestTime();
        if (safeTestTime != null) {
            stmt.bindLong(8, safeTestTime);
        }
 
        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(9, frequency);
        }
 
        Long lastConnectTime = entity.getLastConnectTime();
        if (lastConnectTime != null) {
            stmt.bindLong(10, lastConnectTime);
        }
 
        Long lastDayConnectTime = entity.getLastDayConnectTime();
        if (lastDayConnectTime != null) {
            stmt.bindLong(11, lastDayConnectTime);
        }
 
        Boolean isCommonWifi = entity.getIsCommonWifi();
        if (isCommonWifi != null) {
            // SQLite has no boolean type, so true is stored as 1 and false as 0.
            stmt.bindLong(12, isCommonWifi ? 1L: 0L);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(13, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(14, longitude);
        }
 
        Integer uploadflag = entity.getUploadflag();
        if (uploadflag != null) {
            stmt.bindLong(15, uploadflag);
        }
 
        Integer lastEncryptionMode = entity.getLastEncryptionMode();
        if (lastEncryptionMode != null) {
            stmt.bindLong(16, lastEncryptionMode);
        }
 
        Integer lastConnectState = entity.getLastConnectState();
        if (lastConnectState != null) {
            stmt.bindLong(17, lastConnectState);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // A NULL key column yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, WifiRecord entity, int offset) {
    }

    @Override
    public WifiRecord readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull before it is read, so NULL stays null instead of
        // becoming 0, 0.0 or false. For isCommonWifi, any nonzero stored value reads as true,
        // mirroring the 1 or 0 written by bindValues.
        WifiRecord entity = new WifiRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // rSSID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // passWord
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // connectTimes
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // historySpeed
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // historySpeedTime
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // safeTestResult
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // safeTestTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // frequency
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // lastConnectTime
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // lastDayConnectTime
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isCommonWifi
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // latitude
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // longitude
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // uploadflag
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // lastEncryptionMode
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // lastConnectState
        );
        return entity;
    }

    @Override
    protected String updateKeyAfterInsert(WifiRecord entity, long rowId) {
        // The key is the record's own RSSID string. The SQLite rowId is not used because the
        // primary key is text.
        return entity.getRSSID();
    }

    @Override
    public String getKey(WifiRecord entity) {
        if(entity != null) {
            // A null entity yields a null key instead of an exception.
            return entity.getRSSID();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
