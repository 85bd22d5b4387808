/*
 * Stand-in for the Caché Java binding's CacheDatabase, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.cache.quick.LightDatabase;
import com.intersys.jdbc.CacheConnection;

import java.sql.Connection;

public class CacheDatabase {

	public static Database getLightDatabase(Connection con) {
		return new LightDatabase((CacheConnection) con);
	}
}
