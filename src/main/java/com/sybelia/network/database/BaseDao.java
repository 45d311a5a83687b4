/*
 * Abstract base for DAOs that, on every construction, copies the helper from DbHelperHolder into
 * one static field shared by all subclasses.
 */
package com.sybelia.network.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseDao<E> implements TableCreator<E> {
	private static int daoCount = 0;
	private static Set<BaseDao> daos = new HashSet<BaseDao>();

	protected static SQLiteOpenHelper dbHelper;

	public BaseDao() {
		dbHelper = DbHelperHolder.instance().getDBHelper();
	}
}
