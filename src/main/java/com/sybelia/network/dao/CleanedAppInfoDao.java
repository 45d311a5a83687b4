/*
 * greenDAO data access object that stores CleanAppInfo entities in CLEANED_APP_INFO, one row per
 * package name in PNAME, with a NOT NULL clean count and two nullable long columns. createTable
 * and dropTable manage the table. bindValues writes an entity into an insert or update statement,
 * and readEntity builds an entity from a cursor row, both in the column order set by Properties.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.sybelia.network.domain.CleanAppInfo;

/**
 * DAO for table "CLEANED_APP_INFO".
 */
public class CleanedAppInfoDao extends AbstractDao<CleanAppInfo, String> {

    public static final String TABLENAME = "CLEANED_APP_INFO";

    /**
     * Properties of entity CleanAppInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 are the column order shared by createTable, bindValues (position is
         * ordinal plus one) and readEntity (offset plus ordinal).
         */
        public final static Property pnameProperty = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property cleanTimesProperty = new Property(1, long.class, "cleanTimes", false, "clean_times");
        public final static Property maxDownloadSpeedProperty = new Property(2, Long.class, "maxDownloadSpeed", false, "MAX_DOWNLOAD_SPEED");
        public final static Property lastBoostTimeProperty = new Property(3, Long.class, "lastBoostTime", false, "LAST_BOOST_TIME");
    }


    public CleanedAppInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" +//
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"clean_times\" INTEGER NOT NULL ," + // 1: cleanTimes
                "\"MAX_DOWNLOAD_SPEED\" INTEGER," + // 2: maxDownloadSpeed
                "\"LAST_BOOST_TIME\" INTEGER);"); // 3: lastBoostTime
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQL error; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CleanAppInfo entity) {
        // The statement is reused across entities; clearing first makes each unbound nullable
        // field write NULL instead of a stale value.
        stmt.clearBindings();

        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        // Bound every time, because cleanTimes is a primitive and its column is NOT NULL.
        stmt.bindLong(2, entity.getCleanTimes());

        Long maxDownloadSpeed = entity.getMaxDownloadSpeed();
        if (maxDownloadSpeed != null) {
            stmt.bindLong(3, maxDownloadSpeed);
        }

        Long lastBoostTime = entity.getLastBoostTime();
        if (lastBoostTime != null) {
            stmt.bindLong(4, lastBoostTime);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, CleanAppInfo entity, int offset) {
    }

    /**
     * @inheritdoc
     */
    @Override
    public CleanAppInfo readEntity(Cursor cursor, int offset) {
        // Nullable columns that are NULL become null fields; cleanTimes is read directly because
        // its column cannot be NULL.
        CleanAppInfo entity = new CleanAppInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
                cursor.getLong(offset + 1), // cleanTimes
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // maxDownloadSpeed
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // lastBoostTime
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(CleanAppInfo entity, long rowId) {
        // The key is the package name, so the SQLite row id is ignored.
        return entity.getPname();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(CleanAppInfo entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getPname();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Lets greenDAO update existing rows of this entity in place.
        return true;
    }

}
