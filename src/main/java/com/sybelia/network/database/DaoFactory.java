/*
 * Singleton that maps integer type codes to DAO instances. Codes 1, 3 and 5 each produce a new
 * anonymous subclass instance on every call, and any other code produces null.
 */
package com.sybelia.network.database;

import java.util.HashMap;
import java.util.Map;

public final class DaoFactory {
	private static DaoFactory instance = new DaoFactory();

	private Map<Integer, BaseDao> daoCache = new HashMap<Integer, BaseDao>();

	private DaoFactory() {
	}

	public static DaoFactory getInstance() {
		return instance;
	}

	// Returns null for types without a DAO
	public TableCreator createItemDao(int type) {
		TableCreator dao = daoCache.get(type);
		if (dao == null) {
			switch (type) {
			case 1:
				dao = new BatteryUsageDao() {
				};
				break;
			case 3:
				dao = new OperationRecordDao() {
				};
				break;
			case 5:
				dao = new WhiteListDao() {
				};
				break;
			}
		}
		return dao;
	}
}
