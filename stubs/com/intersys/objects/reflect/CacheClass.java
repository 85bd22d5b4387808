/*
 * Stand-in for the Caché Java binding's CacheClass, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects.reflect;

import com.intersys.classes.Persistent;
import com.intersys.jdbc.StandInServer;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class of the server. For a table's class: the fields are its columns, the methods the
 * procedures named Table_Method in its schema, the queries the views named Table_Query.
 */
public class CacheClass {

	private final Database _db;
	private final String _name;

	public CacheClass(Database db, String name) {
		_db = db;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/** Opens an object of the class; only processes (SYS.Process, %SYSTEM.Process) are known. */
	public Object openObject(Object id) throws CacheException, SQLException {
		if (!_name.endsWith("SYSTEM.Process") && !_name.equals("SYS.Process")) {
			throw new UnsupportedOperationException(_name);
		}
		if (StandInServer.first(_db.sys(), "SELECT PID FROM \"%SYS\".PROCESSQUERY WHERE PID=?", id.toString()) == null) {
			throw new CacheException("process " + id + " does not exist");
		}
		return new Persistent(_name, id.toString());
	}

	public CacheMethod getMethod(String name) {
		return new CacheMethod(name);
	}

	public CacheMethod[] getMethods() throws SQLException {
		return members("SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME LIKE ?").stream().map(CacheMethod::new).toArray(CacheMethod[]::new);
	}

	public CacheField[] getFields() throws SQLException {
		return members("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION").stream().map(CacheField::new)
				.toArray(CacheField[]::new);
	}

	public CacheQueryDefinition[] getQueries() throws SQLException {
		return members("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=? AND TABLE_NAME LIKE ?").stream().map(CacheQueryDefinition::new)
				.toArray(CacheQueryDefinition[]::new);
	}

	/** @return the first column of the SQL, bound to schema and table (a "Table_%" pattern for LIKE) */
	private List<String> members(String sql) throws SQLException {
		String table = StandInServer.tableOf(_db.connection(), _name);
		String schema = table.substring(0, table.indexOf('.'));
		String name = table.substring(table.indexOf('.') + 1);
		PreparedStatement stat = StandInServer.prepare(_db.connection(), sql, schema, sql.contains("LIKE") ? name + "\\_%" : name);
		List<String> names = new ArrayList<String>();
		ResultSet rs = stat.executeQuery();
		while (rs.next()) {
			names.add(sql.contains("LIKE") ? rs.getString(1).substring(name.length() + 1) : rs.getString(1));
		}
		stat.close();
		return names;
	}
}
