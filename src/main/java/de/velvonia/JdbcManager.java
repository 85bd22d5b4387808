/*
 * Implements ICacheManager over plain JDBC for one selected server at a time, keeping one open
 * connection record per server in a map. setServer and setClassLoader must be called before any
 * connecting method, and addListener before a login dialog can appear. getConnection is the
 * central path. It reuses an open cached connection or opens a new one, directly with stored
 * credentials or through a Swing login dialog, and then switches its catalog to the requested
 * namespace where the product allows it. Namespace and schema listing and server info go through
 * JDBC metadata; most Caché-specific operations only log and return null, an empty string or
 * nothing.
 */
package de.velvonia;

import de.velvonia.core.ICacheManager;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBTrigger;
import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;
import org.jdesktop.swingx.auth.PasswordStore;
import org.jdesktop.swingx.auth.UserNameStore;

import workbench.db.DbMetadata;

public final class JdbcManager implements ICacheManager {


  
  /**
   * Entries are added by getConnection and removed by disconnect or close. Server is the map key,
   * so lookups rely on its equals and hashCode.
   */
  private Map<Server, JdbcConnectionInfo> m_Connections = new HashMap<Server, JdbcConnectionInfo>();

  /** holds the messageListener (for exceptions) */
	private IMessageListener _messageListener;

	/**
	 * Set by setClassLoader; getJDBCConnection loads the driver class through it, so it must be
	 * set before any connection is opened.
	 */
	private ClassLoader _myDriverClassLoader;

	/**
	 * The server that every connection method works on; it is replaced only through setServer.
	 */
	private Server _myserver;

  /* (non-Javadoc)
   * @see de.velvonia.core.ICacheManager#setServer(de.ixdb.cachemonitor.config.Server)
   */
  public void setServer(Server srv) {
    _myserver = srv;
  }

  /* (non-Javadoc)
   * @see de.velvonia.core.ICacheManager#close()
   */
  public void close() throws Exception {
  	printMSG("JdbcManager.close");
    // Each record is closed in turn. A failure on one propagates out of the loop, and the map is
    // then not cleared.
    for (Server server : m_Connections.keySet()) {
      JdbcConnectionInfo ci = m_Connections.get(server);
      this.closeConnections(ci);
    }
    m_Connections.clear();
  }

