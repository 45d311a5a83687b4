/*
 * Maps NetControlInfo entities to the NET_CONTROL_INFO table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema, bindValues writes an entity's thirteen fields into
 * an insert or update statement, and readKey and readEntity rebuild keys and entities from cursor
 * rows in the same column order. The Properties ordinals, the CREATE TABLE column order, the bind
 * indexes (ordinal plus one, since statement parameters start at 1) and the cursor reads must stay
 * in step, so adding or moving a column means changing all four. getBlockedPkgs skips the entity
 * mapping and runs a raw query on the session database.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
 * DAO for table "NET_CONTROL_INFO".
*/
public class NetControlInfoDao extends de.greenrobot.dao.AbstractDao<NetControlInfo, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable and the raw query in
     * getBlockedPkgs.
     */
    public static final String TABLENAME = "NET_CONTROL_INFO";

    /**
     * Properties of entity NetControlInfo.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal (the cursor column index readEntity uses), the Java
         * type, the entity field name, whether it is the primary key, and the SQL column name;
         * only Id is the key, mapped to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pkgname = new Property(1, String.class, "pkgname", false, "PKGNAME");
        /**
         * ControlType and Blockcount are primitive int on NOT NULL columns, so they are bound and
         * read without null checks; every other non-key field is boxed or a String and may be
         * null.
         */
        public final static Property ControlType = new Property(2, int.class, "controltype", false, "CONTROLTYPE");
        public final static Property Blockcount = new Property(3, int.class, "blockcount", false, "BLOCKCOUNT");
        public final static Property Pre_blockcount = new Property(4, Integer.class, "pre_blockcount", false, "PRE_BLOCKCOUNT");
        public final static Property Status = new Property(5, String.class, "status", false, "STATUS");
        public final static Property Use_time = new Property(6, Long.class, "use_time", false, "USE_TIME");
        public final static Property Block_time = new Property(7, Long.class, "block_time", false, "BLOCK_TIME");
        public final static Property Pre_block_start = new Property(8, Long.class, "pre_block_start", false, "PRE_BLOCK_START");
        public final static Property Bg_mobile_data_total = new Property(9, Long.class, "bg_mobile_data_total", false, "BG_MOBILE_DATA_TOTAL");
        public final static Property Bg_mobile_data_start = new Property(10, Long.class, "bg_mobile_data_start", false, "BG_MOBILE_DATA_START");
        public final static Property Bg_mobile_data_end = new Property(11, Long.class, "bg_mobile_data_end", false, "BG_MOBILE_DATA_END");
        public final static Property Desc = new Property(12, String.class, "desc", false, "DESC");
    }

    /**
     * getBlockedPkgs later reaches the database through the session passed here, via getSession().
     */
    public NetControlInfoDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left untouched; with false SQLite raises an
        // error if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PKGNAME is UNIQUE, so inserting a second row for the same package fails, though SQLite
        // still allows several rows whose PKGNAME is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NET_CONTROL_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PKGNAME\" TEXT UNIQUE ," + // 1: pkgname
                "\"CONTROLTYPE\" INTEGER NOT NULL ," + // 2: controltype
                "\"BLOCKCOUNT\" INTEGER NOT NULL ," + // 3: blockcount
                "\"PRE_BLOCKCOUNT\" INTEGER," + // 4: pre_blockcount
                "\"STATUS\" TEXT," + // 5: status
                "\"USE_TIME\" INTEGER," + // 6: use_time
                "\"BLOCK_TIME\" INTEGER," + // 7: block_time
                "\"PRE_BLOCK_START\" INTEGER," + // 8: pre_block_start
                "\"BG_MOBILE_DATA_TOTAL\" INTEGER," + // 9: bg_mobile_data_total
                "\"BG_MOBILE_DATA_START\" INTEGER," + // 10: bg_mobile_data_start
                "\"BG_MOBILE_DATA_END\" INTEGER," + // 11: bg_mobile_data_end
                "\"DESC\" TEXT);"); // 12: desc
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table succeeds without error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NET_CONTROL_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NetControlInfo entity) {
        // Clearing first resets every parameter to NULL, so a nullable field skipped below is
        // written as NULL instead of keeping a value bound by an earlier use of the statement.
        stmt.clearBindings();
 
        // A null id leaves _id NULL, so SQLite's AUTOINCREMENT picks the next key, which
        // updateKeyAfterInsert then copies back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pkgname = entity.getPkgname();
        if (pkgname != null) {
            stmt.bindString(2, pkgname);
        }
        // Parameter 3 is ordinal 2; these two ints are bound unconditionally because their columns
        // are NOT NULL.
        stmt.bindLong(3, entity.getControltype());
        stmt.bindLong(4, entity.getBlockcount());
 
        Integer pre_blockcount = entity.getPre_blockcount();
        if (pre_blockcount != null) {
            stmt.bindLong(5, pre_blockcount);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(6, status);
        }
 
        Long use_time = entity.getUse_time();
        if (use_time != null) {
            stmt.bindLong(7, use_time);
        }
 
        Long block_time = entity.getBlock_time();
        if (block_time != null) {
            stmt.bindLong(8, block_time);
        }
 
        Long pre_block_start = entity.getPre_block_start();
        if (pre_block_start != null) {
            stmt.bindLong(9, pre_block_start);
        }
 
        Long bg_mobile_data_total = entity.getBg_mobile_data_total();
        if (bg_mobile_data_total != null) {
            stmt.bindLong(10, bg_mobile_data_total);
        }
 
        Long bg_mobile_data_start = entity.getBg_mobile_data_start();
        if (bg_mobile_data_start != null) {
            stmt.bindLong(11, bg_mobile_data_start);
        }
 
        Long bg_mobile_data_end = entity.getBg_mobile_data_end();
        if (bg_mobile_data_end != null) {
            stmt.bindLong(12, bg_mobile_data_end);
        }
 
        String Desc = entity.getDesc();
        if (Desc != null) {
            stmt.bindString(13, Desc);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, NetControlInfo entity, int offset) {
    }

    @Override
    public NetControlInfo readEntity(Cursor cursor, int offset) {
        // Each value is read at offset plus its Properties ordinal, so the entity's columns can
        // start partway through a wider row; nullable columns go through isNull so they come back
        // as null.
        NetControlInfo entity = new NetControlInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkgname
            cursor.getInt(offset + 2), // controltype
            cursor.getInt(offset + 3), // blockcount
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // pre_blockcount
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // use_time
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // block_time
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // pre_block_start
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // bg_mobile_data_total
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // bg_mobile_data_start
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // bg_mobile_data_end
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // desc
        );
        return entity;
    }
    
    @Override
    protected Long updateKeyAfterInsert(NetControlInfo entity, long rowId) {
        // In a table with an INTEGER PRIMARY KEY the SQLite rowid is the _id value, so storing it
        // gives a freshly inserted entity its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NetControlInfo entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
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

    // Returns the distinct package names whose control type is 1 (blocked)
    public List<String> getBlockedPkgs() {
        List<String> ret = new ArrayList<String>();

        SQLiteDatabase db = getSession().getDatabase();

        Cursor c = null;
        // The HashSet drops duplicate names, so the returned list has no fixed order; a matching
        // row with a NULL PKGNAME would add one null entry.
        Set<String> set = new HashSet<String>();
        try
        {
            //select blocked pkgs
            String sql = "select * from NET_CONTROL_INFO where CONTROLTYPE = 1 ";
            // Because of select *, index 1 is PKGNAME only while createTable keeps its column
            // order.
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                set.add(c.getString(1));
            }

        }catch (Exception e)
        {
            // The error is logged and swallowed, and names read before the failure are still
            // returned, so an empty list can mean no matching rows or an early error.
            LogUtil.logError("nmlogs", "getBlockedPkgs exception: " + e.getMessage());
        }finally
        {
            if (c != null)
            {
                // Closing in finally releases the cursor on both the normal and the error path.
                c.close();
            }
        }

        ret.addAll(set);

        return ret;

    }

}
