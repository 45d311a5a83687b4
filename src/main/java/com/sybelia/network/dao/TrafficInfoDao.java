/*
 * Maps TrafficInfo entities to the TRAFFIC_INFO SQLite table through greenDAO's AbstractDao, keyed
 * by the text column PNAME. greenDAO calls bindValues to write an entity's seven fields into a
 * statement, and readKey and readEntity to turn cursor rows back into entities. Column positions 0
 * to 6 must agree across the Properties table, the CREATE statement and those methods. Three extra
 * methods scan the whole table with raw SQL through the session's database and filter rows by
 * suffixes of the key: rows ending in "/mobile" become per-package entries, and every row except
 * those ending in "/total/background" forms the month report.
 */
package com.sybelia.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrafficInfoDao extends AbstractDao<TrafficInfo, String> {

    public static final String TABLENAME = "TRAFFIC_INFO";

    /**
     * Column descriptors in table order. Each ordinal must match the column position used by
     * createTable, bindValues and readEntity. Only Pname is marked as the primary key.
     */
    public static class Properties {
        public final static Property Pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property PreTime = new Property(1, long.class, "preTime", false, "PRE_TIME");
        public final static Property PreValue = new Property(2, long.class, "preValue", false, "PRE_VALUE");
        public final static Property DotNum = new Property(3, int.class, "dotNum", false, "DOT_NUM");
        public final static Property Dots = new Property(4, String.class, "dots", false, "DOTS");
        public final static Property Hours = new Property(5, String.class, "hours", false, "HOURS");
        public final static Property Days = new Property(6, String.class, "days", false, "DAYS");
    }


    public TrafficInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so a repeated
        // call leaves an existing table as it is. With false, the statement fails if the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRAFFIC_INFO\" (" + //
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"PRE_TIME\" INTEGER NOT NULL ," + // 1: preTime
                "\"PRE_VALUE\" INTEGER NOT NULL ," + // 2: preValue
                "\"DOT_NUM\" INTEGER NOT NULL ," + // 3: dotNum
                "\"DOTS\" TEXT NOT NULL ," + // 4: Dots
                "\"HOURS\" TEXT NOT NULL ," + // 5: hours
                "\"DAYS\" TEXT NOT NULL );"); // 6: days
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficInfo entity) {
        // A statement reused for another entity would otherwise keep the previous key bound at
        // index 1 when pname is null.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        // Bind indexes are 1-based, one above the Property ordinals: ordinal 1 (preTime) goes to
        // index 2, through ordinal 6 (days) at index 7. The three text columns are declared NOT
        // NULL and are bound without a null check.
        stmt.bindLong(2, entity.getPreTime());
        stmt.bindLong(3, entity.getPreValue());
        stmt.bindLong(4, entity.getDotNum());
        stmt.bindString(5, entity.getDots());
        stmt.bindString(6, entity.getHours());
        stmt.bindString(7, entity.getDays());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        String pname = null;
        try {
            // Reads the key as text, and the catch falls back to reading raw bytes only when that
            // throws. In the fallback, any failure, including a NULL column, yields an
            // empty-string key rather than an exception.
            pname = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        } catch (SQLiteException e) {
            // the key may be stored as a blob; decode it as UTF-8
            try {
                byte[] value = cursor.isNull(offset + 0) ? null : cursor.getBlob(offset + 0);
                pname = new String(value, "UTF-8");
            } catch (Exception e1) {
                pname = "";
            }
        }
        return pname;
    }

    /** Only greenDAO's refresh() reads into an existing entity, and the app never refreshes. */
    @Override
    public void readEntity(Cursor cursor, TrafficInfo entity, int offset) {
    }

    @Override
    public TrafficInfo readEntity(Cursor cursor, int offset) {
    	// Any exception while reading the columns is printed, and null is returned instead of an
    	// entity, so callers of this path can receive null.
    	TrafficInfo entity = null;
    	try {
    		entity = new TrafficInfo( //
	                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
	                cursor.getLong(offset + 1), // preTime
	                cursor.getLong(offset + 2), // preValue
	                cursor.getInt(offset + 3), // dotNum
	                cursor.getString(offset + 4), // Dots
	                cursor.getString(offset + 5), // hours
	                cursor.getString(offset + 6) // days
        	);
    	} catch (Exception e) {
			e.printStackTrace();
		}
        return entity;
    }

    @Override
    protected String updateKeyAfterInsert(TrafficInfo entity, long rowId) {
        // The key is the package string held by the entity, not the SQLite rowId, so the entity's
        // key is unchanged after insert.
        return entity.getPname();
    }

    @Override
    public String getKey(TrafficInfo entity) {
        if(entity != null) {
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
     * Returns the rows whose key ends with "/mobile", keyed by the package name before that suffix.
     */
	public List<TrafficInfo> getAllMobileTraffic() {
		List<TrafficInfo> table = new ArrayList<TrafficInfo>();
		Cursor cursor = null;
		SQLiteDatabase database = getSession().getDatabase();
		try {	
			// select * yields the table's column order: 0 key, 1 preTime, 2 preValue, 4 dots, 5
			// hours, 6 days. Column 3, dotNum, is not copied into the result.
			cursor = database.rawQuery("select * from " + TABLENAME, null);
			while (cursor.moveToNext()) {				
				String pname = cursor.getString(0);
				if (TextUtils.isEmpty(pname))
					continue;
				
				if (!pname.trim().endsWith("/mobile")) {
					continue;
				}

				// Keeps the text before the first "/mobile"; for example "com.example/mobile"
				// becomes "com.example".
				pname = pname.substring(0, pname.indexOf("/mobile"));
				TrafficInfo item = new TrafficInfo(pname);
				item.setDots(cursor.getString(4));
				item.setHours(cursor.getString(5));
				item.setDays(cursor.getString(6));
				item.setPreTime(cursor.getLong(1));
				item.setPreValue(cursor.getLong(2));
				table.add(item);
			}

			// If an exception occurs partway through, the loop stops, the error is logged, and the
			// rows collected so far are returned by the later return. The finally block closes the
			// cursor on both paths.
			return table;
		} 
		catch (Exception e) {
			LogUtil.logError("nmlogs", "getAllMobileTraffic exception: " + e.getMessage());
		} 
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return table;
	}

	/**
	 * Uses the same scan and "/mobile" filter as getAllMobileTraffic but keeps only the stripped
	 * package names. The set drops duplicates, and it is empty when the table is empty or the
	 * query fails.
	 */
	public Set<String> getAllPkg() {
		Set<String> table = new HashSet<String>();
		Cursor cursor = null;
		SQLiteDatabase database = getSession().getDatabase();
		try {
			cursor = database.rawQuery("select * from " + TABLENAME, null);
			while (cursor.moveToNext()) {
				String pname = cursor.getString(0);
				if (TextUtils.isEmpty(pname))
					continue;

				if (!pname.trim().endsWith("/mobile")) {
					continue;
				}
				table.add(pname.substring(0,pname.indexOf("/mobile")));
			}
		} catch (Exception e) {
			LogUtil.logError("nmlogs", "getAllPkg exception: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return table;
	}

	public List<TrafficInfo> getMonthReport() {
		List<TrafficInfo> table = new ArrayList<TrafficInfo>();
		Cursor cursor = null;
		SQLiteDatabase database = getSession().getDatabase();
		try {
			cursor = database.rawQuery("select * from " + TABLENAME, null);
			while (cursor.moveToNext()) {
				String pname = cursor.getString(0);
				if (TextUtils.isEmpty(pname))
					continue;

				// Unlike the other scans, keys are kept whole and only "/total/background" rows
				// are excluded, so "/mobile" rows and other suffixed rows all appear in the
				// report.
				if (pname.trim().endsWith("/total/background")) {
					continue;
				}

				TrafficInfo item = new TrafficInfo(pname);
				item.setDots(cursor.getString(4));
				item.setHours(cursor.getString(5));
				item.setDays(cursor.getString(6));
				item.setPreTime(cursor.getLong(1));
				item.setPreValue(cursor.getLong(2));
				table.add(item);
			}
			return table;
		} catch (Exception e) {
			LogUtil.logError("nmlogs", "getAllPkg exception: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return table;
	}
}
