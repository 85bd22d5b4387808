/*
 * Stand-in for the Caché Java binding's CacheConnection, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbc.JdbcConnection;

/**
 * A connection on one namespace's H2 database; while open it is a process of the server.
 */
public class CacheConnection extends JdbcConnection {

	private static final Pattern CALL = Pattern.compile("(?s)\\{\\s*call\\s+([%\\w.]+)\\s*\\(.*");
	private static final String COLUMNS = " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=UPPER(?) AND TABLE_NAME=UPPER(?) ORDER BY ORDINAL_POSITION";
	/** The stored procedures of the server: each one SELECT, its arguments as parameters. */
	private static final Map<String, String> PROCEDURES = new HashMap<String, String>();
	static {
		PROCEDURES.put("%SQL_Manager.ViewInfo", "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=UPPER(?) AND TABLE_NAME=UPPER(?)");
		PROCEDURES.put("%SQL_Manager.Fields", "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, REMARKS" + COLUMNS);
		PROCEDURES.put("%SQL_Manager.Indices", "SELECT i.INDEX_NAME, i.INDEX_TYPE_NAME, c.COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c"
				+ " ON c.INDEX_SCHEMA=i.INDEX_SCHEMA AND c.INDEX_NAME=i.INDEX_NAME WHERE i.TABLE_SCHEMA=UPPER(?) AND i.TABLE_NAME=UPPER(?) ORDER BY i.INDEX_NAME, c.ORDINAL_POSITION");
		PROCEDURES.put("%SQL_Manager.FieldCurrentSelectivity", "SELECT COLUMN_NAME, (SELECT s.SELECTIVITY FROM \"%NS\".SELECTIVITY s"
				+ " WHERE s.TABLENAME=TABLE_SCHEMA||'.'||TABLE_NAME AND s.FIELD=COLUMN_NAME) AS SELECTIVITY" + COLUMNS);
		PROCEDURES.put("%SQL_Manager.FieldCalcedSelectivity", "SELECT COLUMN_NAME, \"%NS\".SELECTIVITY_OF(TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME) AS SELECTIVITY" + COLUMNS);
		PROCEDURES.put("%Library.RoutineMgr_StudioOpenDialog", "SELECT NAME FROM \"%NS\".ROUTINES WHERE NAME LIKE REPLACE(?,'*','%') AND CONCAT(?,?,?,?,?,?,?,?,?) IS NOT NULL ORDER BY NAME");
	}

	final String _server;
	final String _namespace;
	private final String _url;
	private final String _user;
	private final int _pid;
	private final Properties _clientInfo = new Properties();

	CacheConnection(String url, String server, String namespace, String user) throws SQLException {
		super(StandInServer.h2Url(server, namespace), new Properties(), "sa", "", false);
		StandInServer.initialise(server, namespace);
		_url = url;
		_server = server;
		_namespace = namespace;
		_user = user;
		_pid = StandInServer.nextPid();
		StandInServer.update(StandInServer.sys(server), "INSERT INTO \"%SYS\".PROCESSQUERY VALUES(?, ?, ?)", _pid, namespace, user);
		StandInServer.PROCESSES.put(_pid, this);
	}

	public String getServer() {
		return _server;
	}

	public String getNamespace() {
		return _namespace;
	}

	public String getUrl() {
		return _url;
	}

	public String getUser() {
		return _user;
	}

	public int getPid() {
		return _pid;
	}

	/** Keeps the client's name, e.g. ApplicationName, for the process. */
	@Override
	public void setClientInfo(String name, String value) {
		_clientInfo.setProperty(name, value);
	}

	/** Runs the %-SQL of the project on H2; server-wide state is read from the %SYS database. */
	@Override
	public Statement createStatement() throws SQLException {
		final Statement own = super.createStatement();
		// This proxy implements only java.sql.Statement, so unlike the real driver's statements it
		// cannot be cast to a driver class.
		return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			Statement target = own;
			if (args != null && args.length > 0 && args[0] instanceof String && method.getName().startsWith("execute")) {
				String sql = StandInServer.translate((String) args[0]);
				args[0] = sql;
				if (StandInServer.isServerWide(sql)) {
					target = StandInServer.sys(_server).createStatement();
				} else {
					StandInServer.recordStatistics(_server, _namespace, sql);
				}
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** Answers the server's stored procedures by their SELECT. */
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		Matcher m = CALL.matcher(sql);
		if (m.matches() && PROCEDURES.containsKey(m.group(1))) {
			return super.prepareCall(PROCEDURES.get(m.group(1)));
		}
		return super.prepareCall(sql);
	}

	/** Custom message LOCK: takes the locks named in the text ("LOCK +^NAME") for this process. */
	public void sendCustomMessage(byte[] type, byte[] text) throws SQLException {
		if (!new String(type).equals("LOCK")) {
			throw new SQLException("unknown custom message " + new String(type));
		}
		for (String name : new String(text).trim().split("\\s+")) {
			if (name.startsWith("+")) {
				StandInServer.update(StandInServer.sys(_server), "INSERT INTO \"%SYS\".LOCKS(PID, NAME, MODE) VALUES(?, ?, 'Exclusive')", _pid, name.substring(1));
			}
		}
	}

	/** Ends the process: its row and its locks are gone. */
	@Override
	public synchronized void close() throws SQLException {
		if (!isClosed()) {
			StandInServer.PROCESSES.remove(_pid);
			StandInServer.update(StandInServer.sys(_server), "DELETE FROM \"%SYS\".PROCESSQUERY WHERE PID=?", _pid);
			StandInServer.update(StandInServer.sys(_server), "DELETE FROM \"%SYS\".LOCKS WHERE PID=?", _pid);
		}
		super.close();
	}
}
