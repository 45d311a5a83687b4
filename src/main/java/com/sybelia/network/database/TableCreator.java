/*
 * Contract for types that create their own table on a database.
 */
package com.sybelia.network.database;

import android.database.sqlite.SQLiteDatabase;

public interface TableCreator<E> {
	void createTable(SQLiteDatabase db);
}
