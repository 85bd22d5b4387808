/*
 * Stand-in for the Caché Java binding's CompiledTrigger, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes.Dictionary;

import com.intersys.jdbc.StandInServer;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A trigger of a class, opened by "Package.Class||Trigger" with the underscores of the trigger's
 * name left out; its code is its DDL.
 */
public class CompiledTrigger {

	private String _sqlName;
	private String _event;
	private String _time;
	private String _code;
	private Integer _order;

	public static Object _open(Database db, Id id) throws SQLException, CacheException {
		String[] parts = id.toString().split("\\|\\|");
		PreparedStatement stat = StandInServer.prepare(db.connection(), "SELECT TRIGGER_NAME, EVENT_MANIPULATION, ACTION_TIMING, EVENT_OBJECT_SCHEMA, EVENT_OBJECT_TABLE,"
				+ " (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS o WHERE o.EVENT_OBJECT_SCHEMA=t.EVENT_OBJECT_SCHEMA AND o.EVENT_OBJECT_TABLE=t.EVENT_OBJECT_TABLE"
				+ " AND o.TRIGGER_NAME<=t.TRIGGER_NAME) FROM INFORMATION_SCHEMA.TRIGGERS t JOIN \"%Dictionary\".CLASSDEFINITION c"
				+ " ON c.SQLSCHEMANAME=t.EVENT_OBJECT_SCHEMA AND c.SQLTABLENAME=t.EVENT_OBJECT_TABLE WHERE UPPER(c.ID)=UPPER(?)"
				+ " AND UPPER(REPLACE(TRIGGER_NAME, '_', ''))=UPPER(?)", parts[0], parts[1]);
		try {
			ResultSet rs = stat.executeQuery();
			if (!rs.next()) {
				throw new CacheException("Trigger '" + id + "' does not exist");
			}
			CompiledTrigger trigger = new CompiledTrigger();
			trigger._sqlName = rs.getString(1);
			trigger._event = rs.getString(2);
			trigger._time = rs.getString(3);
			trigger._order = rs.getInt(6);
			PreparedStatement script = db.connection().prepareStatement("SCRIPT NODATA TABLE \"" + rs.getString(4) + "\".\"" + rs.getString(5) + "\"");
			ResultSet lines = script.executeQuery();
			while (lines.next()) {
				if (lines.getString(1).contains("TRIGGER \"" + rs.getString(4) + "\".\"" + trigger._sqlName + "\"")) {
					trigger._code = lines.getString(1);
				}
			}
			script.close();
			return trigger;
		} finally {
			stat.close();
		}
	}

	public String getSqlName() {
		return _sqlName;
	}

	public String getEvent() {
		return _event;
	}

	public String getTime() {
		return _time;
	}

	public String getCode() {
		return _code;
	}

	public Integer getOrder() {
		return _order;
	}
}
