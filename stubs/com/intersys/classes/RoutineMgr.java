/*
 * Stand-in for the Caché Java binding's RoutineMgr, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes;

import com.intersys.jdbc.StandInServer;
import com.intersys.objects.CacheException;
import com.intersys.objects.CacheReader;
import com.intersys.objects.Database;

import java.sql.SQLException;

/** A routine of the namespace, opened by its name. */
public class RoutineMgr {

	private final String _code;

	public RoutineMgr(Database db, String name) throws SQLException, CacheException {
		_code = StandInServer.first(db.connection(), "SELECT CODE FROM \"%NS\".ROUTINES WHERE NAME=?", name);
		if (_code == null) {
			throw new CacheException("Routine '" + name + "' does not exist");
		}
	}

	public CacheReader getCodeIn() {
		return new CacheReader(_code);
	}
}
