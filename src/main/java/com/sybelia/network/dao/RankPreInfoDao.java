/*
 * Maps TrafficRecord entities to the RANK_PRE_INFO table through greenDAO, holding one DATA_VALUE
 * per package name, data type and pre type, plus two integer flags. The schema adds a unique index
 * over PNAME, DATA_TYPE and PRE_TYPE, which lets getRankPreInfoByUnique expect at most one row.
 * Besides the bind and read methods greenDAO calls, three methods query the session database with
 * raw SQL: a keyed lookup, an IS_UNINSTALLED update for every row of a package, and a set of all
 * package names. Each of the three catches exceptions and logs them instead of throwing.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.Property;

import com.sybelia.network.domain.TrafficRecord;
import com.sybelia.network.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/** 
 * DAO for table "RANK_PRE_INFO".
*/
public class RankPreInfoDao extends de.greenrobot.dao.AbstractDao<TrafficRecord, Long> {

    public static final String TABLENAME = "RANK_PRE_INFO";

    /**
     * Properties of entity TrafficRecord.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 7 are the cursor column indexes used by readEntity and, plus one, the
         * parameter indexes in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pname = new Property(1, String.class, "pname", false, "PNAME");
        public final static Property Data_value = new Property(2, Long.class, "data_value", false, "DATA_VALUE");
        /**
         * Data_type and Pre_type are primitive int on NOT NULL columns, while the two flags below
         * are boxed Integer so a NULL column reads back as null.
         */
        public final static Property Data_type = new Property(3, int.class, "data_type", false, "DATA_TYPE");
        public final static Property Pre_type = new Property(4, int.class, "pre_type", false, "PRE_TYPE");
        public final static Property Desc = new Property(5, String.class, "desc", false, "DESC");

        //当前未安装标识
        public final static Property Is_uninstalled = new Property(6,Integer.class,"is_uninstalled",false,"IS_UNINSTALLED");

