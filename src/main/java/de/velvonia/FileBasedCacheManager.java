/*
 * Implements the cache manager interface against an InterSystems Caché server, reached through a
 * JDBC driver loaded from a supplied class loader and the object binding built on that connection.
 * Most operations first get a connection or database handle for a namespace through getConnection
 * or getDatabase. These keep one cached connection in _connectionInfo and replace it whenever a
 * different namespace is requested. Operations then run SQL, catalog queries or server class
 * methods, and some call helper classes on the server that are created after a first failure when
 * the server settings allow it. setServer, setClassLoader, addListener and setConfigProperties
 * must be called before the methods that read those settings.
 */
package de.velvonia;

import com.intersys.cache.CacheObject;
import com.intersys.cache.Dataholder;
import com.intersys.cache.jbind.JBindDatabase;
import com.intersys.cache.quick.LightDatabase;
import com.intersys.classes.CharacterStream;
import com.intersys.classes.Dictionary.ClassDefinition;
import com.intersys.classes.Dictionary.CompiledTrigger;
import com.intersys.classes.Dictionary.PropertyDefinition;
import com.intersys.classes.Dictionary.StorageDefinition;
import com.intersys.classes.Persistent;
import com.intersys.classes.RelationshipObject;
import com.intersys.classes.RoutineMgr;
import com.intersys.jdbc.CacheConnection;
import com.intersys.jdbc.CacheDriver;
import com.intersys.jdbc.SysList;
import com.intersys.jdbc.SysListProxy;
import com.intersys.objects.CacheDatabase;
import com.intersys.objects.CacheException;
import com.intersys.objects.CacheQuery;
import com.intersys.objects.CacheReader;
import com.intersys.objects.Database;
import com.intersys.objects.Id;
import com.intersys.objects.ObjectServerInfo;
import com.intersys.objects.reflect.CacheClass;
import com.intersys.objects.reflect.CacheField;
import com.intersys.objects.reflect.CacheMethod;
import com.intersys.objects.reflect.CacheQueryDefinition;

import de.velvonia.core.ICacheManager;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBTrigger;
import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;
import org.jdesktop.swingx.auth.PasswordStore;
import org.jdesktop.swingx.auth.UserNameStore;

import workbench.db.DbMetadata;

@SuppressWarnings("boxing")
public final class FileBasedCacheManager implements ICacheManager {
		
	/**
	 * Holds the single cached connection together with the namespace it was opened for; null means
	 * nothing is open, and any request for another namespace closes and replaces it.
	 */
	private ISysCacheConnectionInfo _connectionInfo;		
	private IMessageListener _messageListener;
	private ClassLoader _myDriverClassLoader;
	private String _version;

	private Server _myserver;
	/**
	 * Supplies the stored-procedure calls used by the view, field, index and selectivity lookups,
	 * keyed by names such as "TABLEFIELDS".
	 */
	private APIDictionary _dic = new APIDictionary();
	private List<URL> _driverPath;
    /**
     * Local working folder under the user's home directory, at .cm/clstmp; exported classes are
     * placed in per-server and per-namespace subfolders of it.
     */
    private static File CLASSTEMPFOLDER=new File(System.getProperty("user.home") + File.separator +".cm" + File.separator +"clstmp");
    /**
     * Both values are filled together by initSrvConstants and stay null until the first remote
     * file is read.
     */
    private String _installDirectory;
	private String _serverSeparator;
	private MgrUtil _util;
	/**
	 * Read by getNamespaces to choose between parsing the server configuration file and running
	 * the namespace query, so it must be set before that call.
	 */
	private Properties _configProperties;


	public FileBasedCacheManager() {
		
	}
	
	public void setServer(Server srv) {
		_myserver = srv;
	}
	
	
	@Override
	public void close() throws Exception {
		// Nothing to release when no connection was opened, so repeated calls are harmless.
		if (_connectionInfo==null) return;
		printMSG("FileBasedCacheManager.close");
		MgrUtil.closeConnections(_connectionInfo);
		_connectionInfo = null;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		printMSG("FileBasedCacheManager.executeQuery");
		try {
			// Uses the default namespace, so when the cached connection belongs to another
			// namespace it is closed and replaced first.
			Connection dbconnection = getConnection(_myserver.getDefaultNamespace());			
			Statement stat = dbconnection.createStatement();
			return stat.executeQuery(sql);
		} catch (Exception e) {
			// Any failure, including opening the connection, is rethrown as SQLException so
			// callers deal with one exception type.
			throw new SQLException(e);
		}		
	}



	@Override
	public void startCache() throws IOException {
		// Runtime.exec only starts the command and returns without waiting, so the service may
		// still be starting when this method returns.
		String cmd = "net start Cache_e-_cachesys";
		Runtime.getRuntime().exec(cmd);		
	}

	@Override
	public void stopCache() throws IOException {
		String cmd = "net stop Cache_e-_cachesys";
		Runtime.getRuntime().exec(cmd);		
	}


