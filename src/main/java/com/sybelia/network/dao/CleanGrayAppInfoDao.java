/*
 * greenDAO data access object that maps CleanGrayAppInfo entities to rows of CLEAN_GRAY_APP_INFO,
 * keyed by the package-name string in PNAME. The Properties ordinals, the column order in
 * createTable, the 1-based positions in bindValues and the cursor offsets in readEntity all follow
 * one column order, so a change to one must be made in all of them. loadAll is wrapped so that it
 * returns an empty list instead of throwing.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.sybelia.network.domain.CleanGrayAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "CLEAN_GRAY_APP_INFO".
 */
public class CleanGrayAppInfoDao extends AbstractDao<CleanGrayAppInfo, String> {

    public static final String TABLENAME = "CLEAN_GRAY_APP_INFO";

    /**
     * Properties of entity CleanGrayAppInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's index, used for cursor offsets; only pname is marked as the
         * primary key, and the clean_times column name must match createTable exactly.
         */
        public final static Property pnameProperty = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property cleanTimesProperty = new Property(1, long.class, "cleanTimes", false, "clean_times");
        public final static Property maxDownloadSpeedProperty = new Property(2, Long.class, "maxDownloadSpeed", false, "MAX_DOWNLOAD_SPEED");
        public final static Property lastBoostTimeProperty = new Property(3, Long.class, "lastBoostTime", false, "LAST_BOOST_TIME");
        public final static Property toStopProperty = new Property(4, Integer.class, "toStop", false, "TO_STOP");
        public final static Property alreadyReadProperty = new Property(5, Boolean.class, "alreadyRead", false, "ALREADY_READ");
    }


    public CleanGrayAppInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" +//
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"clean_times\" INTEGER NOT NULL ," + // 1: cleanTimes
                "\"MAX_DOWNLOAD_SPEED\" INTEGER," + // 2: maxDownloadSpeed
                "\"LAST_BOOST_TIME\" INTEGER," + // 3: lastBoostTime
                "\"TO_STOP\" INTEGER," + // 4: toStop
                "\"ALREADY_READ\" INTEGER);"); // 5: alreadyRead
    }


    @Override
    public List<CleanGrayAppInfo> loadAll() {
        List<CleanGrayAppInfo> superResult;
        try {
            // Any exception from the query, such as the table not existing yet, yields a new empty
            // list, so callers always get a non-null list.
            superResult = super.loadAll();
        } catch (Exception e) {
            superResult = new ArrayList<CleanGrayAppInfo>();
        }

        return superResult;
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, CleanGrayAppInfo entity) {
        // The statement is reused across entities; clearing it first makes every null field below
        // write NULL instead of the previous entity's value.
        stmt.clearBindings();

        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        // cleanTimes is a primitive and its column is NOT NULL, so it is bound every time.
        stmt.bindLong(2, entity.getCleanTimes());

        Long maxDownloadSpeed = entity.getMaxDownloadSpeed();
        if (maxDownloadSpeed != null) {
            stmt.bindLong(3, maxDownloadSpeed);
        }

        Long lastBoostTime = entity.getLastBoostTime();
        if (lastBoostTime != null) {
            stmt.bindLong(4, lastBoostTime);
        }

        Integer toStop = entity.getToStop();
        if (toStop != null) {
            stmt.bindLong(5, toStop);
        }

        Boolean alreadyRead = entity.getAlreadyRead();
        if (alreadyRead != null) {
            // Stored as an integer: true becomes 1, false becomes 0, and null leaves the column
            // NULL.
            stmt.bindLong(6, alreadyRead ? 1l : 0l);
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
    public void readEntity(Cursor cursor, CleanGrayAppInfo entity, int offset) {
    }

    /**
     * @inheritdoc
     */
    @Override
    public CleanGrayAppInfo readEntity(Cursor cursor, int offset) {
        CleanGrayAppInfo entity = new CleanGrayAppInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
                cursor.getLong(offset + 1), // cleanTimes
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // maxDownloadSpeed
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lastBoostTime
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // toStop
                cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // alreadyRead
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(CleanGrayAppInfo entity, long rowId) {
        // The key is the package name, not the SQLite row id, so rowId is ignored.
        return entity.getPname();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(CleanGrayAppInfo entity) {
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
