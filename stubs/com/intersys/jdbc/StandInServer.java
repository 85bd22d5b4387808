/*
 * Stand-in for a Caché server, not the real product: each namespace is an in-memory H2 database,
 * and what the server knows beyond H2 (users, namespaces, processes, locks, routines, cached
 * queries, storages, ...) lives in plain tables: server-wide ones in schema "%SYS" of the %SYS
 * database, namespace ones in schema "%NS" of each database. The example or a test fills them with
 * ordinary SQL; addUser makes the first user. Cached queries are only the rows put into
 * %NS.CACHEDQUERIES (none is recorded); SQL statistics are recorded while they are on.
 */
package com.intersys.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

	public static final String SYS = "%SYS";

	private static final String[] STATE = {
		"CREATE SCHEMA IF NOT EXISTS SQLUser",
		"CREATE SCHEMA IF NOT EXISTS \"%SYS\"",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".USERS(NAME VARCHAR PRIMARY KEY, PASSWORD VARCHAR, FULLNAME VARCHAR)",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".NAMESPACES(NAME VARCHAR PRIMARY KEY, AVAILABLE INT DEFAULT 1, REMOTE INT DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".CONFIG(NAME VARCHAR PRIMARY KEY, VAL VARCHAR)",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".PROCESSQUERY(PID INT PRIMARY KEY, NAMESPACE VARCHAR, USERNAME VARCHAR)",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".VARIABLES(PID INT, NAME VARCHAR, VAL VARCHAR)",
		"CREATE TABLE IF NOT EXISTS \"%SYS\".LOCKS(ID INT AUTO_INCREMENT PRIMARY KEY, PID INT, NAME VARCHAR, MODE VARCHAR)",
		"CREATE SCHEMA IF NOT EXISTS \"%SYS_PTools\"",
		"CREATE TABLE IF NOT EXISTS \"%SYS_PTools\".SQLQUERY(NAMESPACE VARCHAR, MODULENAME VARCHAR, QUERYTEXT VARCHAR, ROWCOUNT INT)",
		"CREATE OR REPLACE VIEW \"%SYS_PTools\".SQLSTATSVIEW AS SELECT NAMESPACE, MODULENAME, QUERYTEXT, COUNT(*) RUNS, SUM(ROWCOUNT) ROWCOUNT FROM \"%SYS_PTools\".SQLQUERY GROUP BY NAMESPACE, MODULENAME, QUERYTEXT",
		"CREATE SCHEMA IF NOT EXISTS \"%NS\"",
		"CREATE TABLE IF NOT EXISTS \"%NS\".ROUTINES(NAME VARCHAR PRIMARY KEY, CODE VARCHAR)",
		"CREATE TABLE IF NOT EXISTS \"%NS\".CACHEDQUERIES(ROUTINE VARCHAR PRIMARY KEY, SCHEMANAME VARCHAR, TABLENAME VARCHAR, QUERYTEXT VARCHAR, CREATED TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
		"CREATE TABLE IF NOT EXISTS \"%NS\".STORAGES(CLASSNAME VARCHAR, NAME VARCHAR, DATALOCATION VARCHAR, INDEXLOCATION VARCHAR, IDLOCATION VARCHAR, STREAMLOCATION VARCHAR, PRIMARY KEY(CLASSNAME, NAME))",
		"CREATE TABLE IF NOT EXISTS \"%NS\".HIDDEN(CLASSNAME VARCHAR PRIMARY KEY)",
		"CREATE TABLE IF NOT EXISTS \"%NS\".CMMETHODS(NAME VARCHAR PRIMARY KEY)",
		"CREATE TABLE IF NOT EXISTS \"%NS\".SELECTIVITY(TABLENAME VARCHAR, FIELD VARCHAR, SELECTIVITY VARCHAR, PRIMARY KEY(TABLENAME, FIELD))",
		"CREATE SCHEMA IF NOT EXISTS \"%Dictionary\"",
		"CREATE OR REPLACE VIEW \"%Dictionary\".CLASSDEFINITION AS SELECT c.*, CASE WHEN EXISTS(SELECT 1 FROM \"%NS\".HIDDEN h WHERE h.CLASSNAME=c.ID) THEN 1 ELSE 0 END AS HIDDEN"
			+ " FROM (SELECT REPLACE(CASE WHEN TABLE_SCHEMA='SQLUSER' THEN 'User' ELSE TABLE_SCHEMA END || '.' || TABLE_NAME, '_', '') AS ID, TABLE_SCHEMA AS SQLSCHEMANAME,"
			+ " TABLE_NAME AS SQLTABLENAME, REMARKS AS DESCRIPTION FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA') c",
		"CREATE OR REPLACE VIEW \"%NS\".ALLSTORAGES AS SELECT * FROM \"%NS\".STORAGES UNION ALL SELECT ID, 'Default', '^'||ID||'D', '^'||ID||'I', '^'||ID||'D', '^'||ID||'S'"
			+ " FROM \"%Dictionary\".CLASSDEFINITION c WHERE c.ID NOT LIKE '\\%%' AND NOT EXISTS(SELECT 1 FROM \"%NS\".STORAGES s WHERE s.CLASSNAME = c.ID)",
		"CREATE OR REPLACE VIEW \"%NS\".GLOBALS AS SELECT DISTINCT SUBSTRING(LOC, 2) AS NAME, CLASSNAME FROM (SELECT DATALOCATION LOC, CLASSNAME FROM \"%NS\".ALLSTORAGES"
			+ " UNION SELECT INDEXLOCATION, CLASSNAME FROM \"%NS\".ALLSTORAGES UNION SELECT IDLOCATION, CLASSNAME FROM \"%NS\".ALLSTORAGES"
			+ " UNION SELECT STREAMLOCATION, CLASSNAME FROM \"%NS\".ALLSTORAGES) WHERE LOC LIKE '^%'",
		"CREATE ALIAS IF NOT EXISTS \"%NS\".SELECTIVITY_OF FOR 'com.intersys.jdbc.StandInServer.selectivity'",
	};

	private static final Set<String> INITIALISED = new HashSet<String>();
	private static final Map<String, Connection> SYS_CONNECTIONS = new HashMap<String, Connection>();
	static final Map<Integer, CacheConnection> PROCESSES = new ConcurrentHashMap<Integer, CacheConnection>();
	private static final AtomicInteger NEXT_PID = new AtomicInteger(1000);

	private StandInServer() {
	}

	static String h2Url(String server, String namespace) {
		return "jdbc:h2:mem:" + (server + "_" + namespace).replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1";
	}

	/** Creates the state tables of a namespace database when it is first opened. */
	static synchronized void initialise(String server, String namespace) throws SQLException {
		if (INITIALISED.add(h2Url(server, namespace))) {
			Connection con = DriverManager.getConnection(h2Url(server, namespace), "sa", "");
			Statement stat = con.createStatement();
			for (String ddl : STATE) {
				stat.execute(ddl);
			}
			con.close();
		}
	}

	/** @return the selectivity of a column now: 1 for a unique one, else the share of one value */
	public static String selectivity(Connection con, String schema, String table, String column) throws SQLException {
		String q = "\"" + schema + "\".\"" + table + "\"";
		String[] counts = first(con, "SELECT COUNT(DISTINCT \"" + column + "\") || ',' || COUNT(*) FROM " + q).split(",");
		int distinct = Integer.parseInt(counts[0]);
		if (distinct == 0 || counts[0].equals(counts[1])) {
			return distinct == 0 ? "0" : "1";
		}
		return String.format(java.util.Locale.ROOT, "%.4f%%", 100.0 / distinct);
	}

	/** While SQL statistics are on (M4), each statement run through a connection is recorded. */
	static void recordStatistics(String server, String namespace, String sql) throws SQLException {
		String level = config(server, "SQLStats");
		if (level != null && !level.equals("0")) {
			update(sys(server), "INSERT INTO \"%SYS_PTools\".SQLQUERY VALUES(?, 'MAIN', ?, NULL)", namespace, sql);
		}
	}

	/** @return a new internal connection to a namespace's database, which is no process */
	public static Connection h2Connection(String server, String namespace) throws SQLException {
		initialise(server, namespace);
		return DriverManager.getConnection(h2Url(server, namespace), "sa", "");
	}

	/** @return an internal connection to the server's %SYS database, which is no process */
	public static synchronized Connection sys(String server) throws SQLException {
		Connection con = SYS_CONNECTIONS.get(server);
		if (con == null || con.isClosed()) {
			con = h2Connection(server, SYS);
			SYS_CONNECTIONS.put(server, con);
		}
		return con;
	}

	/** The one setup call for what no connection can do yet: the server's first user. */
	public static void addUser(String server, String user, String password) throws SQLException {
		update(sys(server), "MERGE INTO \"%SYS\".USERS(NAME, PASSWORD) KEY(NAME) VALUES(?, ?)", user, password);
	}

	static boolean checkUser(String server, String user, String password) throws SQLException {
		return first(sys(server), "SELECT COUNT(*) FROM \"%SYS\".USERS WHERE NAME=? AND PASSWORD=?", user, password).equals("1");
	}

	/** Ends a process: its connection is closed. */
	public static void terminate(int pid) throws SQLException {
		CacheConnection con = PROCESSES.get(pid);
		if (con != null) {
			con.close();
		}
	}

	static int nextPid() {
		return NEXT_PID.incrementAndGet();
	}

	public static int update(Connection con, String sql, Object... args) throws SQLException {
		PreparedStatement stat = prepare(con, sql, args);
		try {
			stat.execute();
			return stat.getUpdateCount();
		} finally {
			stat.close();
		}
	}

	/** @return the first column of the first row as text, or null when there is no row */
	public static String first(Connection con, String sql, Object... args) throws SQLException {
		PreparedStatement stat = prepare(con, sql, args);
		try {
			ResultSet rs = stat.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			stat.close();
		}
	}

	/** Binds every parameter of the statement, null where fewer arguments came. */
	public static PreparedStatement prepare(Connection con, String sql, Object... args) throws SQLException {
		PreparedStatement stat = con.prepareStatement(sql);
		int count = stat.getParameterMetaData().getParameterCount();
		for (int i = 0; i < count; i++) {
			stat.setObject(i + 1, args != null && i < args.length ? args[i] : null);
		}
		return stat;
	}

	/** @return the server-wide setting, e.g. InstallDirectory or WebURL */
	public static String config(String server, String name) throws SQLException {
		return first(sys(server), "SELECT VAL FROM \"%SYS\".CONFIG WHERE NAME=?", name);
	}

	public static void setConfig(String server, String name, String value) throws SQLException {
		update(sys(server), "MERGE INTO \"%SYS\".CONFIG KEY(NAME) VALUES(?, ?)", name, value);
	}

	private static final Pattern CREATE_METHOD = Pattern.compile("(?is)\\s*CREATE\\s+METHOD\\s+CM\\.(M\\d+).*");
	private static final Pattern STARTSWITH = Pattern.compile("%STARTSWITH\\s+'([^']*)'");
	private static final Pattern SYSTEM_NAME = Pattern.compile("(?<![\\w'\"\\\\%])%(\\w+)");
	private static final Pattern SERVER_WIDE = Pattern.compile("\"%SYS(_PTools)?\"\\.");

	/**
	 * Turns the %-SQL that the project sends into H2 SQL: %-names are quoted, %STARTSWITH becomes
	 * LIKE, and CREATE METHOD CM.Mn records the helper method in the namespace.
	 */
	static String translate(String sql) {
		Matcher m = CREATE_METHOD.matcher(sql);
		if (m.matches()) {
			return "MERGE INTO \"%NS\".CMMETHODS KEY(NAME) VALUES('" + m.group(1).toUpperCase() + "')";
		}
		StringBuffer sb = new StringBuffer();
		m = STARTSWITH.matcher(sql);
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("LIKE '" + m.group(1).replace("%", "\\%") + "%'"));
		}
		m.appendTail(sb);
		return SYSTEM_NAME.matcher(sb).replaceAll("\"%$1\"");
	}

	/** @return true when translated SQL reads the server-wide state of the %SYS database */
	static boolean isServerWide(String translatedSql) {
		return SERVER_WIDE.matcher(translatedSql).find();
	}

	/** @return the class of the table "Schema.Table", null when there is none */
	public static String classOfTable(Connection con, String table) throws SQLException {
		return first(con, "SELECT ID FROM \"%Dictionary\".CLASSDEFINITION WHERE UPPER(SQLSCHEMANAME||'.'||SQLTABLENAME)=UPPER(?)", table);
	}

	/** @return the table "Schema.Table" of the class, null when there is none */
	public static String tableOf(Connection con, String className) throws SQLException {
		return first(con, "SELECT SQLSCHEMANAME||'.'||SQLTABLENAME FROM \"%Dictionary\".CLASSDEFINITION WHERE UPPER(ID)=UPPER(?)", className);
	}

	/**
	 * Makes the table of this namespace the same table of another namespace of the server (an H2
	 * linked table), keeping its description.
	 */
	public static void link(CacheConnection con, String schema, String table, String namespace) throws SQLException {
		String q = "\"" + schema + "\".\"" + table + "\"";
		String description = first(con, "SELECT REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=?", schema, table);
		// CREATE LINKED TABLE takes no parameters, so its values come from session variables.
		first(con, "SELECT SET(@LINK_URL, ?), SET(@LINK_SCHEMA, ?), SET(@LINK_TABLE, ?)", h2Url(con.getServer(), namespace), schema, table);
		update(con, "DROP TABLE " + q + " CASCADE");
		update(con, "CREATE LINKED TABLE " + q + "('', @LINK_URL, 'sa', '', @LINK_SCHEMA, @LINK_TABLE)");
		update(con, "COMMENT ON TABLE " + q + " IS ?", description);
	}
}
