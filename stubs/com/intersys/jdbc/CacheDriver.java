/*
 * Stand-in for the Caché Java binding's CacheDriver, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:Cache://([^/]+)/(.+)");

	/** Opens a connection on the namespace of jdbc:Cache://host:port/NAMESPACE for a known user. */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			return null;
		}
		String user = info.getProperty("user");
		if (!StandInServer.checkUser(m.group(1), user, info.getProperty("password"))) {
			throw new SQLException("Access Denied");
		}
		return new CacheConnection(url, m.group(1), m.group(2).toUpperCase(), user);
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	/**
	 * Fixed at 0 here, as is the minor version; the real driver reports its own.
	 */
	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
