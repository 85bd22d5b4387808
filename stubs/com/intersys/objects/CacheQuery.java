/*
 * Stand-in for the Caché Java binding's CacheQuery, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.jdbc.StandInServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A class query of the server: each one SELECT over the state tables or INFORMATION_SCHEMA, its
 * arguments bound as parameters. Queries whose SELECT reads schema "%SYS" run on the %SYS
 * database.
 */
public class CacheQuery {

	private static final String PROCESSES = "SELECT PID AS Pid, NAMESPACE AS Namespace, USERNAME AS UserName FROM \"%SYS\".PROCESSQUERY WHERE ?1='*' OR CAST(PID AS VARCHAR)=?1 ORDER BY PID";
	private static final String VARIABLES = "SELECT NAME AS Name, VAL AS \"Value\" FROM \"%SYS\".VARIABLES WHERE PID=? ORDER BY NAME";
	private static final String LOCKS = "SELECT ID AS LockId, PID AS Owner, NAME AS LockName, MODE AS Mode FROM \"%SYS\".LOCKS WHERE ?1 IS NULL OR ID=?1 ORDER BY ID";
	private static final String ROUTINES = "SELECT NAME AS Name FROM \"%NS\".ROUTINES WHERE NAME LIKE REPLACE(?,'*','%') ORDER BY NAME";
	private static final Map<String, String> QUERIES = new HashMap<String, String>();
	static {
		QUERIES.put("%SYS.Namespace:List", "SELECT NAME AS Nsp, AVAILABLE AS Status, REMOTE AS Remote FROM \"%SYS\".NAMESPACES WHERE REMOTE=0 OR ?='1' ORDER BY NAME");
		QUERIES.put("SYS.Database:FreeSpace", "SELECT NAME AS DatabaseName, (SELECT VAL FROM \"%SYS\".CONFIG WHERE NAME='InstallDirectory')||'/mgr/'||LOWER(NAME) AS Directory"
				+ " FROM \"%SYS\".NAMESPACES WHERE ?1='*' OR NAME=?1 ORDER BY NAME");
		QUERIES.put("Security.Users:List", "SELECT NAME AS Name, FULLNAME AS FullName FROM \"%SYS\".USERS WHERE ?1='*' OR NAME=?1 ORDER BY NAME");
		QUERIES.put("%RoutineMgr:StudioOpenDialog", ROUTINES);
		QUERIES.put("%Library.Routine:RoutineList", ROUTINES);
		QUERIES.put("%Library.ClassDefinition:ClassInfo", "SELECT ID AS Name, DESCRIPTION AS Description FROM \"%Dictionary\".CLASSDEFINITION WHERE ?1='*' OR ID=?1 ORDER BY ID");
		QUERIES.put("%SQL.Manager.Catalog:CachedQueryInfo", "SELECT ROUTINE, TABLENAME, QUERYTEXT, CREATED FROM \"%NS\".CACHEDQUERIES WHERE SCHEMANAME=? ORDER BY ROUTINE");
		QUERIES.put("%SQL.Manager.Catalog:Triggers", "SELECT TRIGGER_NAME AS Name, EVENT_MANIPULATION AS Event, ACTION_TIMING AS Time FROM INFORMATION_SCHEMA.TRIGGERS"
				+ " WHERE EVENT_OBJECT_SCHEMA=UPPER(?) AND EVENT_OBJECT_TABLE=UPPER(?) ORDER BY TRIGGER_NAME");
		QUERIES.put("%SQL.Manager.Catalog:ProcedureInfo", "SELECT ROUTINE_NAME AS Name, ROUTINE_TYPE AS Type, DATA_TYPE AS ReturnType, EXTERNAL_NAME AS Implementation"
				+ " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA=UPPER(?) AND ROUTINE_NAME=UPPER(?)");
		QUERIES.put("%SQL.Manager.Catalog:Constraints", "SELECT CONSTRAINT_NAME AS Name, CONSTRAINT_TYPE AS Type FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
				+ " WHERE TABLE_SCHEMA=UPPER(?) AND TABLE_NAME=UPPER(?) ORDER BY CONSTRAINT_NAME");
		QUERIES.put("SYS.Process:CONTROLPANEL", PROCESSES);
		QUERIES.put("%SYSTEM.Process:CONTROLPANEL", PROCESSES);
		QUERIES.put("%SYS.ProcessQuery:VariableByPid", VARIABLES);
		QUERIES.put("SYS.Process:Variable", VARIABLES);
		QUERIES.put("%SYSTEM.Process:Variable", VARIABLES);
		QUERIES.put("%SYS.LockQuery:WebList", LOCKS);
		QUERIES.put("%SYS.LockQuery:Detail", LOCKS);
		// Only globals named in some class's storage show up here, because the GLOBALS view is
		// built from the storage rows; a Caché server lists every global of the namespace.
		QUERIES.put("%SYS.GlobalQuery:NameSpaceList", "SELECT NAME AS Name, CAST(?1 AS VARCHAR) AS Location FROM \"%NS\".GLOBALS WHERE ?2 IS NULL OR NAME=?2 ORDER BY NAME");
		QUERIES.put("%Studio.Global:GlobalList", "SELECT '^'||NAME AS Name, CLASSNAME AS ClassName FROM \"%NS\".GLOBALS WHERE '^'||NAME=?1 AND '^'||NAME LIKE REPLACE(?2,'*','%')");
	}

	private final Database _db;
	private final String _sql;

	/**
	 * Only the class queries listed in QUERIES can be opened; any other throws
	 * UnsupportedOperationException here, whereas the real binding opens any class query that the
	 * server defines.
	 */
	public CacheQuery(Database db, String className, String queryName) {
		_db = db;
		_sql = QUERIES.get(className + ":" + queryName);
		if (_sql == null) {
			throw new UnsupportedOperationException(className + ":" + queryName);
		}
	}

	public ResultSet execute(Object... args) throws SQLException {
		boolean serverWide = _sql.contains("\"%SYS\".");
		return StandInServer.prepare(serverWide ? _db.sys() : _db.connection(), _sql, args).executeQuery();
	}
}