  /* (non-Javadoc)
   * @see de.velvonia.core.ICacheManager#executeQuery(java.lang.String)
   */
  public ResultSet executeQuery(String sql) throws SQLException {
  	printMSG("JdbcManager.executeQuery");
    try {
      // The query runs on the cached connection, switched to the server's default namespace where
      // catalogs are supported. Any failure, including a cancelled login, is wrapped as
      // SQLException.
      Connection dbconnection = getConnection(_myserver.getDefaultNamespace());
      Statement stat = dbconnection.createStatement();
      return stat.executeQuery(sql);
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }

	/* (non-Javadoc)
	 * @see de.velvonia.core.ICacheManager#startCache()
	 */
	public void startCache() throws IOException {
		// Runs a Windows service command without waiting for it or reading its output.
		String cmd = "net start Cache_e-_cachesys";
		Runtime.getRuntime().exec(cmd);
	}

	/* (non-Javadoc)
	 * @see de.velvonia.core.ICacheManager#stopCache()
	 */
	public void stopCache() throws IOException {
		String cmd = "net stop Cache_e-_cachesys";
		Runtime.getRuntime().exec(cmd);
	}

	/* (non-Javadoc)
	 * @see de.velvonia.core.ICacheManager#getMetadata(java.lang.String)
	 */
	public DbMetadata getMetadata(String namespace)
			throws SQLException, InterruptedException {
		// Called only to make sure a connection record exists for the current server; the metadata
		// is then read from that record.
		getConnection(namespace);
		JdbcConnectionInfo ci = m_Connections.get(_myserver );
		return ci.getMetadata();
	}

  private Connection getConnection() throws SQLException, InterruptedException  {
    return getConnection(null);
  }

  /**
   * Returns the cached connection for the current server or opens a new one.
   * @param namespace catalog to select, may be null
   * @throws SQLException 
   * @throws InterruptedException if the user cancels the login dialog
   * @see de.velvonia.core.ICacheManager#getConnection(java.lang.String)
   */
  public Connection  getConnection(String namespace)
      throws SQLException, InterruptedException {
    // A cached record is reused only if its connection is still open. A closed one is closed
    // again, which clears its metadata, and a fresh connection replaces it below.
    if (m_Connections.containsKey(_myserver )) {
      JdbcConnectionInfo ci = m_Connections.get(_myserver );
      if (ci.getSqlCon() != null && !ci.getSqlCon().isClosed()) {
        printMSG("[CACHE HIT!] public JdbcManager.getConnection NS=" + namespace);
        // On a cache hit the catalog is switched on every call; a null namespace keeps the catalog
        // the connection was already on.
        if (null != namespace && ci.supportsCatalogs()) {
          ci.getSqlCon().setCatalog(namespace);
        }
				return ci.getSqlCon();
      } else {
        closeConnections(ci);
      }
    }
    String url = _myserver.getJdbcUrl();
    
    JdbcConnectionInfo ci = new JdbcConnectionInfo();
    
		Connection c;
		// A missing user or password routes through the login dialog. A cancel there throws
		// InterruptedException before anything is cached.
		if (isLoginDialogNeeded()) {
			c = showLoginDialog(ci, url, _myserver);
		} else {
			c = getJDBCConnection(ci, url);
		}
    // The record is stored before the catalog is set, so if setCatalog fails, an open connection
    // stays cached for the next call.
    m_Connections.put(_myserver, ci);
    if (null!= namespace ) {
      // ci already holds c here, because getJDBCConnection stored it, either directly or through
      // the login service.
      if (ci.getSqlCon() != null) {
      	if (ci.supportsCatalogs()) {
      	  c.setCatalog(namespace);
      	}
      }
    }
		// Setting the same connection again closes the metadata built during the connect and
		// builds it once more.
		ci.setSqlCon(c);
		ci.setSelectedSqlNamespace(namespace);
    return c;
  }

  
  private void closeConnections(JdbcConnectionInfo ci) throws SQLException {
    ci.close();
  }

  /**
   * Package-visible so the login service can open connections. The password is decoded with
   * CPwdCoder only when the server flags it as encoded. The driver class is loaded through the
   * driver class loader and instantiated directly, instead of being looked up through
   * DriverManager.
   */
  Connection getJDBCConnection(JdbcConnectionInfo connInfo, String driverUrl) throws SQLException {
		try {
			Properties props = _myserver.getProperties();
			props.put("user", _myserver.getUser());
			String pwd = _myserver.isPwdIsEncoded() ? CPwdCoder.decode(_myserver.getPasswd()) : _myserver.getPasswd();
			props.put("password", pwd);
			
			Class driverClass = _myDriverClassLoader.loadClass(_myserver.getDriverClassName());
			Driver driver = (Driver)driverClass.newInstance();
			
			// connecten
			Connection retCon = driver.connect(driverUrl, props);
			// Driver.connect returns null when the driver does not accept the URL. That case, like
			// every other failure, surfaces as SQLException.
			if(retCon==null)
				throw new SQLException("connect with url '" + driverUrl + "' throws now error but can't create connection");
			// On success the record receives the connection and its metadata before the caller
			// sees the connection.
			connInfo.setSqlCon(retCon);
			return retCon;
		} catch (Exception e) {
			throw new SQLException(e);
		}
    
  }

  private void printMSG(String msg) {
    // Each log line carries the current thread and the class name, for example
    // [Thread[main,5,main]][de.velvonia.JdbcManager]JdbcManager.close.
    System.out.println("["+Thread.currentThread()+ "][" + getClass().getName() + ("]"+ msg)); //$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see de.velvonia.core.ICacheManager#setVersion(java.lang.String)
   */
  public void setVersion(String v) {
  }

  /* (non-Javadoc)
   * @see de.velvonia.core.ICacheManager#disconnect()
   */
  public void disconnect() throws SQLException {
  	printMSG("JdbcManager.disconnect");
    // Only the current server's record is affected. Its connection is closed directly and the
    // record is removed, so the next getConnection opens a new connection.
    JdbcConnectionInfo ci = m_Connections.get(_myserver);
    if (ci == null) {
      return;
    }
    if ( ci.getSqlCon() != null) {
      ci.getSqlCon().close();
    }
    m_Connections.remove(_myserver);
  }
  
	public String getSourceCode(String namespace, String filename) throws Exception {
  	printMSG("JdbcManager.getSourceCode");
		// Returns null, while getSourceCodeForClass returns an empty string, so callers see two
		// different "nothing" values.
		return null;
	}

  public String getSourceCodeForClass(String namespace, String filename) throws Exception {
  	printMSG("JdbcManager.getSourceCodeForClass");
  	return "";
  }

  public String getExecutionPlan(Connection con, String namespace, String sql) throws Exception {
  	printMSG("JdbcManager.getExecutionPlan");
	  return "";
  }

  public String startMonitorService() throws Exception {
  	printMSG("JdbcManager.startMonitorService");
  	return "";
  }

  public String stopPatrol() throws Exception {
  	printMSG("JdbcManager.stopPatrol");
  	return "";
  }

  public Connection getExclusivConnection(Connection con, String namespace) throws Exception {
  	printMSG("JdbcManager.getExclusivConnection");
  	// close first
  	if (con != null) {
  		con.close();
  	}
    String url = _myserver.getJdbcUrl();
    // This record is never put into the map. The returned connection belongs to the caller and is
    // not reused by getConnection.
    JdbcConnectionInfo ci = new JdbcConnectionInfo();
    
    // On the login path no catalog is set, so the namespace applies only when credentials were
    // already stored.
    if (isLoginDialogNeeded()) {
    	con =  showLoginDialog(ci, url, _myserver);
    } else {
    	con =  getJDBCConnection(ci, url);
    	if (null!= namespace ) {
        if (ci.supportsCatalogs()) {
          con.setCatalog(namespace);
        }
      }
    }
  	return con;
  }

  public String getServerInfo() throws Exception {
  	printMSG("JdbcManager.getServerInfo");
		// Uses the cached connection with its current catalog unchanged. As a side effect, the
		// product version is stored on the server.
		Connection dbconnection = getConnection();
		DatabaseMetaData md = dbconnection.getMetaData();
		StringBuilder retValue = new StringBuilder();
		retValue.append("Database:  ").append(md.getDatabaseProductName()).append('\n');
		retValue.append("Version:   ").append(md.getDatabaseProductVersion()).append('\n');
		retValue.append("Driver:    ").append(md.getDriverVersion()).append('\n');
		retValue.append("DriverName:").append(md.getDriverName()).append('\n');
		_myserver.setServerversion(md.getDatabaseProductVersion());
		return retValue.toString();
  }

	public Namespace[] getNamespaces() throws Exception {
		printMSG("JdbcManager.getNamespaces");
		ResultSet rsNamespaces = this.getNamespacesAsRS();
		List<Namespace> namespaces = new ArrayList<Namespace>();
    // When the metadata yields no catalog result set, a single available namespace named default
    // is returned. An empty result set instead gives an empty array.
    if (null == rsNamespaces) {
      Namespace oNamespace = new Namespace();
      oNamespace.setAvailable(true);
      oNamespace.setNamespaceName( "default");
      namespaces.add(oNamespace);
    } else {
  		while (rsNamespaces.next()) {
  			// Column 1 of the getCatalogs result is TABLE_CAT.
  			String nsName = rsNamespaces.getString(1);
  			Namespace oNamespace = new Namespace();
  			oNamespace.setAvailable(true);
  			oNamespace.setNamespaceName(nsName);
  			namespaces.add(oNamespace);
  		}
  		rsNamespaces.close();
    }
    return namespaces.toArray(new Namespace[namespaces.size()]);
  }

	public ResultSet getDatabaseList() throws Exception {
		return null;
	}

	public ResultSet getUsers() throws Exception {
		return null;
	}

	public ResultSet getNamespacesAsRS() throws Exception {
		Connection con = getConnection();
    // A connection error is not caught here and propagates to the caller; only a null connection
    // or metadata gives null.
    if (null == con) {
      return null;
    }
		DatabaseMetaData meta = con.getMetaData();
    if (null == meta) {
      return null;
    }
    try {
      // Any error from getCatalogs, for example from a driver without catalog support, becomes
      // null, which getNamespaces turns into the default namespace.
      return meta.getCatalogs();
    } catch (Exception e) {
      return null;
    }
	}

  public ResultSet getSourceOfSQLView(String namespace, String viewName) throws Exception {
  	return null;
  }

  public ResultSet getTableFields(String namespace, String schema, String tblname) throws Exception {
  	return null;
  }

  public ResultSet getIndexes(String namespace, String schema, String tblname) throws Exception {
  	return null;
  }

  public ResultSet getFieldCurrentSelectivity(String namespace, String schema, String tblname) throws Exception {
  	return null;
  }

  public ResultSet getFieldCalcSelectivity(String namespace, String schema, String tblname) throws Exception {
  	return null;
  }  

  public ResultSet getRoutineList(String namespace) throws Exception {
  	return null;
  }

  public ResultSet getCachedQueryInfo(String namespace) throws Exception {
  	printMSG("JdbcManager.getCachedQueryInfo");
  	return null;
  }

  public List<String> getSQLSchemas(String namespace) throws Exception {
  	printMSG("JdbcManager.getSQLSchemas");
  	Connection con = getConnection(namespace);
  	List<String> schemas = new ArrayList<String>();
  	// Column 1 of the getSchemas result is TABLE_SCHEM. The schemas are read after the connection
  	// was switched to the namespace's catalog where that is supported.
  	ResultSet rsSchemas = con.getMetaData().getSchemas();
  	while (rsSchemas.next()) {
  	  String schemaname = rsSchemas.getString(1);
  	  schemas.add(schemaname);
  	}
    rsSchemas.close();
    
  	return schemas;
  }

  public ResultSet getTriggers(String namespace, String schema, String tbl) throws Exception {
  	printMSG("JdbcManager.getTriggers");
    return null;
  }

  public ResultSet getProcedureInfo(String namespace, String schema, String proc) throws Exception {
  	printMSG("JdbcManager.getProcedureInfo");
    return null;
  }

  public ResultSet getProcessList() throws Exception {
  	printMSG("JdbcManager.getProcessList");
    return null;
  }

  public ResultSet getProcessVariables(String pid) throws Exception {
  	printMSG("JdbcManager.getProcessVariables");
    return null;
  }

  public Object getConstraints(String selNamespace, String selSchema, String selTable) throws Exception {
  	printMSG("JdbcManager.getConstraints");
    return null;
  }

  public String tuneTable(String namespace, String table) throws Exception {
  	printMSG("JdbcManager.tuneTable");
    return null;
  }

  public String queryToTable(String namespace, String newTable, String sql) throws Exception {
  	printMSG("JdbcManager.queryToTable");
    return null;
  }

  public String purgeForTable(String namespace, String table) throws Exception {
  	printMSG("JdbcManager.purgeForTable");
    return null;
  }

  public String purgeForRoutine(String namespace, String routine) throws Exception {
  	printMSG("JdbcManager.purgeForRoutine");
  	return null;
  }

  public String dropTable(String namespace, String table) throws Exception {
  	printMSG("JdbcManager.dropTable");
  	return null;
  }

  public String getCachedQueryInfoDetail(String namespace, String routine) throws Exception {
  	printMSG("JdbcManager.getCachedQueryInfoDetail");
  	return null;
  }

  public Object rebuildIndices(String namespace, String tbl) throws Exception {
  	printMSG("JdbcManager.rebuildIndices");
  	return null;
  }

  public String terminateProcess(String pid) throws Exception {
  	printMSG("JdbcManager.terminateProcess");
  	return null;
  }

  public ResultSet getClassList(String selNamespace) throws Exception {
  	printMSG("JdbcManager.getClassList");
  	return null;
  }

  public DBTrigger loadDBTrigger(Connection con, String tblschema, String tblName, String triggerName) throws Exception {
  	printMSG("JdbcManager.loadDBTrigger");
  	return null;
  }

  public String exportClass(File rootExportFolder, String fromNamespace, String classname) throws Exception {
  	printMSG("JdbcManager.exportClass");
  	return null;
  }

  public void importClass(File importFile, String namespace) throws Exception {
  	printMSG("JdbcManager.importClass");
  }

  public void compileClasses(String classes, String namespace) throws Exception {
  	printMSG("JdbcManager.importClass");
  }

  public void createMappedTable(Connection con, String tblName, String toNamespace) throws Exception {
  	printMSG("JdbcManager.createMappedTable");
  }

  public void updateTableDesc(Connection con, String tblschema, String tblName, String desc) throws Exception {
  	printMSG("JdbcManager.updateTableDesc");
  }

  public void updateTableColumnDesc(Connection con, String tblschema, String tblName, String colName, String desc) throws Exception {
  	printMSG("JdbcManager.updateTableColumnDesc");
  }

  public Map<String, String> getStorageInfo(String selNamespace, String tblschema, String tblName) throws Exception {
    return null;
  }

	public ResultSet getGlobalInfo(String selNamespace, String global, String pattern) throws Exception {
  	printMSG("JdbcManager.getGlobalInfo");
  	return null;
  }

  public List<String> getPiecesFromListBuild(String val) throws SQLException, NoSuchMethodError {
  	return null;
  }
  
	public ResultSet getGlobalList(String namespace) throws Exception {
  	printMSG("JdbcManager.getGlobalList");
  	return null;
  }

	public ResultSet getLocks() throws Exception {
  	printMSG("JdbcManager.getLocks");
		return null;
	}

	public ResultSet getLockDetail(String lockID) throws Exception {
  	printMSG("JdbcManager.getLockDetail");
		return null;
	}

	public boolean deleteOneLock(String lockID) throws Exception {
		return false;
	}

	public ResultSet getPStats(String namespace) throws Exception {
  	printMSG("JdbcManager.getPStats");
		return null;
	}

	public void enablePTools() throws Exception {
  	printMSG("JdbcManager.enablePTools");
	}

	public void clearPStats() throws Exception {
  	printMSG("JdbcManager.clearPStats");
	}

	public void disablePTools() throws Exception {
  	printMSG("JdbcManager.disablePTools");
	}

	public void fillClassInformation(String namespace, DefaultMutableTreeNode rootNode) throws Exception {
  	printMSG("JdbcManager.fillClassInformation");
	}

	public void connectToServer() throws Exception {
  	printMSG("JdbcManager.connectToServer");
  	// Only fills the connection cache for the current server, without choosing a catalog.
  	getConnection(null);
	}

	public List<LockItem> getLockItems() throws Exception {
  	printMSG("JdbcManager.getLockItems");
		return null;
	}

	public void addListener(IMessageListener l) {
		_messageListener = l;
	}

	public void setClassLoader(ClassLoader cl, List<URL> drivers) {
		// The driver URL list is not kept; only the class loader is stored.
		_myDriverClassLoader = cl;
	}

	public void deleteClass(String namespace, String id) throws Exception {
		
	}

	public String loadCpfFile() throws Exception {
		return null;
	}

	public InputStream loadRemoteFileFromMgrDir(String filename) throws Exception {
		return null;
	}

	public String getClassSchemaURL(String namespace, String className) throws Exception {
		return null;
	}

	public void setConfigProperties(Properties configProp) {
		
	}

	public void createNamespaceAndDb(String namespace) throws Exception {
		
	}

  private boolean isLoginDialogNeeded() {
		// A value of only spaces counts as missing too. The stored password is checked in its raw,
		// possibly encoded form.
		if (_myserver.getUser() == null || _myserver.getUser().trim().length() == 0) {
			return true;
		}
		if (_myserver.getPasswd() == null || _myserver.getPasswd().trim().length() == 0) {
			return true;
		}
		return false;
	}


	/**
	 * Shows the login dialog and returns the connection opened by it.
	 * 
	 * @throws InterruptedException if the user cancels the dialog
	 */
	private Connection showLoginDialog(JdbcConnectionInfo connInfo, String url, Server srv) throws InterruptedException {
    // The login service opens the connection itself inside authenticate and fills connInfo, so the
    // dialog's result is read back from the service afterwards.
    JdbcLoginService ls = new JdbcLoginService(connInfo, url, srv);
    JXLoginPane panel = new JXLoginPane(ls, new PasswordStore() {
      public boolean set(String username, String server, char[] password) {
        // A password saved by the dialog is stored encoded on the server and flagged as encoded,
        // so getJDBCConnection decodes it later.
        String pwd = CPwdCoder.encode(new String(password));
        _myserver.setPasswd(pwd);
        _myserver.setPwdIsEncoded(true);
        return true;
      }

      public char[] get(String username, String server) {
        String pwd = _myserver.getPasswd();
        // A stored encoded password is decoded before it is handed to the dialog; no password
        // gives an empty array.
        if (pwd == null) {
          return new char[0];
        }
        if (_myserver.isPwdIsEncoded()) {
          pwd = CPwdCoder.decode(pwd);
        }
        char[] pwd_as_char = new char[pwd.length()];
        pwd.getChars(0, pwd.length(), pwd_as_char, 0);
        return pwd_as_char;
      }

      public void removeUserPassword(String username) {
        // Removing stores an empty password, which isLoginDialogNeeded treats as missing on the
        // next connect.
        _myserver.setPasswd("");
      }
    }, new UserNameStore() {
      public String[] getUserNames() {
        // Only the server's single user name is offered.
        return new String[] { _myserver.getUser() };
      }

      public void setUserNames(String[] names) {
        // Only the first name is kept; an empty array throws ArrayIndexOutOfBoundsException.
        _myserver.setUser(names[0]);
      }

      public void loadUserNames() {}

      public void saveUserNames() {}

      public boolean containsUserName(String name) {
        // Reports every name as unknown, whatever is passed.
        return false;
      }

      public void addUserName(String userName) {}

      public void removeUserName(String userName) {}

    });
    // Blocks until the dialog closes. It needs a listener set through addListener to supply the
    // parent component.
    JXLoginPane.showLoginDialog(_messageListener.getParentComp(), panel);
    // ergibnis übernehmen
		if (ls._retValue == null) {
			throw new InterruptedException("user canceled");
		}
	  return ls._retValue;
	}

	/**
	 * Connects with the credentials typed into the dialog. It writes them to the server before
	 * connecting, so even a failed attempt replaces the stored user and password.
	 */
	private class JdbcLoginService extends LoginService {

		private Connection _retValue = null;
		private Server __myserver;
		private String _url;
		private boolean _canceled;
		private JdbcConnectionInfo _connInfo;


		public JdbcLoginService(JdbcConnectionInfo connInfo, String url, Server srv) {
			this._url = url;
			this.__myserver = srv;
			this._connInfo = connInfo;
		}

		/* (non-Javadoc)
		 * @see org.jdesktop.swingx.auth.LoginService#cancelAuthentication()
		 */
		@Override
		public void cancelAuthentication() {
			super.cancelAuthentication();
			this._canceled = true;
		}

		/* (non-Javadoc)
		 * @see org.jdesktop.swingx.auth.LoginService#authenticate(java.lang.String, char[], java.lang.String)
		 */
		@Override
		public boolean authenticate(String name, char[] password, String server) throws IOException {
			try {
				this.__myserver.setUser(name);
				String pwd = CPwdCoder.encode(new String(password));
				this.__myserver.setPasswd(pwd);
				this.__myserver.setPwdIsEncoded(true);
				// The connection is kept in the service so that showLoginDialog can return it once
				// the dialog has closed.
				this._retValue =   getJDBCConnection(this._connInfo, this._url);
				return true;
			} catch (Exception e) {
				// Connection errors are passed to the message listener, and false reports a failed
				// login to the dialog.
				_messageListener.handle(e);
			}
			return false;
		}
	}
	
  
}
