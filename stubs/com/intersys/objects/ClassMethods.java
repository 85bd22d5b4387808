/*
 * Stand-in for the Caché Java binding's ClassMethods, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.jdbc.StandInServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * The server's class methods that the back end runs, each a few lines over the state tables. The
 * by-reference arguments are written into values.
 */
final class ClassMethods {

	private ClassMethods() {
	}

	/**
	 * Only the methods named in this switch run here, plus %BuildIndices and %PurgeIndices on any
	 * class; any other throws UnsupportedOperationException, whereas a Caché server runs any class
	 * method it has.
	 */
	static Object run(Database db, String className, String method, Object[] values) throws CacheException {
		try {
			Connection con = db.connection();
			String server = db.connection().getServer();
			switch (className + "." + method) {
			case "%SYSTEM.MonitorTools.BMC.StartPatrol":
				String since = StandInServer.config(server, "Patrol");
				if (since != null) {
					return "Patrol already running (" + since + ")";
				}
				StandInServer.setConfig(server, "Patrol", values[0] + "=" + values[1] + ", " + values[2]);
				return "Patrol started (" + StandInServer.config(server, "Patrol") + ")";
			case "%SYSTEM.MonitorTools.BMC.StopPatrol":
				int stopped = StandInServer.update(db.sys(), "DELETE FROM \"%SYS\".CONFIG WHERE NAME='Patrol'");
				return stopped == 0 ? "Patrol not running" : "Patrol stopped";
			case "%Compiler.UDL.TextServices.GetTextAsString":
				values[2] = classText(db, (String) values[1]);
				return 1;
			case "%SQL.Manager.API.FindClassName":
				String found = StandInServer.classOfTable(con, (String) values[0]);
				return found == null ? "" : found;
			case "%SYSTEM.SQL.TuneTable":
				String[] t = table(db, StandInServer.classOfTable(con, (String) values[0]));
				int fields = 0;
				PreparedStatement cols = StandInServer.prepare(con, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?", t[0], t[1]);
				ResultSet rs = cols.executeQuery();
				while (rs.next()) {
					StandInServer.update(con, "MERGE INTO \"%NS\".SELECTIVITY KEY(TABLENAME, FIELD) VALUES(?, ?, ?)", t[0] + "." + t[1], rs.getString(1),
							StandInServer.selectivity(con, t[0], t[1], rs.getString(1)));
					fields++;
				}
				cols.close();
				values[3] = fields + " fields of " + values[0] + " tuned";
				return fields;
			case "%SYSTEM.SQL.QueryToTable":
				execute(con, "CREATE TABLE " + values[1] + " AS " + values[0]);
				values[2] = true;
				return Integer.valueOf(StandInServer.first(con, "SELECT COUNT(*) FROM " + values[1]));
			case "%SYSTEM.SQL.PurgeForTable":
				return StandInServer.update(con, "DELETE FROM \"%NS\".CACHEDQUERIES WHERE UPPER(SCHEMANAME||'.'||TABLENAME)=UPPER(?)", values[0]);
			case "%SYSTEM.SQL.PurgeForRoutine":
				return StandInServer.update(con, "DELETE FROM \"%NS\".CACHEDQUERIES WHERE ROUTINE=?", values[0]);
			case "%SYSTEM.SQL.DropTable":
				t = table(db, StandInServer.classOfTable(con, (String) values[0]));
				execute(con, "DROP TABLE \"" + t[0] + "\".\"" + t[1] + "\"");
				values[2] = 0;
				values[3] = "";
				return 1;
			case "%SQL.Manager.Catalog.GetCachedQueryInfo":
				PreparedStatement q = StandInServer.prepare(con, "SELECT QUERYTEXT, CREATED, TABLENAME, SCHEMANAME FROM \"%NS\".CACHEDQUERIES WHERE ROUTINE=?", values[0]);
				rs = q.executeQuery();
				if (!rs.next()) {
					throw new CacheException("no cached query " + values[0]);
				}
				for (int i = 1; i < values.length && i <= 4; i++) {
					values[i] = rs.getObject(i);
				}
				q.close();
				return values.length == 6 ? values[1] : (Object) 1;
			case "SYS.Lock.DeleteOneLock":
				return StandInServer.update(db.sys(), "DELETE FROM \"%SYS\".LOCKS WHERE ID=?", values[0]);
			case "%Library.GlobalEdit.GetGlobalSize":
				// The sizes here are estimated from the text length of every value in the table of
				// the class whose storage names the global, with allocated space rounded up to
				// 8192-byte blocks. A Caché server instead reports the global's real allocated and
				// used space.
				long bytes = globalBytes(StandInServer.h2Connection(server, (String) values[0]), (String) values[1]);
				values[2] = String.format(Locale.ROOT, "%.6f", Math.ceil(bytes / 8192.0) * 8192 / 1048576);
				values[3] = String.format(Locale.ROOT, "%.6f", bytes / 1048576.0);
				return 1;
			case "CM.methM1.M1":
				helper(db, "M1");
				Statement locks = db.sys().createStatement();
				StringBuilder lines = Database.lines(locks.executeQuery("SELECT PID, NAME, MODE FROM \"%SYS\".LOCKS ORDER BY ID"));
				locks.close();
				return Database.stream(lines);
			case "CM.methM2.M2":
				helper(db, "M2");
				Statement plan = con.createStatement();
				lines = Database.lines(plan.executeQuery("EXPLAIN " + values[0]));
				plan.close();
				return Database.stream(lines);
			case "CM.methM4.M4":
				helper(db, "M4");
				StandInServer.setConfig(server, "SQLStats", String.valueOf(values[0]));
				return 0;
			default:
				if (method.equals("%BuildIndices")) {
					return buildIndices(con, table(db, className));
				}
				if (method.equals("%PurgeIndices")) {
					// H2 keeps no purged state of an index: the class is checked, %BuildIndices rebuilds.
					table(db, className);
					return 1;
				}
				throw new UnsupportedOperationException(className + "." + method);
			}
		} catch (SQLException e) {
			throw new CacheException(e);
		}
	}

	/** The helper methods CM.Mn exist once the project's CREATE METHOD CM.Mn ran in the namespace. */
	private static void helper(Database db, String name) throws SQLException, CacheException {
		if (StandInServer.first(db.connection(), "SELECT NAME FROM \"%NS\".CMMETHODS WHERE NAME=?", name) == null) {
			throw new CacheException("Class 'CM.meth" + name + "' does not exist in " + db.connection().getNamespace());
		}
	}

	private static void execute(Connection con, String sql) throws SQLException {
		Statement stat = con.createStatement();
		stat.execute(sql);
		stat.close();
	}

	/** @return schema and name of the class's table, the class's name and its description */
	static String[] table(Database db, String className) throws SQLException, CacheException {
		PreparedStatement stat = StandInServer.prepare(db.connection(), "SELECT SQLSCHEMANAME, SQLTABLENAME, ID, DESCRIPTION FROM \"%Dictionary\".CLASSDEFINITION WHERE UPPER(ID)=UPPER(?)", className);
		try {
			ResultSet rs = stat.executeQuery();
			if (!rs.next()) {
				throw new CacheException("Class '" + className + "' does not exist");
			}
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
		} finally {
			stat.close();
		}
	}

	/** @return the class's text: its description, properties and storages */
	static String classText(Database db, String className) throws SQLException, CacheException {
		// The text built here holds only the description, the Class line and one Property per
		// column. The server's GetTextAsString returns the class's full definition.
		String[] t = table(db, className);
		Connection con = db.connection();
		StringBuilder sb = new StringBuilder();
		if (t[3] != null) {
			sb.append("/// ").append(t[3]).append('\n');
		}
		sb.append("Class ").append(t[2]);
		sb.append(" Extends %Persistent [ SqlTableName = ").append(t[1]).append(" ]\n{\n");
		PreparedStatement stat = StandInServer.prepare(con, "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", t[0], t[1]);
		ResultSet rs = stat.executeQuery();
		while (rs.next()) {
			sb.append("Property ").append(rs.getString(1)).append(" As ").append(rs.getString(2)).append(";\n");
		}
		stat.close();
		return sb.append("}\n").toString();
	}

	/** @return the bytes of the data of the class whose storage uses the global */
	private static long globalBytes(Connection con, String global) throws SQLException {
		String[] t = null;
		PreparedStatement stat = StandInServer.prepare(con, "SELECT c.SQLSCHEMANAME, c.SQLTABLENAME FROM \"%NS\".GLOBALS g JOIN \"%Dictionary\".CLASSDEFINITION c ON c.ID=g.CLASSNAME WHERE g.NAME=?", global);
		ResultSet rs = stat.executeQuery();
		if (rs.next()) {
			t = new String[] { rs.getString(1), rs.getString(2) };
		}
		stat.close();
		long bytes = 0;
		if (t != null) {
			Statement data = con.createStatement();
			rs = data.executeQuery("SELECT * FROM \"" + t[0] + "\".\"" + t[1] + "\"");
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					bytes += String.valueOf(rs.getString(i)).length();
				}
			}
			data.close();
		}
		con.close();
		return bytes;
	}

	/** Drops and creates again each index of the table. */
	private static int buildIndices(Connection con, String[] t) throws SQLException {
		Statement stat = con.createStatement();
		ResultSet rs = stat.executeQuery("SCRIPT NODATA TABLE \"" + t[0] + "\".\"" + t[1] + "\"");
		int count = 0;
		Statement ddl = con.createStatement();
		while (rs.next()) {
			String line = rs.getString(1);
			if (line.matches("(?s)CREATE (UNIQUE )?INDEX .*")) {
				ddl.execute("DROP INDEX " + line.replaceFirst("(?s)CREATE (UNIQUE )?INDEX (\\S+) .*", "$2"));
				ddl.execute(line);
				count++;
			}
		}
		ddl.close();
		stat.close();
		return count;
	}
}
