/*
 * Stand-in for the Caché Java binding's CacheMethod, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects.reflect;

import com.intersys.classes.Persistent;
import com.intersys.jdbc.StandInServer;

import java.sql.SQLException;

public class CacheMethod {

	private final String _name;

	CacheMethod(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/** Runs the method on an object; Terminate of a process closes that process's connection. */
	public Object invoke(Object object, Object[] args) throws SQLException {
		if (!_name.equals("Terminate")) {
			throw new UnsupportedOperationException(_name);
		}
		StandInServer.terminate(Integer.parseInt(((Persistent) object).getId()));
		return null;
	}
}
