package de.ixdb.cachemonitor.config;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration of one monitored server: how to connect to it and what the monitor shows of
 * it.
 */
public class Server {

	/**
	 * The first run of digits with at most one decimal part, e.g. "2013.1" of "Cache for UNIX
	 * (Debian) 2013.1 (Build 446)".
	 */
	private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	private String _logicalName;
	/** URL up to where a namespace name is appended (Caché). */
	private String _url;
	/** complete URL of a plain JDBC source */
	private String _jdbcUrl;
	private String _driverClassName;
	private String _user;
	private String _passwd;
	/**
	 * Only a flag; this class never encodes or decodes _passwd itself.
	 */
	private boolean _pwdIsEncoded;
	private String _defaultNamespace;
	private String _webserverUrl;
	private String _serverversion;
	private boolean _showSystemsObjects;
	private boolean _checkNamespacesAvailability;
	private boolean _useRemoteNamespaces;
	private boolean _createHelperClassesOnServer;
	/**
	 * One set per server, never null, so getProperties can be added to without a check.
	 */
	private Properties _properties = new Properties();

	public String getLogicalName() {
		return _logicalName;
	}

	public void setLogicalName(String logicalName) {
		_logicalName = logicalName;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getJdbcUrl() {
		return _jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		_jdbcUrl = jdbcUrl;
	}

	public String getDriverClassName() {
		return _driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		_driverClassName = driverClassName;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public String getPasswd() {
		return _passwd;
	}

	public void setPasswd(String passwd) {
		_passwd = passwd;
	}

	public boolean isPwdIsEncoded() {
		return _pwdIsEncoded;
	}

	public void setPwdIsEncoded(boolean pwdIsEncoded) {
		_pwdIsEncoded = pwdIsEncoded;
	}

	public String getDefaultNamespace() {
		return _defaultNamespace;
	}

	public void setDefaultNamespace(String defaultNamespace) {
		_defaultNamespace = defaultNamespace;
	}

	public String getWebserverUrl() {
		return _webserverUrl;
	}

	/** Takes the web URL that the server reports about itself. */
	public void setWebUrlFromCache(String webUrl) {
		// The only way _webserverUrl is set.
		_webserverUrl = webUrl;
	}

	public String getServerversion() {
		return _serverversion;
	}

	public void setServerversion(String serverversion) {
		_serverversion = serverversion;
	}

	/**
	 * @return the first number of the version string, e.g. 2012.2 of "2012.2.0.744"; 0 while no
	 *         version is known, so an unknown server counts as the oldest
	 */
	public double getServerversionAsDouble() {
		if (_serverversion == null) {
			return 0;
		}
		Matcher m = VERSION_NUMBER.matcher(_serverversion);
		// A string with no digits gives 0, as does no version at all.
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	/** @return true for a server newer than version 5.0 */
	public boolean isServerVersionGreater50() {
		// "5.0" is exactly 5.0 and so not greater; 2013.1 is; an unknown version (0) never is.
		return getServerversionAsDouble() > 5.0;
	}

	/** @return true for a server of version 5 */
	public boolean isServerVersion5_X() {
		double v = getServerversionAsDouble();
		// Covers 5.0 up to just below 6, so 2013.1 does not count as version 5.
		return v >= 5 && v < 6;
	}

	public boolean isShowSystemsObjects() {
		return _showSystemsObjects;
	}

	public void setShowSystemsObjects(boolean showSystemsObjects) {
		_showSystemsObjects = showSystemsObjects;
	}

	public boolean checkNamespacesAvailability() {
		return _checkNamespacesAvailability;
	}

	public void setCheckNamespacesAvailability(boolean check) {
		_checkNamespacesAvailability = check;
	}

	public boolean useRemoteNamespaces() {
		return _useRemoteNamespaces;
	}

	public void setUseRemoteNamespaces(boolean useRemoteNamespaces) {
		_useRemoteNamespaces = useRemoteNamespaces;
	}

	public boolean isCreateHelperClassesOnServer() {
		return _createHelperClassesOnServer;
	}

	public void setCreateHelperClassesOnServer(boolean create) {
		_createHelperClassesOnServer = create;
	}

	/** @return the driver's properties; the caller may add to them */
	public Properties getProperties() {
		return _properties;
	}
}
