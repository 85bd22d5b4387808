/*
 * Stand-in for the Caché Java binding's Database, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.cache.CacheObject;
import com.intersys.cache.Dataholder;
import com.intersys.classes.CharacterStream;
import com.intersys.classes.Persistent;
import com.intersys.jdbc.CacheConnection;
import com.intersys.jdbc.StandInServer;
import com.intersys.objects.reflect.CacheClass;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The object side of a connection: class methods, class queries and objects of the namespace.
 */
public abstract class Database {

	private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+(\\.\\d+)+");

	private final CacheConnection _con;

	protected Database(CacheConnection con) {
		_con = con;
	}

	/** @return the namespace's H2 connection */
	public CacheConnection connection() {
		return _con;
	}

	/** @return the %SYS database's connection, where the server-wide state lives */
	public Connection sys() throws SQLException {
		return StandInServer.sys(_con.getServer());
	}

	public boolean isLowLevelConnectionClosed() throws SQLException {
		return _con.isClosed();
	}

	/** Ends the object side only; the SQL connection stays open. */
	public void close() {
	}

	public Statement createStatement() throws SQLException {
		return _con.createStatement();
	}

	public ObjectServerInfo getServerInfo() throws SQLException {
		ObjectServerInfo info = new ObjectServerInfo();
		info.cacheSystemVersion = StandInServer.config(_con.getServer(), "Version");
		Matcher m = VERSION_NUMBER.matcher(String.valueOf(info.cacheSystemVersion));
		info.cacheObjectVersion = m.find() ? m.group() : null;
		info.protocolServerVersion = _con.getMetaData().getDatabaseMajorVersion();
		info.protocolClientVersion = _con.getMetaData().getDriverMajorVersion();
		info.processNumber = _con.getPid();
		// Both flags are fixed in this stub, whereas the Caché binding reports what the server
		// runs with.
		info.isUnicode = true;
		info.clientVersionSupported = true;
		info.connectionInfo = _con.getUrl() + " as " + _con.getUser();
		info.webURL = StandInServer.config(_con.getServer(), "WebURL");
		info.namespace = _con.getNamespace();
		return info;
	}

	public CacheClass getCacheClass(String className) throws CacheException {
		return new CacheClass(this, className);
	}

	public boolean existsObject(String className, Id id) throws SQLException {
		// Only %SYS.Namespace is known here and any other class throws, whereas the Caché binding
		// checks objects of any persistent class.
		if (!className.equals("%SYS.Namespace")) {
			throw new UnsupportedOperationException(className);
		}
		return StandInServer.first(sys(), "SELECT NAME FROM \"%SYS\".NAMESPACES WHERE NAME=UPPER(?)", id.toString()) != null;
	}

	/** @return a new, unsaved object of the class */
	public Object newCacheObject(String className) {
		return new Persistent(className, null);
	}

	public DatabaseUtilities utilities() {
		return new DatabaseUtilities(this);
	}

	/**
	 * Runs a class method; the result holds the return value, then the by-reference arguments in
	 * the order of refs (1-based positions; 0 is skipped).
	 */
	public Dataholder[] runClassMethod(String className, String methodName, int[] refs, Dataholder[] args, int flags) throws CacheException {
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = args[i].getValue();
		}
		Object ret = ClassMethods.run(this, className, methodName, values);
		int count = 1;
		for (int r : refs == null ? new int[0] : refs) {
			count += r > 0 ? 1 : 0;
		}
		Dataholder[] res = new Dataholder[count];
		res[0] = Dataholder.create(ret);
		int i = 1;
		for (int r : refs == null ? new int[0] : refs) {
			if (r > 0) {
				res[i++] = Dataholder.create(values[r - 1]);
			}
		}
		return res;
	}

	public Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int flags) throws CacheException {
		return runClassMethod(className, methodName, null, args, flags)[0];
	}

	/** Wraps text as the character stream object that a method returns. */
	static CacheObject stream(StringBuilder text) {
		return new CacheObject(new CharacterStream(text.toString()));
	}

	/** @return each row of the query, its columns joined by tabs, a line each */
	static StringBuilder lines(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= columns; i++) {
				sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
			}
			sb.append('\n');
		}
		return sb;
	}
}
