/*
 * Stand-in for the Caché Java binding's LightDatabase, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.cache.quick;

import com.intersys.jdbc.CacheConnection;
import com.intersys.jdbc.StandInServer;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;
import com.intersys.objects.reflect.CacheClass;

import java.sql.SQLException;

public class LightDatabase extends Database {

	public LightDatabase(CacheConnection con) {
		super(con);
	}

	/** @return the class of the table "Schema.Table" */
	public CacheClass getCacheClassByTableName(String tableName) throws SQLException, CacheException {
		String className = StandInServer.classOfTable(connection(), tableName);
		if (className == null) {
			throw new CacheException("Table '" + tableName + "' does not exist");
		}
		return getCacheClass(className);
	}
}