        //是否是用户应用
        public final static Property Is_userapp = new Property(7,Integer.class,"is_userapp",false,"IS_USERAPP");
    }

    public RankPreInfoDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public TrafficRecord getRankPreInfoByUnique(String pname,int dataType)
    {
        // Fixes preType at 1, so only rows stored with PRE_TYPE 1 are found.
        return getRankPreInfoByUnique(pname, dataType, 1);
    }


    public TrafficRecord getRankPreInfoByUnique(String pname,int dataType,int preType)
    {
        // A null or empty name, or a zero dataType or preType, returns null without querying, so 0
        // never matches a stored type.
        if(TextUtils.isEmpty(pname) || dataType == 0 || preType == 0){
            return null;
        }
        SQLiteDatabase db = getSession().getDatabase();
        Cursor c = null;
        TrafficRecord record = null;
        try{
            String sql = "select * from RANK_PRE_INFO where PNAME = ? and DATA_TYPE = ? and PRE_TYPE = ? ";
            // rawQuery takes only String arguments; the INTEGER affinity of DATA_TYPE and PRE_TYPE
            // converts the text back to numbers for the comparison, so "2" matches a stored 2.
            c = db.rawQuery(sql, new String[]{pname, String.valueOf(dataType), String.valueOf(preType)});
            // The unique index allows at most one match, so the loop runs once or not at all, and
            // with no match record stays null.
            while (c.moveToNext()) {
                // Only pname, data_value, data_type and the two flags are set, read at indexes 2,
                // 6 and 7 of the select * row; id, pre_type and desc keep what the no-argument
                // constructor leaves.
                record = new TrafficRecord();
                record.setPname(pname);
                record.setData_value(c.getLong(2));
                record.setData_type(dataType);
                record.setIs_uninstalled(c.getInt(6));
                record.setIs_userapp(c.getInt(7));
            }
        } catch (Exception e){
            LogUtil.logError("nmlogs","getRankPreInfoByUnique exception: " + e.getMessage());
            // On error this returns null, the same result as a missing row.
            return null;
        }finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return record;
    }


    //更新urinstall flag
    public void updateInstallStatus(String pname ,int is_uninstall)
    {
        if(TextUtils.isEmpty(pname)){
            return;
        }
        try{
            SQLiteDatabase db = getSession().getDatabase();
            // Changes every row of the package across all data and pre types; a package with no
            // rows makes this a no-op, not an insert.
            db.execSQL("update RANK_PRE_INFO set IS_UNINSTALLED = ? where PNAME = ?", new Object[]{is_uninstall, pname});
        } catch (Exception e){
            LogUtil.logError("nmlogs","updateInstallStatus exception: " + e.getMessage());
        }
    }


    //获取pkgName set
    public Set<String> getPkgNameSet()
    {
        Cursor c = null;
        Set<String> result = new HashSet<String>();
        SQLiteDatabase db = getSession().getDatabase();
        try{
            String sql = "select PNAME from RANK_PRE_INFO ";
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                // A package stored under several data or pre types appears once; on error the
                // names read so far are still returned.
                result.add(c.getString(0));
            }
        } catch (Exception e){
            LogUtil.logError("nmlogs","getPkgNameSet exception: " + e.getMessage());
        }finally{
            if (c != null)
            {
                c.close();
            }
        }

        return result;

    }


    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IS_UNINSTALLED and IS_USERAPP default to 0 only when an insert leaves them out.
        db.execSQL("CREATE TABLE " + constraint + "\"RANK_PRE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PNAME\" TEXT NOT NULL ," + // 1: pname
                "\"DATA_VALUE\" INTEGER," + // 2: data_value
                "\"DATA_TYPE\" INTEGER NOT NULL ," + // 3: data_type
                "\"PRE_TYPE\" INTEGER NOT NULL ," + // 4: pre_type
                "\"DESC\" TEXT," + // 5: desc
                "\"IS_UNINSTALLED\" INTEGER DEFAULT 0 ," + //6 : is_uninstalled
                "\"IS_USERAPP\" INTEGER DEFAULT 0 );"); //7 : is_userapp

        // Reusing constraint makes the index creation tolerate an existing index when ifNotExists
        // is true; the index makes a second row with the same PNAME, DATA_TYPE and PRE_TYPE fail
        // on insert.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_RANK_PRE_INFO_PNAME_DATA_TYPE_PRE_TYPE ON RANK_PRE_INFO" + //
                " (\"PNAME\",\"DATA_TYPE\",\"PRE_TYPE\");");

    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RANK_PRE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // PNAME is bound without a null check: the column is NOT NULL and
        // SQLiteStatement.bindString throws on a null value, so every record needs a package name
        // before it is saved.
        stmt.bindString(2, entity.getPname());
 
        Long data_value = entity.getData_value();
        if (data_value != null) {
            stmt.bindLong(3, data_value);
        }
        stmt.bindLong(4, entity.getData_type());
        stmt.bindLong(5, entity.getPre_type());
 
        String Desc = entity.getDesc();
        if (Desc != null) {
            stmt.bindString(6, Desc);
        }

        // A null flag stays NULL from clearBindings above instead of being written as 0.
        Integer is_uninstalled = entity.getIs_uninstalled();
        if (is_uninstalled != null) {
            stmt.bindLong(7, is_uninstalled);
        }

        Integer is_userapp = entity.getIs_userapp();
        if (is_userapp != null) {
            stmt.bindLong(8, is_userapp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, TrafficRecord entity, int offset) {
    }

    @Override
    public TrafficRecord readEntity(Cursor cursor, int offset) {
        // pname, data_type and pre_type are read without isNull because their columns are NOT
        // NULL.
        TrafficRecord entity = new TrafficRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // pname
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // data_value
            cursor.getInt(offset + 3), // data_type
            cursor.getInt(offset + 4), // pre_type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // desc
            cursor.isNull(offset + 6) ? null : Integer.valueOf(cursor.getInt(offset + 6)),//is_uninstall
            cursor.isNull(offset + 7) ? null : Integer.valueOf(cursor.getInt(offset + 7))//is_userapp
        );
        return entity;
    }
    
    @Override
    protected Long updateKeyAfterInsert(TrafficRecord entity, long rowId) {
        entity.setId(rowId);
        // The SQLite rowid equals the _id of the inserted row, so this gives the entity its new
        // key.
        return rowId;
    }
    
    @Override
    public Long getKey(TrafficRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
