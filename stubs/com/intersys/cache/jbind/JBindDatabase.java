/*
 * Stand-in for the Caché Java binding's JBindDatabase, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.cache.jbind;

import com.intersys.jdbc.CacheConnection;
import com.intersys.objects.Database;

import java.sql.Connection;

public class JBindDatabase extends Database {

	public JBindDatabase(CacheConnection con) {
		super(con);
	}

	public static Database getDatabase(Connection con) {
		return new JBindDatabase((CacheConnection) con);
	}
}
