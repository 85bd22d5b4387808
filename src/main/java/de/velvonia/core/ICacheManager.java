/*
 * Defines the operations that a front end calls on one data source: connections per namespace,
 * queries, catalog and class jobs, processes, locks, globals and server files. A caller sets up a
 * manager with setServer, setClassLoader, addListener, setVersion and setConfigProperties, then
 * calls connectToServer before querying, as Example does, and ends with close. Errors may reach
 * the IMessageListener instead of the caller, as the tests show for jobs that need helper classes.
 */
package de.velvonia.core;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.LockItem;
import de.velvonia.metaengine.schema.DBTrigger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import workbench.db.DbMetadata;

/**
 * The back end that the monitor's front end calls: one implementation per kind of data source.
 * A caller sets it up with setServer, setClassLoader, addListener, setVersion and
 * setConfigProperties before calling any other method.
 */
public interface ICacheManager {

	/**
	 * FileBasedCacheManager keeps the Server object itself: its tests change the version or flags
	 * after setUp, and later answers follow the change.
	 */
	void setServer(Server srv);

	void close() throws Exception;

	ResultSet executeQuery(String sql) throws SQLException;

	void startCache() throws IOException;

	void stopCache() throws IOException;

	DbMetadata getMetadata(String namespace) throws SQLException, InterruptedException;

	/**
	 * In FileBasedCacheManager, a name that differs only in case returns the same connection, and
	 * asking for another namespace closes the current one. With no password known, this opens the
	 * login dialog, and cancelling it throws InterruptedException.
	 */
	Connection getConnection(String namespace) throws SQLException, InterruptedException;

	void setVersion(String v);

	/**
	 * This closes the current connection. A later getConnection opens a new one.
	 */
	void disconnect() throws SQLException;

	String getSourceCode(String namespace, String filename) throws Exception;

	String getSourceCodeForClass(String namespace, String filename) throws Exception;

	String getExecutionPlan(Connection con, String namespace, String sql) throws Exception;

	String startMonitorService() throws Exception;

	String stopPatrol() throws Exception;

	/**
	 * Gives a connection separate from the shared one, which the caller closes itself.
	 */
	Connection getExclusivConnection(Connection con, String namespace) throws Exception;

	/**
	 * Besides returning the text, FileBasedCacheManager stores the object version in the Server,
	 * so version checks after this call use it.
	 */
	String getServerInfo() throws Exception;

	/**
	 * Which names appear depends on the Server flags for system objects, remote namespaces and
	 * availability checks, or on cache.cpf when cache.loadNamespacesFromCPF is set.
	 */
	Namespace[] getNamespaces() throws Exception;

	ResultSet getDatabaseList() throws Exception;

	ResultSet getUsers() throws Exception;

	ResultSet getNamespacesAsRS() throws Exception;

	ResultSet getSourceOfSQLView(String namespace, String viewName) throws Exception;

	ResultSet getTableFields(String namespace, String schema, String tblname) throws Exception;

	ResultSet getIndexes(String namespace, String schema, String tblname) throws Exception;

	ResultSet getFieldCurrentSelectivity(String namespace, String schema, String tblname) throws Exception;

	ResultSet getFieldCalcSelectivity(String namespace, String schema, String tblname) throws Exception;

	ResultSet getRoutineList(String namespace) throws Exception;

	ResultSet getCachedQueryInfo(String namespace) throws Exception;

	List<String> getSQLSchemas(String namespace) throws Exception;

	ResultSet getTriggers(String namespace, String schema, String tbl) throws Exception;

	ResultSet getProcedureInfo(String namespace, String schema, String proc) throws Exception;

	ResultSet getProcessList() throws Exception;

	ResultSet getProcessVariables(String pid) throws Exception;

	Object getConstraints(String selNamespace, String selSchema, String selTable) throws Exception;

	String tuneTable(String namespace, String table) throws Exception;

	String queryToTable(String namespace, String newTable, String sql) throws Exception;

	String purgeForTable(String namespace, String table) throws Exception;

	String purgeForRoutine(String namespace, String routine) throws Exception;

	String dropTable(String namespace, String table) throws Exception;

	String getCachedQueryInfoDetail(String namespace, String routine) throws Exception;

	Object rebuildIndices(String namespace, String tbl) throws Exception;

	String terminateProcess(String pid) throws Exception;

	ResultSet getClassList(String selNamespace) throws Exception;

	DBTrigger loadDBTrigger(Connection con, String tblschema, String tblName, String triggerName) throws Exception;

	String exportClass(File rootExportFolder, String fromNamespace, String classname) throws Exception;

	void importClass(File importFile, String namespace) throws Exception;

	void compileClasses(String classes, String namespace) throws Exception;

	void createMappedTable(Connection con, String tblName, String toNamespace) throws Exception;

	void updateTableDesc(Connection con, String tblschema, String tblName, String desc) throws Exception;

	void updateTableColumnDesc(Connection con, String tblschema, String tblName, String colName, String desc) throws Exception;

	Map<String, String> getStorageInfo(String selNamespace, String tblschema, String tblName) throws Exception;

	ResultSet getGlobalInfo(String selNamespace, String global, String pattern) throws Exception;

	/**
	 * Declares NoSuchMethodError besides SQLException, so callers may need to catch both.
	 */
	List<String> getPiecesFromListBuild(String val) throws SQLException, NoSuchMethodError;

	ResultSet getGlobalList(String namespace) throws Exception;

	ResultSet getLocks() throws Exception;

	ResultSet getLockDetail(String lockID) throws Exception;

	boolean deleteOneLock(String lockID) throws Exception;

	ResultSet getPStats(String namespace) throws Exception;

	void enablePTools() throws Exception;

	void clearPStats() throws Exception;

	void disablePTools() throws Exception;

	void fillClassInformation(String namespace, DefaultMutableTreeNode rootNode) throws Exception;

	void connectToServer() throws Exception;

	/**
	 * When the Server does not allow helper classes, FileBasedCacheManager returns null and
	 * reports the error to the listener.
	 */
	List<LockItem> getLockItems() throws Exception;

	void addListener(IMessageListener l);

	void setClassLoader(ClassLoader cl, List<URL> drivers);

	void deleteClass(String namespace, String id) throws Exception;

	String loadCpfFile() throws Exception;

	InputStream loadRemoteFileFromMgrDir(String filename) throws Exception;

	String getClassSchemaURL(String namespace, String className) throws Exception;

	/**
	 * FileBasedCacheManager reads these properties when they are needed, so a property set after
	 * this call, such as "TRUE" for cache.loadNamespacesFromCPF, still takes effect.
	 */
	void setConfigProperties(Properties configProp);

	/**
	 * Refuses a name that already exists, ignoring case, with the message "Namespace '<name>'
	 * already exists!".
	 */
	void createNamespaceAndDb(String namespace) throws Exception;
}
