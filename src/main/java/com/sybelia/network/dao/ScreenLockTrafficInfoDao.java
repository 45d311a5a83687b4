/*
 * Maps ScreenLockTrafficInfo entities to the SCREEN_LOCK_TRAFFIC_INFO table through greenDAO, with
 * a unique index on package name and data type. Apart from the key and the nullable PNAME, every
 * column is NOT NULL, so bindValues binds those fields unconditionally and readEntity reads them
 * without isNull checks. The Properties ordinals, the CREATE TABLE column order, the bind indexes
 * (ordinal plus one) and the cursor reads must change together.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.sybelia.network.domain.ScreenLockTrafficInfo;

/** 
 * DAO for table "SCREEN_LOCK_TRAFFIC_INFO".
*/
public class ScreenLockTrafficInfoDao extends de.greenrobot.dao.AbstractDao<ScreenLockTrafficInfo, Long> {

    public static final String TABLENAME = "SCREEN_LOCK_TRAFFIC_INFO";

    /**
     * Properties of entity ScreenLockTrafficInfo.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pname = new Property(1, String.class, "pname", false, "PNAME");
        /**
         * Apart from Id and Pname, each field is a primitive or a required String, matching the
         * NOT NULL columns.
         */
        public final static Property DataType = new Property(2, int.class, "dataType", false, "DATA_TYPE");
        public final static Property PreTime = new Property(3, long.class, "preTime", false, "PRE_TIME");
        public final static Property PreValue = new Property(4, long.class, "preValue", false, "PRE_VALUE");
        public final static Property DotNum = new Property(5, int.class, "dotNum", false, "DOT_NUM");
        public final static Property Dots = new Property(6, String.class, "dots", false, "DOTS");
        public final static Property Hours = new Property(7, String.class, "hours", false, "HOURS");
        public final static Property Days = new Property(8, String.class, "days", false, "DAYS");
    }

    public ScreenLockTrafficInfoDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The unique index on PNAME and DATA_TYPE rejects a second row for the same pair, but
        // because SQLite treats NULLs as distinct, rows with a NULL PNAME can repeat a data type.
        db.execSQL("CREATE TABLE " + constraint + "\"SCREEN_LOCK_TRAFFIC_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PNAME\" TEXT," + // 1: pname
                "\"DATA_TYPE\" INTEGER NOT NULL ," + // 2: dataType
                "\"PRE_TIME\" INTEGER NOT NULL ," + // 3: preTime
                "\"PRE_VALUE\" INTEGER NOT NULL ," + // 4: preValue
                "\"DOT_NUM\" INTEGER NOT NULL ," + // 5: dotNum
                "\"DOTS\" TEXT NOT NULL ," + // 6: dots
                "\"HOURS\" TEXT NOT NULL ," + // 7: hours
                "\"DAYS\" TEXT NOT NULL );"); // 8: days
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_SCREEN_LOCK_TRAFFIC_INFO_PNAME_DATA_TYPE" +
                " ON SCREEN_LOCK_TRAFFIC_INFO" +
                " (\"PNAME\",\"DATA_TYPE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table succeeds without error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCREEN_LOCK_TRAFFIC_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ScreenLockTrafficInfo entity) {
        // Resetting every parameter to NULL first means a null pname is stored as NULL instead of
        // a value left from an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(2, pname);
        }
        // Parameters are the Properties ordinal plus one, so dataType at ordinal 2 binds at 3.
        stmt.bindLong(3, entity.getDataType());
        stmt.bindLong(4, entity.getPreTime());
        stmt.bindLong(5, entity.getPreValue());
        stmt.bindLong(6, entity.getDotNum());
        // dots, hours and days are bound without null checks; bindString throws on null, so these
        // three must be set before saving.
        stmt.bindString(7, entity.getDots());
        stmt.bindString(8, entity.getHours());
        stmt.bindString(9, entity.getDays());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id at offset+0 yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, ScreenLockTrafficInfo entity, int offset) {
    }

    @Override
    public ScreenLockTrafficInfo readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal; only id and pname go through isNull, since the
        // rest are NOT NULL.
        ScreenLockTrafficInfo entity = new ScreenLockTrafficInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pname
            cursor.getInt(offset + 2), // dataType
            cursor.getLong(offset + 3), // preTime
            cursor.getLong(offset + 4), // preValue
            cursor.getInt(offset + 5), // dotNum
            cursor.getString(offset + 6), // dots
            cursor.getString(offset + 7), // hours
            cursor.getString(offset + 8) // days
        );
        return entity;
    }
    
    @Override
    protected Long updateKeyAfterInsert(ScreenLockTrafficInfo entity, long rowId) {
        // The rowid of an INTEGER PRIMARY KEY table is the _id value, so this stores the newly
        // assigned key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ScreenLockTrafficInfo entity) {
        if(entity != null) {
            // A null entity gives a null key instead of an exception.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows of this table in place.
        return true;
    }
    
}