	private Database getDatabase(Connection con) throws SQLException {
		try {
			// Wraps an existing JDBC connection in an object-binding handle and turns any failure
			// into SQLException.
			return JBindDatabase.getDatabase(con);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
		
	
	private Database getDatabase() throws CacheException,
			InterruptedException, SQLException {
		// Works in the server's configured default namespace, the namespace used by the
		// system-wide queries below.
		return getDatabase(_myserver.getDefaultNamespace());
	}


		
	private Database getDatabase(String namespace) throws SQLException,
			InterruptedException, CacheException {
		
		if(_connectionInfo!=null) {
			// Namespace names match case-insensitively, so "user" reuses a connection opened for
			// "USER".
			if (namespace.equalsIgnoreCase(_connectionInfo.getSelectedSqlNamespace())) 	{
				return _connectionInfo.getDbCon();
			}
			else {
				// Only one namespace is connected at a time: switching closes the old connection
				// before a new one is opened.
				printMSG(" >> CHANGE NAMESPACE (getDatabase) [CLOSE OLD CON] [Current:"+_connectionInfo.getSelectedSqlNamespace()+"][Requested: "+namespace+"]");
				MgrUtil.closeConnections(_connectionInfo);
				_connectionInfo = null;
			}
		}

		// Called for its side effect: getConnection builds a fresh _connectionInfo, from which the
		// object handle is taken.
		getConnection(namespace);
		return _connectionInfo.getDbCon();
	}
	

	@Override
	public DbMetadata getMetadata(String namespace) throws SQLException,
			InterruptedException {
		
		// Makes sure _connectionInfo belongs to this namespace before its metadata is read.
		getConnection(namespace);
		return _connectionInfo.getMetadata();
	}

	@Override
	public Connection getConnection(String namespace) throws SQLException,
			InterruptedException {
		
		if (_connectionInfo!=null) {									
			// Reuses the cached connection only when it exists, was opened for the same namespace
			// and is still open; any other case falls through and replaces it.
			if (_connectionInfo.getSqlCon()!=null && namespace.equalsIgnoreCase(_connectionInfo.getSelectedSqlNamespace())
					&& !_connectionInfo.getSqlCon().isClosed()) {
				printMSG("[CACHE HIT!] public FileBasedCacheManager.getConnection NS="+namespace);
				return _connectionInfo.getSqlCon();	
			}
			else {
				printMSG(" >> CHANGE NAMESPACE (getConnection) [CLOSE OLD CON] [Current:"+_connectionInfo.getSelectedSqlNamespace()+"][Requested: "+namespace+"]");
				MgrUtil.closeConnections(_connectionInfo);
				_connectionInfo = null;
			}
		}
		
		// The namespace is appended directly to the server URL, so the URL is expected to end
		// where the namespace part begins.
		String url = _myserver.getUrl()+namespace;					

		_connectionInfo = new ISysCacheConnectionInfo();
		Connection c;
		
		// With no stored user or password the user is asked through a login dialog; cancelling it
		// throws InterruptedException and leaves _connectionInfo without a connection.
		if (isLoginDialogNeeded()) { 
			c = showLoginDialog(_connectionInfo,url,_myserver);  
		} else {
			c=getJDBCConnection(_connectionInfo,url);
		}		
				
		_connectionInfo.setSelectedSqlNamespace(namespace);
		_connectionInfo.setSqlCon(c);
		_connectionInfo.setSelectedSqlNamespace(namespace);
		try {
			// Looking up the web URL is best effort: an error here is ignored so the new
			// connection is still returned.
			try {				
				if (_myserver.getWebserverUrl()==null){
					// Fills the web URL only when none is configured, taking it from the server
					// info of the new connection.
					_myserver.setWebUrlFromCache(_connectionInfo.getDbCon().getServerInfo().webURL);	
				}				
			} catch (Exception e) {				
			}			
			return c;
		}
		catch (Exception e){
			_connectionInfo=null;
			throw new SQLException(e);
		}		
	}
	
	
	/**
	 * Opens a plain JDBC connection with the stored user and password; the connInfo argument is
	 * not read here.
	 */
	Connection getJDBCConnection(ISysCacheConnectionInfo connInfo,String urlWithNameSpace) throws SQLException {				
		try {
				Properties props = new Properties();
				props.put("user",_myserver.getUser());				
				// Stored passwords may be kept encoded, in which case they are decoded before
				// being handed to the driver.
				String pwd = _myserver.isPwdIsEncoded()?CPwdCoder.decode(_myserver.getPasswd()):_myserver.getPasswd();
				props.put("password",pwd);								
				
				// The driver class is loaded through the class loader given to setClassLoader, so
				// that must be called before any connection is opened.
				Class driverClass = _myDriverClassLoader.loadClass(_myserver.getDriverClassName());
				CacheDriver driver = (CacheDriver)driverClass.newInstance();				
				Connection retCon = driver.connect(urlWithNameSpace, props);
				// Setting the client name is optional; a driver that rejects it only logs the
				// error and the connection is still used.
				try {
					retCon.setClientInfo("ApplicationName","Caché Monitor "+_version);
				} catch (Throwable e) {					
					e.printStackTrace();
				}
				return retCon;
		}
		catch (ClassNotFoundException e) {
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		} catch (InstantiationException e) {
			throw new SQLException(e);
		}		
	}
	
	
	/**
	 * Writes to standard output with the current thread and class name as a prefix, so messages
	 * from parallel calls can be told apart.
	 */
	private void printMSG(String msg) {
		System.out.println("["+Thread.currentThread()+"]["+this.getClass().getName()+"]"+msg);
	}

	@Override
	public void setVersion(String s) {
		this._version = s;
	}

	
	@Override
	public void disconnect() throws SQLException {
		printMSG("FileBasedCacheManager.disconnect");
		// Unlike close, this only closes the JDBC connection and then forgets the cached info.
		if(_connectionInfo==null) return;		
		if(_connectionInfo.getSqlCon()!=null) {
			_connectionInfo.getSqlCon().close();
		}
		_connectionInfo = null;		
	}
	

	@Override
	public String getSourceCode(String namespace,String filename) throws Exception {
		printMSG("FileBasedCacheManager.getSourceCode");
		Database db = getDatabase(namespace);		
		// Reads the routine's code from the server in the given namespace.
		RoutineMgr mgr = new RoutineMgr(db,filename);		
		CacheReader reader = mgr.getCodeIn();		
		StringBuffer retVal = new StringBuffer();
		String str;
		try (BufferedReader buff = new BufferedReader(reader)) {
			while((str=buff.readLine())!=null) {
				// Blank lines are dropped and every kept line ends with "\n", so the result never
				// holds empty lines.
				if(str.isEmpty()) continue;
				retVal.append(str).append("\n");			
			}
		}
		
		return retVal.toString();
	}
		
	
	@Override
	public String getSourceCodeForClass(String namespace,String filename) throws Exception {
		printMSG("FileBasedCacheManager.getSourceCodeForClass");
		Database db = getDatabase(namespace);
		// The third argument starts as an empty string and is marked by reference in _refs; the
		// class text is read back from res[1].
		Dataholder[] args = new Dataholder[3];
		int [] _refs = new int[1];
		args[0] = new Dataholder(namespace);
		args[1] = new Dataholder(filename);
		args[2] = Dataholder.create("");        
        _refs[0] = 3;
        
		Dataholder[] res = db.runClassMethod("%Compiler.UDL.TextServices","GetTextAsString",_refs,args,0);
		return res[1].getString();		
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getExecutionPlan(Connection con,String namespace,String sql) throws Exception {
		printMSG("FileBasedCacheManager.getExecutionPlan");		
		// Works on the caller's connection and not the cached one, so the plan matches that
		// connection's session.
		Database db = JBindDatabase.getDatabase(con);
		Dataholder[] args = new Dataholder[1];				
		args[0] = new Dataholder(sql);				
		Dataholder res;
        try {       	
        	// Calls the server-side helper; if it fails, the helper is created when allowed and
        	// the call is made once more.
        	res = db.runClassMethod("CM.methM2","M2",args,1);    
        }
        catch (Exception e) {        	
            e.printStackTrace();  
            // When creating helper classes is turned off for this server, the listener is told and
            // null is returned in place of a plan.
            if (!_myserver.isCreateHelperClassesOnServer()) {        		
            	_messageListener.handle(new RuntimeException("Creating server side helper classes are disabled for current server. selected function not available"));   
        		return null;
        	}
        	
        	_util.createCMMethod2(con);
        	_messageListener.sendStatusMsg("Cach\ufffd Monitor utilities on selected server created");
        	res = db.runClassMethod("CM.methM2","M2",args,1);
        }
		
		CacheObject cobj = res.getCacheObject();
		// A null stream from the helper gives an empty plan string.
		if (cobj == null) {
		  printMSG("getExecutionPlan = null");
		  return "";
		}
		
		CharacterStream cs = (CharacterStream)cobj.newJavaInstance();
		BufferedReader br = new BufferedReader(cs.getReader());
		
		StringBuffer retValue = new StringBuffer();
		
		// Lines are joined with no separator, so the plan comes back as one line.
		for (String line = br.readLine(); null != line; line = br.readLine()) {
		  retValue.append(line);
		}
		
		return retValue.toString();	
	}

	
	@Override
	public String startMonitorService() throws Exception {
		printMSG("FileBasedCacheManager.startMonitorService");
		// The three string arguments are passed unchanged to the server's StartPatrol method,
		// whose result string is returned.
		Dataholder[] cacheArgs = new Dataholder[3];
		cacheArgs[0] = new Dataholder("rate");
		cacheArgs[1] = new Dataholder("100");
		cacheArgs[2] = new Dataholder("1");
		Database dbconnection = getDatabase();
		Dataholder res = dbconnection.runClassMethod("%SYSTEM.MonitorTools.BMC","StartPatrol",cacheArgs,0);
		return res.getString();
	}

	
	@Override
	public String stopPatrol() throws Exception {
		printMSG("FileBasedCacheManager.stopPatrol");
		Database dbconnection = getDatabase();
		Dataholder[] cacheArgs = new Dataholder[0];
		Dataholder res = dbconnection.runClassMethod("%SYSTEM.MonitorTools.BMC","StopPatrol",cacheArgs,0);
		return res.getString();
	}
	

	@Override
	public Connection getExclusivConnection(Connection con,String namespace) throws Exception {
		printMSG("FileBasedCacheManager.getExclusivConnection");
		// The caller's connection is closed first; a new connection to the given namespace is then
		// opened outside the cache and belongs to the caller.
		if (con!=null) con.close();
		
		String url = _myserver.getUrl()+namespace;				
		if (isLoginDialogNeeded()) { 
			// Passing null connection info keeps this connection out of _connectionInfo, so
			// namespace switches elsewhere never close it.
			con = showLoginDialog(null,url,_myserver);  
		} else {
			con=getJDBCConnection(null,url);
		}
		return con;
	}




	@Override
	public String getServerInfo() throws Exception {
		printMSG("FileBasedCacheManager.getServerInfo");
		// getDatabase leaves _connectionInfo set, which the JDBC metadata block below depends on.
		Database dbconnection = getDatabase();
		StringBuilder retValue = new StringBuilder();		
		ObjectServerInfo info = dbconnection.getServerInfo();	
		retValue.append(info.cacheSystemVersion).append('\n');
		retValue.append("Object Version:").append("\t").append(info.cacheObjectVersion).append('\n');
		retValue.append("Protocol Server Version:").append('\t').append(info.protocolServerVersion).append('\n');
		retValue.append("Protocol Client Version:").append('\t').append(info.protocolClientVersion).append('\n');
		retValue.append("Process Number:").append('\t').append(info.processNumber).append('\n');
		retValue.append("is Unicode:").append("\t\t").append(info.isUnicode).append('\n');
		retValue.append("Client Version supported:").append('\t').append(info.clientVersionSupported).append('\n');
		// Two separate tries: a failure reading the driver version from the driver files or from
		// JDBC metadata only adds a notice line, and the rest of the report is still built.
		try {
			MgrUtil.appendDriverVersion(_driverPath, retValue);
		} catch (Throwable e) {
			retValue.append("\nNo driver version available").append('\n');
		}
		try {
			
			DatabaseMetaData md = _connectionInfo.getSqlCon().getMetaData();
			retValue.append("Driver Version:").append("\t").append(md.getDriverVersion()).append('\n');
			retValue.append("Database Product Version:").append("\t").append(md.getDatabaseProductVersion()).append('\n');
			
		} catch (Throwable e) {
			retValue.append("No driver version available").append('\n');
		}
		retValue.append("Connection Info:").append("\t").append(info.connectionInfo).append('\n');
		// Records the object version on the server settings as a side effect of building the
		// report.
		_myserver.setServerversion(info.cacheObjectVersion);
		return retValue.toString();
	}

	
	

	
	@SuppressWarnings("boxing")
	@Override
	public Namespace[] getNamespaces() throws Exception {
		printMSG("FileBasedCacheManager.getNamespaces");
		List<Namespace> namespaces = new ArrayList<Namespace>();

		// The choice is made by the property "cache.loadNamespacesFromCPF"; only "true", in any
		// case, selects the configuration file, and a missing property counts as false.
		boolean loadNameSpacesViaCPF = _configProperties.getProperty("cache.loadNamespacesFromCPF", "false").equalsIgnoreCase("true");
		if (loadNameSpacesViaCPF) {
			String cpf = loadCpfFile();
			BufferedReader reader = new BufferedReader( new StringReader(cpf) );
			String line;
			boolean foundNameSpaceSection = false;
			while ((line=reader.readLine())!=null){
				// Inside the section each "name=value" line adds a namespace named by the text
				// before the first '=', for example "ABC=xyz" gives "ABC"; every such entry is
				// marked available and local.
				if (foundNameSpaceSection) {
					// The first empty line ends the namespace section and the loop.
					if (line.length()==0) break; //next section starts now -> break;
					if (line.contains("=")) {
						String[] elements = line.split("=");
						Namespace oNamespace = new Namespace();
						oNamespace.setNamespaceName(elements[0]);
						oNamespace.setAvailable(true);
						oNamespace.setRemote(false);
						namespaces.add(oNamespace);
					} else {
						// Any non-empty line without '=' inside the section aborts the whole
						// listing.
						throw new Exception("CPF File parser error in line "+line);
					}
					continue;
				}
					// Lines before the section header are skipped; a file without the header gives
					// an empty array.
					if (line.contains("[Namespaces]")) {
						foundNameSpaceSection = true;
						continue;
					}
				
			}

		} else {

			ResultSet rsNamespaces = getNamespacesAsRS();
			while(rsNamespaces.next()) {
				// Columns 1 to 3 are the namespace name, an availability flag and a remote flag,
				// each flag compared with "1".
				String nsName = rsNamespaces.getString(1);
				// Names starting with "%" are left out unless the server settings ask for system
				// objects.
				if(!_myserver.isShowSystemsObjects() && nsName.startsWith("%")) continue;				
				String available = rsNamespaces.getString(2);
				String remote = rsNamespaces.getString(3);			
				Namespace oNamespace = new Namespace();
				oNamespace.setNamespaceName(nsName);
				// Availability is taken from the server only when availability checks are turned
				// on; otherwise every namespace is shown as available.
				if (_myserver.checkNamespacesAvailability()) { 
					oNamespace.setAvailable(available.equals("1"));
				} else {
					oNamespace.setAvailable(true);
				}

				oNamespace.setRemote(remote.equals("1"));
				namespaces.add(oNamespace);
			}
			rsNamespaces.close();
		}
				
		return namespaces.toArray(new Namespace[namespaces.size()]);
	}

	
	
	@SuppressWarnings("boxing")
	@Override
	public ResultSet getDatabaseList() throws Exception {

			
			// Always queried in the "%SYS" namespace, so the cached connection switches to it when
			// another namespace was open.
			CacheQuery qryDatabases = new CacheQuery(getDatabase("%SYS"),"SYS.Database", "FreeSpace");						
			return qryDatabases.execute(new Object[]{"*","1"});
			
		}
	
	
	@SuppressWarnings("boxing")
	@Override
	public ResultSet getUsers() throws Exception {

			
			CacheQuery qryUsers = new CacheQuery(getDatabase(_myserver.getDefaultNamespace()),"Security.Users", "List");						
			// Both arguments are "*", passed as given to the users query.
			return qryUsers.execute(new Object[]{"*","*"});
			
		}
	
	
	
	@SuppressWarnings("boxing")
	@Override
	public ResultSet getNamespacesAsRS() throws Exception {
				
		CacheQuery qryNamespaces = new CacheQuery(getDatabase(_myserver.getDefaultNamespace()),"%SYS.Namespace", "List");
		
		// The first argument is "1" when remote namespaces are wanted and "0" otherwise; the
		// second is "0" only when remote namespaces are used and availability checks are on, and
		// "1" in all other cases.
		if (_myserver.useRemoteNamespaces()) {
			String dontConnect = _myserver.checkNamespacesAvailability()?"0":"1";
			return qryNamespaces.execute(new Object[]{"1",dontConnect});
		} 
		
		return qryNamespaces.execute(new Object[]{"0","1"});
		
	}
	
	
	@Override
	public ResultSet getSourceOfSQLView(String namespace,String viewName) throws Exception {
		APICall call = _dic.getAPICall("VIEWS");		
		Connection db = getConnection(namespace);
		// viewName must be "schema.view": "Sales.V" gives "Sales" and "V", extra parts after a
		// second dot are ignored, and a name without a dot throws ArrayIndexOutOfBoundsException.
		String[] elements = viewName.split("\\.");
		CallableStatement stat = db.prepareCall(call.getSPCall());
		stat.setString(1,elements[0]);
		stat.setString(2,elements[1]);
		stat.execute();
		return stat.getResultSet();
	}

	@Override
	public ResultSet getTableFields(String namespace,String schema,String tblname) throws Exception {	
		// Each of these catalog lookups takes its stored-procedure text from _dic and binds schema
		// then table as the two parameters.
		APICall call = _dic.getAPICall("TABLEFIELDS");
		Connection db = getConnection(namespace);
		CallableStatement stat = db.prepareCall(call.getSPCall());
		stat.setString(1,schema);
		stat.setString(2,tblname);		
		stat.execute();
		return stat.getResultSet();
	}

	@Override
	public ResultSet getIndexes(String namespace,String schema,String tblname) throws Exception {
		APICall call = _dic.getAPICall("INDEXES");
		Connection db = getConnection(namespace);
		CallableStatement stat = db.prepareCall(call.getSPCall());
		stat.setString(1,schema);
		stat.setString(2,tblname);		
		stat.execute();
		return stat.getResultSet();
	}

	@Override
	public ResultSet getFieldCurrentSelectivity(String namespace,String schema,String tblname) throws Exception {
		APICall call = _dic.getAPICall("FIELDCURRENTSELECTIVITY");
		Connection db = getConnection(namespace);
		CallableStatement stat = db.prepareCall(call.getSPCall());
		stat.setString(1,schema);
		stat.setString(2,tblname);		
		stat.execute();
		return stat.getResultSet();
	}


	@Override
	public ResultSet getFieldCalcSelectivity(String namespace,String schema,String tblname) throws Exception {
		APICall call = _dic.getAPICall("FIELDCALCSELECTIVITY");		
		Connection db = getConnection(namespace);
		CallableStatement stat = db.prepareCall(call.getSPCall());
		stat.setString(1,schema);
		stat.setString(2,tblname);		
		stat.execute();
		return stat.getResultSet();
	}

	
	@SuppressWarnings("boxing")
	@Override
	public ResultSet getRoutineList(String namespace) throws Exception {
		
		// Three paths by server version: above 2012.1 the stored procedure, above 2011 the class
		// query, else the older routine query. For example 2012.2 uses the procedure, 2012.1 falls
		// to the class query, and 2010.2 uses the old query.
		if (_myserver.getServerversionAsDouble()>2012.1) {
			String sp = "{ call %Library.RoutineMgr_StudioOpenDialog(?,?,?,?,?,?,?,?,?,?)}";
			Connection db = getConnection(namespace);
			CallableStatement stat = db.prepareCall(sp);
			// The ten parameters are bound in the order the procedure's call text lists its
			// placeholders; parameter 8 is passed as SQL NULL.
			stat.setString(1,"*");
			stat.setInt(2,1);
			stat.setInt(3,5);			
			stat.setBoolean(4,false);
			stat.setBoolean(5,false);
			stat.setBoolean(6,true);
			stat.setBoolean(7,true);
			stat.setNull(8,Types.VARCHAR);
			stat.setBoolean(9,false);
			stat.setBoolean(10,false);			
			stat.execute();
			return stat.getResultSet();	
			
		}
		
		if (_myserver.getServerversionAsDouble()>2011) {
			CacheQuery qryRoutines = new CacheQuery(getDatabase(namespace),"%RoutineMgr", "StudioOpenDialog");						
			return qryRoutines.execute("*",1,5,0,0,0,0);
			
		}
		
		CacheQuery qryRoutines = new CacheQuery(getDatabase(namespace),"%Library.Routine", "RoutineList");						
		return qryRoutines.execute("*");
	}

	
	@Override
	public ResultSet getCachedQueryInfo(String namespace) throws Exception {
		printMSG("FileBasedCacheManager.getCachedQueryInfo");
		Database conn = getDatabase(namespace);		
		CacheQuery qry = new CacheQuery(conn,"%SQL.Manager.Catalog","CachedQueryInfo");				
		// Cached query information is requested for the "SQLUser" schema only.
		return qry.execute(new Object[]{"SQLUser"});
	}

	
	@Override
	public List<String> getSQLSchemas(String namespace) throws Exception {
		printMSG("FileBasedCacheManager.getSQLSchemas");		
		Connection con = getConnection(namespace);
		List<String> schemas = new ArrayList<String>();
		ResultSet rsSchemas = con.getMetaData().getSchemas();
		
		while(rsSchemas.next()) {			
			String schemaname = rsSchemas.getString(1);
			// Schemas starting with "%" are skipped unless system objects are to be shown, the
			// same rule as for namespaces.
			if(!_myserver.isShowSystemsObjects() && schemaname.startsWith("%")) continue;						
			schemas.add(schemaname);
		}
		rsSchemas.close();
		return schemas;
	}

	
	@Override
	public ResultSet getTriggers(String namespace, String schema, String tbl) throws Exception {
		printMSG("FileBasedCacheManager.getTriggers");
		Database conn = getDatabase(namespace);
		CacheQuery qry = new CacheQuery(conn,"%SQL.Manager.Catalog","Triggers");		
		return qry.execute(new Object[]{schema,tbl});
	}


	
	@Override
	public ResultSet getProcedureInfo(String namespace, String schema, String proc) throws Exception {
		printMSG("FileBasedCacheManager.getProcedureInfo");
		Database conn = getDatabase(namespace);
		CacheQuery qry = new CacheQuery(conn,"%SQL.Manager.Catalog","ProcedureInfo");		
		return qry.execute(new Object[]{schema,proc});
		
	}
	

	
	
	@Override
	public ResultSet getProcessList() throws Exception {
		printMSG("FileBasedCacheManager.getProcessList");		
		Database dbconnection = getDatabase();
		
		// Three server generations use three sources: a SQL view above 5.0, SYS.Process on 5.x,
		// and %SYSTEM.Process for older servers.
		if (_myserver.isServerVersionGreater50()) {
			return dbconnection.createStatement().executeQuery("SELECT * FROM %SYS.ProcessQuery");
		}
		
		if (_myserver.isServerVersion5_X()) {
			CacheQuery qryProcesses = new CacheQuery(dbconnection,"SYS.Process", "CONTROLPANEL");
			return qryProcesses.execute(new Object[]{"*"});	
		}
		
		CacheQuery qryProcesses = new CacheQuery(dbconnection,"%SYSTEM.Process", "CONTROLPANEL");
		return qryProcesses.execute(new Object[]{"*"});		
	}
	

	
	@Override
	public ResultSet getProcessVariables(String pid) throws Exception {
		printMSG("FileBasedCacheManager.getProcessVariables");
		Database dbconnection = getDatabase();
		
		if (_myserver.isServerVersionGreater50()) {
			CacheQuery qryVariables = new CacheQuery(dbconnection,"%SYS.ProcessQuery", "VariableByPid");
			// The argument list differs by generation: the newest query takes the pid, an empty
			// string and 0, the older ones the pid and null.
			return qryVariables.execute(pid,"",0);	
		}
		
		if (_myserver.isServerVersion5_X()) {
			CacheQuery qryVariables = new CacheQuery(dbconnection,"SYS.Process", "Variable");
			return qryVariables.execute(pid,null);	
		}
		
		CacheQuery qryVariables = new CacheQuery(dbconnection,"%SYSTEM.Process", "Variable");
		return qryVariables.execute(pid,null);		
	}
	

	@Override
	public Object getConstraints(String selNamespace, String selSchema, String selTable) throws Exception {
		printMSG("FileBasedCacheManager.getConstraints");
		Database conn = getDatabase(selNamespace);
		CacheQuery qry = new CacheQuery(conn,"%SQL.Manager.Catalog","Constraints");		
		return qry.execute(new Object[]{selSchema,selTable});
	}

	
	@SuppressWarnings("boxing")
	@Override
	public String tuneTable(String namespace, String table) throws Exception {
		printMSG("FileBasedCacheManager.tuneTable");
        Database dbconnection = getDatabase(namespace);
        // Five arguments, with argument 4 ("Msg") marked by reference; the method's return value
        // is read from res[0].
        Dataholder[] args = new Dataholder[5];
        int[] _refs  = new int[1];
        _refs[0]=4;
        args[0] = new Dataholder(table);
        args[1] = new Dataholder(true);
        args[2] = new Dataholder(false);
        args[3] = new Dataholder("Msg");
        args[4] = new Dataholder(true);
        Dataholder[] res = dbconnection.runClassMethod("%SYSTEM.SQL","TuneTable",_refs,args,0);        
        return res[0].toString();			
	}

	@SuppressWarnings("boxing")
	@Override
	public String queryToTable(String namespace, String newTable, String sql) throws Exception {
		printMSG("FileBasedCacheManager.queryToTable");
		Database dbconnection = getDatabase(namespace);
        Dataholder[] args = new Dataholder[4];
        int[] _refs  = new int[1];
        // Argument 3 is marked by reference; the result is taken from res[0] as with tuneTable.
        _refs[0]=3;
        args[0] = new Dataholder(sql);
        args[1] = new Dataholder(newTable);        
        args[2] = new Dataholder(false);
        args[3] = new Dataholder("");
        Dataholder[] res = dbconnection.runClassMethod("%SYSTEM.SQL","QueryToTable",_refs,args,0);        
        return res[0].toString();					
	}
	
	
	@Override
	public String purgeForTable(String namespace, String table)
			throws Exception {
		printMSG("FileBasedCacheManager.purgeForTable");
		Database dbconnection = getDatabase(namespace);
        Dataholder[] args = new Dataholder[1];         
        args[0] = new Dataholder(table);        
        // No by-reference arguments, so null is passed for the reference positions.
        Dataholder[] res = dbconnection.runClassMethod("%SYSTEM.SQL","PurgeForTable",null,args,0);        
        return res[0].toString();					
	}
	

	@Override
	public String purgeForRoutine(String namespace, String routine)
			throws Exception {
		printMSG("FileBasedCacheManager.purgeForRoutine");
		Database dbconnection = getDatabase(namespace);
        Dataholder[] args = new Dataholder[1];         
        args[0] = new Dataholder(routine);        
        // Uses the overload without reference positions, which returns a single Dataholder.
        Dataholder res = dbconnection.runClassMethod("%SYSTEM.SQL","PurgeForRoutine",args,0);        
        return res.toString();					
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	public String dropTable(String namespace, String table) throws Exception {
		printMSG("FileBasedCacheManager.dropTable");
		Database dbconnection = getDatabase(namespace);
        Dataholder[] args = new Dataholder[4];         
        // Arguments 3 and 4 start at -1 and are marked by reference; res[0] is returned.
        int[] _refs  = new int[2];
        _refs[0]=3;
        _refs[1]=4;
        args[0] = new Dataholder(table);    
        args[1] = new Dataholder(true);        
        args[2] = new Dataholder(-1);
        args[3] = new Dataholder(-1);
        Dataholder[] res = dbconnection.runClassMethod("%SYSTEM.SQL","DropTable",_refs,args,0);        
        return res[0].toString();					
	}
	

	@SuppressWarnings("boxing")
	@Override
	public String getCachedQueryInfoDetail(String namespace, String routine) throws Exception {
		printMSG("FileBasedCacheManager.getCachedQueryInfoDetail");
		// Newer servers take five arguments and the result comes from res[1]; older servers take
		// six and the result comes from res[0]. In both, the two timestamps start at the current
		// time and the remaining values at null, all marked by reference.
		if (_myserver.isServerVersionGreater50()) {			

	        Database conn = getDatabase(namespace);
	        Dataholder[] args = new Dataholder[5];
	        int[] _refs  = new int[5];
	        args[0] = new Dataholder(routine);
	        args[1] =  Dataholder.create(new java.sql.Timestamp(System.currentTimeMillis()));
	        _refs[0]=2;
	        args[2] =  Dataholder.create(new java.sql.Timestamp(System.currentTimeMillis()));
	        _refs[1]=3;
	        args[3] = Dataholder.create( null);            
	        _refs[2]=4;
	        args[4] = Dataholder.create( null);            
	        _refs[3]=5;
	        Dataholder[] res = conn.runClassMethod("%SQL.Manager.Catalog","GetCachedQueryInfo",_refs,args,0);
	        return res[1].toString();			
			
		}		
		
		Database conn = getDatabase(namespace);
        Dataholder[] args = new Dataholder[6];
        int[] _refs  = new int[5];
        args[0] = new Dataholder(routine);
        args[1] =  Dataholder.create(new java.sql.Timestamp(System.currentTimeMillis()));
        _refs[0]=2;
        args[2] =  Dataholder.create(new java.sql.Timestamp(System.currentTimeMillis()));
        _refs[1]=3;
        args[3] = Dataholder.create( null);            
        _refs[2]=4;
        args[4] = Dataholder.create( null);            
        _refs[3]=5;
        args[5] = Dataholder.create( null);            
        _refs[4]=6;
        
		Dataholder[] res = conn.runClassMethod("%SQL.Manager.Catalog","GetCachedQueryInfo",_refs,args,0);        
        return res[0].toString();		
	}

	
	@Override
	public Object rebuildIndices(String namespace, String tbl) throws Exception {
		printMSG("FileBasedCacheManager.rebuildIndices");
		// Turns a table name into its class name: underscores are removed and the "SQLUser" schema
		// maps to the "User" package, so "SQLUser.My_Table" becomes "User.MyTable".
		tbl = tbl.replaceAll("_", "");
		if(tbl.startsWith("SQLUser")) {
			tbl = "User"+tbl.substring(tbl.indexOf('.'));			
		}
		Database dbconnection = getDatabase(namespace);		
		
		Dataholder[] args = new Dataholder[0];
		// Indices are purged before they are rebuilt; the result of the build call is returned as
		// text.
		dbconnection.runClassMethod(tbl,"%PurgeIndices",args,0);
		Dataholder res = dbconnection.runClassMethod(tbl,"%BuildIndices",args,0);
		return res.toString();
		
	}
	
	@Override
	public String terminateProcess(String pid) throws Exception {
		printMSG("FileBasedCacheManager.terminateProcess");
		Database dbconnection = getDatabase();		

        Id id = new Id(pid);
        
        // Servers above 5.0 open the process object from SYS.Process, older ones from
        // %SYSTEM.Process; either way Terminate is called on it and an empty string is returned.
        if(_myserver.isServerVersionGreater50()) {	        
	        CacheClass cClass = dbconnection.getCacheClass("SYS.Process");
	        Persistent o = (Persistent) cClass.openObject(id);	
	        CacheMethod cM = cClass.getMethod("Terminate");
	        cM.invoke(o,new Object[0]);
	        return "";
        }
        
        CacheClass cClass = dbconnection.getCacheClass("%SYSTEM.Process");
        Persistent o = (Persistent) cClass.openObject(id);	
        CacheMethod cM = cClass.getMethod("Terminate");
        cM.invoke(o,new Object[0]);
        return "";		
	}


	@Override
	public ResultSet getClassList(String selNamespace) throws Exception {
		printMSG("FileBasedCacheManager.getClassList");
		if (_myserver.isServerVersionGreater50()) {
			Database db = getDatabase(selNamespace);
			// In "%SYS" every class definition is listed; in other namespaces classes whose ID
			// starts with "%" and hidden classes are left out.
			if (selNamespace.equalsIgnoreCase("%SYS"))
				return db.createStatement().executeQuery("SELECT * FROM %Dictionary.ClassDefinition");
			else
				return db.createStatement().executeQuery("SELECT * FROM %Dictionary.ClassDefinition WHERE NOT ID %STARTSWITH '%' AND Hidden=0");
		}
		
		// Servers at 5.0 or below use the older class query with "*".
		CacheQuery qry = new CacheQuery(getDatabase(selNamespace),"%Library.ClassDefinition", "ClassInfo");		
		return qry.execute("*");
	}


	

	@Override
	public DBTrigger loadDBTrigger(Connection con,String tblschema, String tblName,String triggerName) throws Exception {		
		printMSG("FileBasedCacheManager.loadDBTrigger");
		Database dbconnection = getDatabase(con);
		// A missing or "SQLUser" schema is mapped to the "User" package, since triggers are looked
		// up by class name and not SQL name.
		if(tblschema==null || tblschema.equalsIgnoreCase("SQLUser")) tblschema = "User";

		tblschema = tblschema.replace("_", "");
		tblName = tblName.replace("_", "");
		triggerName = triggerName.replace("_", "");
		
		// The trigger id is "package.class||trigger" with underscores removed, so schema
		// "SQLUser", table "Order_Items", trigger "Upd_Log" gives "User.OrderItems||UpdLog".
		Id id = new Id(tblschema+"."+tblName+"||"+triggerName);  
		CompiledTrigger trigger= (CompiledTrigger)CompiledTrigger._open(dbconnection,id);
				
		DBTrigger dbTrigger=new DBTrigger();
		dbTrigger.setTrigger_code(trigger.getCode());
		dbTrigger.setTriggerName(trigger.getSqlName());
		dbTrigger.setEvent(trigger.getEvent());
		dbTrigger.setEvent_type(trigger.getTime());
		dbTrigger.setOrder(trigger.getOrder());
		
		return dbTrigger;
	}
	
	
 
	@Override
	public String exportClass(File rootExportFolder,String fromNamespace,String classname) throws Exception {
		printMSG("FileBasedCacheManager.exportClass");			
		
		// Two handles are opened on the same namespace: the light one resolves the class name, the
		// other performs the export.
		JBindDatabase dbSourceConnection = (JBindDatabase)getDatabase(fromNamespace);
		LightDatabase dbLightSourceConnection = (LightDatabase)CacheDatabase.getLightDatabase(getConnection(fromNamespace));
		CacheClass cacheClass = dbLightSourceConnection.getCacheClass(classname);
 		if (!rootExportFolder.exists()) {
	           rootExportFolder.mkdirs();
	   }
	    // Exports into the shared temp folder go into subfolders named after the server's logical
	    // name and then the namespace, keeping files from different servers apart.
	    if (rootExportFolder.equals(CLASSTEMPFOLDER)) {
	    	File srvFolder = new File(CLASSTEMPFOLDER,_myserver.getLogicalName());	     
	        if (!srvFolder.exists()) {
	        	srvFolder.mkdir();
	        }	       
	        File namespaceFolder = new File(srvFolder,fromNamespace);
	        if (!namespaceFolder.exists()) {
	        	namespaceFolder.mkdir();
	        }   
	        rootExportFolder = namespaceFolder;
	  	}		
		String filename = cacheClass.getName()+".cls";							 
		File classFile = new File(rootExportFolder,filename);
		// An existing file with the same name is removed first so the export writes a new copy.
		if (classFile.exists()) classFile.delete();			
		filename=classFile.getAbsolutePath();
		// The export is recursive, so classes the given one depends on are written to the same
		// file.
		dbSourceConnection.utilities().exportClass(cacheClass.getName()+".CLS",filename,"/recursive=1",false);
		return filename;					
	}

	
	@Override
	public void importClass(File importFile,String namespace) throws Exception {
		printMSG("FileBasedCacheManager.importClass");			
		JBindDatabase dbConnection = (JBindDatabase)getDatabase(namespace);		
		dbConnection.utilities().importClass(importFile.getAbsolutePath(),"/recursive=1");
	}
	

	@Override
	public void compileClasses(String classes,String namespace) throws Exception {
		printMSG("FileBasedCacheManager.importClass");			
		JBindDatabase dbConnection = (JBindDatabase)getDatabase(namespace);		
		// Compiles the given classes with the "cuk" flags; the name list is passed as given.
		dbConnection.utilities().compileCacheClass(classes,"cuk");
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	public void createMappedTable(Connection con,String tblName,String toNamespace) throws Exception {
		printMSG("FileBasedCacheManager.createMappedTable");			
		JBindDatabase dbSourceConnection = (JBindDatabase)getDatabase(con);
		// The source namespace is read from the caller's connection and later tells the storage
		// change which namespace the data belongs to.
		LightDatabase dbLightSourceConnection = (LightDatabase)CacheDatabase.getLightDatabase(con);
		String sourceNamespace = dbLightSourceConnection.getServerInfo().namespace;
		// The class is looked up from its SQL table name and not from a class name.
		CacheClass cacheClass = dbLightSourceConnection.getCacheClassByTableName(tblName);		
		
		if (!CLASSTEMPFOLDER.exists()) {
			CLASSTEMPFOLDER.mkdir();
		}
		
        File srvFolder = new File(CLASSTEMPFOLDER,_myserver.getLogicalName());
        
        if (!srvFolder.exists()) {
        	srvFolder.mkdir();
        }
        
        File namespaceFolder = new File(srvFolder,sourceNamespace) ;
        if (!namespaceFolder.exists()) {
        	namespaceFolder.mkdir();
        }

		
		String filename = cacheClass.getName()+".cls";							 
		File classFile = new File(namespaceFolder,filename);
		if (classFile.exists()) classFile.delete();			
		filename=classFile.getAbsolutePath();
		dbSourceConnection.utilities().exportClass(cacheClass.getName()+".CLS",filename,"/recursive=1",false);
		// The source handles are closed before the target connection is opened, since the export
		// file on disk is all that later steps need.
		dbSourceConnection.close();
		dbLightSourceConnection.close();
		
		// Opening the target namespace replaces the cached connection, because getConnection keeps
		// only one namespace.
		Connection targetCon = getConnection(toNamespace);		 
		Database dbTargetConnection = getDatabase(targetCon);
		String[] importclasses = dbTargetConnection.utilities().importClass(filename,"");
		StringBuilder classList = new StringBuilder();
		for (int i = 0; i < importclasses.length; i++) {
			String importclass = importclasses[i];
			// Each imported class has its storage changed to point at the source namespace before
			// compiling, so the table reads data kept in the source namespace.
			MgrUtil.changeStorageForClass(sourceNamespace,importclass,dbTargetConnection);
			
			// Builds a comma-separated list, for example "A" then "A,B", so all imported classes
			// compile in one call.
			if (i>0) classList.append(",");
			classList.append(importclass);
			
		}
		
		dbTargetConnection.utilities().compileCacheClass(classList.toString(),"");
		dbTargetConnection.close();
	}




	@Override
	public void updateTableDesc(Connection con, String tblschema,String tblName, String desc) throws Exception {
		printMSG("FileBasedCacheManager.updateTableDesc");
		Database dbconnection = getDatabase(con);
		// Finds the class behind the SQL table, opens its definition and saves the new description
		// on it.
		String classname = MgrUtil.getClassNameForTable(tblschema, tblName, dbconnection);  
		
		ClassDefinition cc = (ClassDefinition)ClassDefinition._open(dbconnection,new Id(classname));

		cc.setDescription(desc);		
		cc._save();

	}
	

	@Override
	public void updateTableColumnDesc(Connection con, String tblschema,String tblName, String colName,String desc) throws Exception {
		printMSG("FileBasedCacheManager.updateTableColumnDesc");
		
		Database dbconnection = getDatabase(con);
		String classname = MgrUtil.getClassNameForTable(tblschema, tblName, dbconnection);  
		
		ClassDefinition cc = (ClassDefinition)ClassDefinition._open(dbconnection,new Id(classname));
		
		
		RelationshipObject ro =cc.getProperties();		
		// Properties are indexed from 1 to the count, inclusive.
		int anzahl = ro._count();
		for(int i=1;i<=anzahl;i++) {
			PropertyDefinition pd = (PropertyDefinition)ro.get(i);
			
			String sqlFieldName = pd.getSqlFieldName();
			
			// A property with its own SQL field name is matched on that name; others are matched
			// on their property name; both comparisons ignore case.
			if(null==sqlFieldName && pd.getName().equalsIgnoreCase(colName) || 
			   null!=sqlFieldName && sqlFieldName.equalsIgnoreCase(colName)) {					
				pd.setDescription(desc);
				pd._save();
				// Only the first matching property is updated; when none matches nothing is saved.
				break;
			}
		}		
	}

	@Override
	public Map<String, String> getStorageInfo(String selNamespace,String tblschema, String tblName) throws Exception {
		Database dbconnection = getDatabase(selNamespace);
		// Resolves the class behind the table and then reads its storage details from the server.
		String className = MgrUtil.getClassNameForTable(tblschema, tblName, dbconnection);
		return MgrUtil.getStorageInfo(selNamespace, className, dbconnection);		
	}

	
	@SuppressWarnings("boxing")
	@Override
	public ResultSet getGlobalInfo(String selNamespace,String global,String pattern) throws Exception {
		printMSG("FileBasedCacheManager.getGlobalInfo");
		CacheQuery qry = new CacheQuery(getDatabase(selNamespace),"%Studio.Global","GlobalList");
		// Global names are given a leading "^" when missing, so "Data" becomes "^Data".
		if (!global.startsWith("^")) {
			global = "^"+global;
		}
		return qry.execute(global,pattern,0);
		
	}
	
	@Override
	public List<String> getPiecesFromListBuild(String val) throws SQLException, NoSuchMethodError  {
		// Null input gives an empty list that cannot be modified.
		if (val==null) return Collections.emptyList();
		List<String> pieces = new ArrayList<String>();
		// The string is turned into bytes with the platform's default charset before being read as
		// a list, and each piece is turned back the same way.
		byte[] buffer = val.getBytes();
		SysList syslist = (SysList)SysListProxy.createSysList();	
		SysListProxy.setRawBytes(syslist, buffer);
		int pos = 0;
		int countItems = SysListProxy.countItems(syslist);
		
		while(pos<countItems) {						
			byte[] syslistbuf = SysListProxy.getByte(syslist,pos);
			// An item with no bytes becomes an empty string, so the result always has one entry
			// per list item, in list order.
			if (null==syslistbuf) {
				pieces.add("");
			}			
			else 
			 pieces.add(new String(syslistbuf));
			pos++;
		}
		return pieces;
	}
	
	
	@Override
	public ResultSet getGlobalList(String namespace) throws Exception {
		
		printMSG("FileBasedCacheManager.getGlobalList");
		
		CacheQuery qry = new CacheQuery(getDatabase(namespace),"%SYS.GlobalQuery","NameSpaceList");
		return qry.execute(new Object[]{namespace});
		
	}

	
	@Override
	public ResultSet getLocks() throws Exception {
		printMSG("FileBasedCacheManager.getLocks");
		
		// Servers above 5.0 use the WebList query; older ones use the Detail query with no
		// arguments.
		if (_myserver.isServerVersionGreater50()) {
			CacheQuery qry = new CacheQuery(getDatabase(),"%SYS.LockQuery","WebList");
			return qry.execute();
		}
		
		CacheQuery qry = new CacheQuery(getDatabase(),"%SYS.LockQuery","Detail");
		return qry.execute();
	}

	
	@Override
	public ResultSet getLockDetail(String lockID) throws Exception {
		printMSG("FileBasedCacheManager.getLockDetail");			
		CacheQuery qry = new CacheQuery(getDatabase(),"%SYS.LockQuery","Detail");
		return qry.execute(lockID);
	}


	@SuppressWarnings("boxing")
	@Override
	public boolean deleteOneLock(String lockID) throws Exception {
		
		// The delete runs in "%SYS"; the connection fetched next is the same cached one, since the
		// namespace does not change.
		Database db = getDatabase("%SYS");
		Dataholder[] args = new Dataholder[3];
		args[0] = new Dataholder(lockID);
		args[1] = new Dataholder("");
		args[2] = new Dataholder("1");		
		db.runClassMethod("SYS.Lock","DeleteOneLock",args,1);
		CacheConnection con = (CacheConnection) getConnection("%SYS");
		// After the delete a custom message is sent over the JDBC connection; this needs the
		// driver's own connection class, so the cast fails for other drivers.
		con.sendCustomMessage("LOCK".getBytes(), " LOCK +^SAN".getBytes());
		
		// Always returns true; a failure shows up only as an exception.
		return true;
	}


	
	
	@Override
	public ResultSet getPStats(String namespace) throws Exception {
		printMSG("FileBasedCacheManager.getPStats");		
		Database db = getDatabase(namespace);		
		// Only rows whose module name is null or 'MAIN' are returned.
		return db.createStatement().executeQuery("SELECT * FROM %SYS_PTools.SQLStatsView WHERE ModuleName IS NULL OR ModuleName='MAIN'");
	}


	@SuppressWarnings("boxing")
	@Override
	public void enablePTools() throws Exception {
		printMSG("FileBasedCacheManager.enablePTools");	
		Database db = getDatabase("%SYS");		
		Dataholder[] args = new Dataholder[1];
		// The argument "3" is passed to the helper; disablePTools sends "0" to the same helper.
		args[0] = new Dataholder("3");	
		
		try {
			db.runClassMethod("CM.methM4","M4",args,1);	
		}
		catch (Exception e) {
			// Same pattern as getExecutionPlan: when helper creation is off the listener is told
			// and nothing else happens, otherwise the helper is created and the call made once
			// more.
			if (!_myserver.isCreateHelperClassesOnServer()) {        		
	            	_messageListener.handle(new RuntimeException("Creating server side helper classes are disabled for current server. selected function not available"));   
	        		return;
	        	}		
			_util.createCMMethod4(db);			
        	_messageListener.sendStatusMsg("Caché Monitor utilities on selected server created");
        	db.runClassMethod("CM.methM4","M4",args,1);
		}		
	}



	@Override
	public void clearPStats() throws Exception {
		printMSG("FileBasedCacheManager.clearPStats");
		Database db = getDatabase("%SYS");
		Statement stat = db.createStatement();
		// Deletes every row of the statistics table in "%SYS"; there is no filter.
		stat.executeUpdate("delete from %SYS_PTools.SQLQuery");
		stat.close();
	}


	@SuppressWarnings("boxing")
	@Override
	public void disablePTools() throws Exception {
		printMSG("FileBasedCacheManager.disablePTools");
		
		Database db = getDatabase("%SYS");		
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder("0");		
		try {
			db.runClassMethod("CM.methM4","M4",args,1);	
		}
		catch (Exception e) {
			if (!_myserver.isCreateHelperClassesOnServer()) {        		
	            	_messageListener.handle(new RuntimeException("Creating server side helper classes are disabled for current server. selected function not available"));   
	        		return;
	        	}		
			_util.createCMMethod4(db);			
        	_messageListener.sendStatusMsg("Cach\ufffd Monitor utilities on selected server created");
        	db.runClassMethod("CM.methM4","M4",args,1);
		}			
	}


	@Override
	public void fillClassInformation(String namespace,DefaultMutableTreeNode rootNode) throws Exception {
		printMSG("FileBasedCacheManager.fillClassInformation");		
        Database db = getDatabase(namespace);	        
        // The root node's user object must be the class name as text; four child nodes are added
        // to it, Methods, Fields, Queries and Storages, in that order.
        String className = rootNode.getUserObject().toString(); 		
	    CacheClass c = db.getCacheClass(className);
	    

	    DefaultMutableTreeNode methods = new DefaultMutableTreeNode("Methods");
	    rootNode.add(methods);
	    	     
	    CacheMethod m[] = c.getMethods();
        for(CacheMethod cacheMethod:m) {
            methods.add(new DefaultMutableTreeNode(cacheMethod.getName()));        	
        }
        
        
        DefaultMutableTreeNode fields = new DefaultMutableTreeNode("Fields");
	    rootNode.add(fields);
        
        CacheField f[] = c.getFields();
        for(CacheField cacheField:f) {
        	fields.add(new DefaultMutableTreeNode(cacheField.getName()));        	
        }
        
        DefaultMutableTreeNode queries = new DefaultMutableTreeNode("Queries");
	    rootNode.add(queries);
        
        CacheQueryDefinition q[] = c.getQueries();
        for(CacheQueryDefinition cqd:q) {
        	queries.add(new DefaultMutableTreeNode(cqd.getName()));
        }
        
        
        DefaultMutableTreeNode storagesNode = new DefaultMutableTreeNode("Storages");
        rootNode.add(storagesNode);
        
        ClassDefinition cd = (ClassDefinition)ClassDefinition._open(db,new Id(className));
		// Storages are indexed from 1 to the count, inclusive.
		int storagecount = cd.getStorages()._count();
		
		for(int i=1;i<=storagecount;i++) {
			StorageDefinition storage = (StorageDefinition)cd.getStorages().get(i);
			// Each storage node gets three children holding its data, index and stream locations,
			// in that order.
			DefaultMutableTreeNode storageNode = new DefaultMutableTreeNode(storage.getName());
			DefaultMutableTreeNode dataLocationNode = new DefaultMutableTreeNode(storage.getDataLocation());
			storageNode.add(dataLocationNode);
			DefaultMutableTreeNode indexLocationNode = new DefaultMutableTreeNode(storage.getIndexLocation());
			storageNode.add(indexLocationNode);
			DefaultMutableTreeNode streamLocationNode = new DefaultMutableTreeNode(storage.getStreamLocation());
			storageNode.add(streamLocationNode);
			storagesNode.add(storageNode);
		}
        
	}


	@Override
	public void connectToServer() throws Exception {
		printMSG("FileBasedCacheManager.connectToServer");				 
		// Connects by opening the default-namespace handle; a login dialog may be shown when
		// credentials are missing.
		getDatabase();		
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<LockItem> getLockItems() throws Exception {		
		printMSG("FileBasedCacheManager.getLockItems");
		Database db = getDatabase();
		Dataholder[] args = new Dataholder[0];
		Dataholder res = null;
		try {       	
        	// Uses the first server-side helper; when it is missing it is created and the call
        	// repeated, unless helper creation is turned off, in which case null is returned.
        	res = db.runClassMethod("CM.methM1","M1",args,1); 
        }
		catch (Exception e) {
			if (!_myserver.isCreateHelperClassesOnServer()) {        		
            	_messageListener.handle(new RuntimeException("Creating server side helper classes are disabled for current server. selected function not available"));   
        		return null;
        	}
			
        	_messageListener.sendStatusMsg("Error on executing Cach\ufffd Monitor utilities class, try to create...");
        	_util.createCMMethod1(db);
        	res = db.runClassMethod("CM.methM1","M1",args,1); 
        }
		CacheObject cobj = res.getCacheObject();
		
		// A null stream gives an empty list, unlike the disabled case, which gives null.
		if (cobj == null) {
           printMSG("null");
           return new ArrayList<LockItem>();
		}

		
		CharacterStream cs = (CharacterStream)cobj.newJavaInstance();
		
		List<LockItem> retValue = new ArrayList<LockItem>();
		try (BufferedReader br = new BufferedReader(cs.getReader())) {
			// Each line of the stream is parsed into a lock item, and only items that report
			// themselves valid are kept.
			for(String line=br.readLine();null!=line;line=br.readLine()) {
				LockItem item = new LockItem(line);
				if (item.isValid())	retValue.add(item);
			}
		}
		
		return retValue;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public void addListener(IMessageListener l) {
		_messageListener = l;
		// The helper utility is bound to the same listener, so this must be called before any
		// method that may create server-side helpers or report messages.
		_util= new MgrUtil(l);
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public void setClassLoader(ClassLoader cl,List<URL> drivers) {
		_myDriverClassLoader = cl;	
		// Driver files are kept so getServerInfo can report the driver version.
		_driverPath = drivers;
	}
	
	
	@Override
	public void deleteClass(String namespace,String id) throws Exception {
		// Removes a class definition from the given namespace.
		JBindDatabase dbSourceConnection = (JBindDatabase)getDatabase(namespace);
		dbSourceConnection.utilities().deleteClassDefintion(id);
	}
	
	
	
    public String loadCpfFile() throws Exception {
    	JBindDatabase db = (JBindDatabase)getDatabase();
		initSrvConstants();
    	// Reads the configuration file from the server's install directory, joined with the
    	// server's own path separator.
    	InputStream inStream= db.utilities().readRemoteFile(_installDirectory+_serverSeparator+"cache.cpf");

    	// Reads in 1024-character chunks with the default charset until the stream ends, and
    	// closes the reader even on error.
    	char[] buffer=new char[1024];
		Reader in = new InputStreamReader(inStream);
		StringBuilder cpfFileContent=new StringBuilder();
		try {
			for (;;) {
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				cpfFileContent.append(buffer, 0, rsz);
			}
		} finally {
			in.close();
		}
		
		return cpfFileContent.toString();
    	
    }

    
    
	public InputStream loadRemoteFileFromMgrDir(String filename) throws Exception {
		
    	JBindDatabase db = (JBindDatabase)getDatabase();
        initSrvConstants();
    	// Builds the path as install directory, separator, "mgr", separator, file name; the
    	// returned stream belongs to the caller, who must close it.
    	InputStream inStream= db.utilities().readRemoteFile(_installDirectory+_serverSeparator+"mgr"+_serverSeparator+filename);    	
    	
		return inStream;
	}
    
    
    // Reads the server's install directory and file separator once; needs a connection.
    private void initSrvConstants() throws Exception {
		// Both constants are set together, so checking the directory alone shows whether they were
		// loaded.
		if (_installDirectory==null) {
			
	    	JBindDatabase db = (JBindDatabase)getDatabase();
	    	_installDirectory 	= db.utilities().getInstallDirectory();
	    	_serverSeparator 	= new String(new char[]{db.utilities().remoteFileSeparatorChar()});						
			
		}   	
    }
    
    
    
    public String getClassSchemaURL(String namespace,String className) throws Exception {
    	// Returns the class schema URL as the server utilities report it.
    	JBindDatabase dbSourceConnection = (JBindDatabase)getDatabase(namespace);
		return dbSourceConnection.utilities().getClassSchemaURL(className);
    }

	
	@Override
	public void createNamespaceAndDb(String namespace) throws Exception {
		
		JBindDatabase db= (JBindDatabase)getDatabase();
		// Fails fast when an object with this name already exists in %SYS.Namespace.
		boolean existsNamespace = db.existsObject("%SYS.Namespace",new Id(namespace));
		if(existsNamespace) {
			throw new Exception("Namespace '"+namespace+"' already exists!");
		}

		db.newCacheObject("%SYS.Namespace");		
		
		
		
	}


	
	@Override
	public void setConfigProperties(Properties configProp) {
		_configProperties= configProp;
		
	}
	
	
	
	private boolean isLoginDialogNeeded() {		
		// A dialog is needed when the user name or the password is missing or only whitespace.
		if ((_myserver.getUser()==null || _myserver.getUser().trim().length()==0) || ((_myserver.getPasswd()==null) || _myserver.getPasswd().trim().length()==0)) return true;
		return false;
	}
	
	
	private Connection showLoginDialog(ISysCacheConnectionInfo connInfo,String url,Server srv) throws InterruptedException {
		// The login service opens the connection itself while the dialog is shown; its stored
		// connection is the result.
		CacheLoginService ls = new CacheLoginService(connInfo,url,srv );
		JXLoginPane panel = new JXLoginPane(ls,new PasswordStore() {
			@Override
			public boolean set(String username, String server, char[] password) {
				
				// A password saved from the dialog is stored encoded and flagged as such, so
				// getJDBCConnection decodes it later.
				String pwd = CPwdCoder.encode(new String(password));
 				_myserver.setPasswd(pwd);								
 				_myserver.setPwdIsEncoded(true);
 				return true;
			}
			@Override
			public char[] get(String username, String server) {
				
				String pwd = _myserver.getPasswd();
				// With no stored password the dialog starts with an empty field; an encoded one is
				// decoded first.
				if (pwd==null)  {
		        	return new char[]{};					
		        }
		        else 
		        {
		        	if(_myserver.isPwdIsEncoded()) pwd=CPwdCoder.decode(pwd);
		        }  
				char[] pwd_as_char = new char[pwd.length()]; 
				pwd.getChars(0, pwd.length(), pwd_as_char, 0);
		        return pwd_as_char;
			}
			@Override
			public void removeUserPassword(String username) {
				// Clears the stored password to an empty string, which makes isLoginDialogNeeded
				// return true next time.
				_myserver.setPasswd("");				
			}							
		},new UserNameStore() {				
				@Override
				public String[] getUserNames() {					
					// Exactly one user name is offered: the one in the server settings.
					return new String[]{_myserver.getUser()};
				}
				
				@Override
				public void setUserNames(String[] names) {					
					// Only the first of the given names is stored.
					_myserver.setUser(names[0]);					
				}
				
				@Override
				public void loadUserNames() {					
					
				}
				
				@Override
				public void saveUserNames() {					
					
				}
				
				@Override
				public boolean containsUserName(String name) {					
					return false;
				}
				
				@Override
				public void addUserName(String userName) {					
					
				}
				
				@Override
				public void removeUserName(String userName) {					
					
				}
			});	
		
		
		JXLoginPane.showLoginDialog(_messageListener.getParentComp(), panel);		
		// A null connection after the dialog closes means no successful login, reported as
		// InterruptedException.
		if (ls._retValue==null) 
			throw new InterruptedException("user canceled");
		return ls._retValue;
	}
	
	
	
	/**
	 * Login service for the dialog: each attempt stores the typed credentials on the server
	 * settings and tries to open a JDBC connection, keeping it for showLoginDialog.
	 */
	private class CacheLoginService extends LoginService {

		/**
		 * Stays null until an attempt succeeds; showLoginDialog reads it once the dialog has
		 * closed.
		 */
		private Connection _retValue=null;
		private Server __myserver;
		private String _url;
		private boolean _canceled;
		private ISysCacheConnectionInfo _connInfo;
		
		public CacheLoginService(ISysCacheConnectionInfo connInfo,String url,Server srv) {			
			_url = url;
			__myserver = srv;
			_connInfo = connInfo;
		}
		
		@Override
		public void cancelAuthentication() {

			super.cancelAuthentication();
			_canceled=true;
		}
		
		@SuppressWarnings("boxing")
		@Override
		public boolean authenticate(String name, char[] password, String server)
				throws IOException {			
			try {
				// The typed name and encoded password are stored before connecting, so they stay
				// in the server settings even when the attempt fails.
				__myserver.setUser(name);
				String pwd = CPwdCoder.encode(new String(password));
				__myserver.setPasswd(pwd);	
				__myserver.setPwdIsEncoded(true);							
				_retValue = getJDBCConnection(_connInfo, _url);
				return true;			
			} catch (Exception e) {
				// A failed attempt is passed to the listener and reported to the dialog as false,
				// not thrown.
				_messageListener.handle(e);
				return false;				
			}				
		}		
	};



}
