package de.velvonia;

import com.intersys.cache.Dataholder;
import com.intersys.classes.Dictionary.ClassDefinition;
import com.intersys.classes.Dictionary.StorageDefinition;
import com.intersys.objects.CacheException;
import com.intersys.objects.CacheQuery;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import de.velvonia.core.IMessageListener;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class contains some static util methods, realated to
 * JDBC (Object) Manamagment (i.e. db Connections and Control
 * 
 * Here is also an effort underetaken to create helper
 * methods in in CM
 * 
 *
 */
final class MgrUtil {

	/**methods to appendDriverversion an Sys Connection Info
	 * 
	 * @param drivers the URL specifying the driver
	 * @param sb  the Stringbuilder to write to
	 */
	static void appendDriverVersion(List<URL> drivers, StringBuilder sb) {
		
		sb.append("Driver Path:").append("\t\t");
		for (URL u : drivers)
			sb.append(u).append(';');
		sb.append('\n');
	}

	/** maps the storage of a Cache Class Definition in the connection
	 * target Namespace to the globals of a Source Namespace
	 * 
	 * @param sourceNamespace
	 * @param cacheClass
	 * @param dbTargetConnection
	 * @throws Exception
	 */
    static void changeStorageForClass(String sourceNamespace, String cacheClass, Database dbTargetConnection)
	throws Exception {
		ClassDefinition cd = (ClassDefinition) ClassDefinition._open(dbTargetConnection, new Id(cacheClass));
		int storagecount = cd.getStorages()._count();
		String dataLocation = null;
		for (int i = 1; i <= storagecount; i++) {
			StorageDefinition storage = (StorageDefinition) cd.getStorages().get(i);
			dataLocation = storage.getDataLocation();
			if (isNotEmpty(dataLocation)) {
				// Replaces the leading caret with an extended global reference into the source
				// namespace, e.g. "^ABC" with source "SRC" becomes ^|"SRC"|ABC. Assumes the stored
				// location starts with exactly one caret; running this twice would prepend a
				// second namespace prefix.
				dataLocation = "^|\"" + sourceNamespace + "\"|" + dataLocation.substring(1);
				storage.setDataLocation(dataLocation);
			}
			String indexLocation = storage.getIndexLocation();
			if (isNotEmpty(indexLocation)) {
				indexLocation = "^|\"" + sourceNamespace + "\"|" + indexLocation.substring(1);
				storage.setIndexLocation(indexLocation);
			}
			String idLocation = storage.getIdLocation();
			if (isNotEmpty(idLocation)) {
				idLocation = "^|\"" + sourceNamespace + "\"|" + idLocation.substring(1);
				storage.setIdLocation(idLocation);
			}
			String streamLocation = storage.getStreamLocation();
			if (isNotEmpty(streamLocation)) {
				streamLocation = "^|\"" + sourceNamespace + "\"|" + streamLocation.substring(1);
				storage.setStreamLocation(streamLocation);
			}
			// Each storage is saved on its own before the class; an exception partway leaves
			// earlier storages already remapped.
			storage.save();
		}
		// Only the data location of the last storage in the loop ends up in the description. It is
		// null when the class has no storages, and unmapped when the last storage had an empty
		// data location.
		cd.setDescription("!! MAPPED TABLE !! Data location in "+dataLocation);
		cd.save();
	}

    /** gives some info about the Storage of a Class
     * 
     * @param selNamespace namespace
     * @param cacheClass class name
     * @param dbTargetConnection
     * @return storage kind -> global name and size
     * @throws Exception
     */
    static Map<String, String> getStorageInfo(String selNamespace, String cacheClass, Database dbTargetConnection)
	throws Exception {
		ClassDefinition cd = (ClassDefinition) ClassDefinition._open(dbTargetConnection, new Id(cacheClass));
		int storagecount = cd.getStorages()._count();
		Map<String, String> retValue = new HashMap<String, String>();
		Map<String, String> gblSize = new HashMap<String, String>();
		// A single storage gets plain keys like "Data ", while several storages get an index
		// suffix such as "Data (2)", so callers must handle both key shapes.
		if (storagecount == 1) {
			StorageDefinition storage = (StorageDefinition) cd.getStorages().get(1);
			String gbl = storage.getDataLocation();
			// The shared gblSize map caches by global name, so a global used by several locations
			// is queried only once per call.
			gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
			retValue.put("Data ", gbl);
			gbl = storage.getIndexLocation();
			gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
			retValue.put("Index ", gbl);
			gbl = storage.getIdLocation();
			gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
			retValue.put("Id ", gbl);
			gbl = storage.getStreamLocation();
			gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
			retValue.put("Stream ", gbl);
		} else {
			for (int i = 1; i <= storagecount; i++) {
				StorageDefinition storage = (StorageDefinition) cd.getStorages().get(i);
				String gbl = storage.getDataLocation();
				gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
				retValue.put("Data (" + i + ")", gbl);
				gbl = storage.getIndexLocation();
				gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
				retValue.put("Index (" + i + ")", gbl);
				gbl = storage.getIdLocation();
				gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
				retValue.put("Id (" + i + ")", gbl);
				gbl = storage.getStreamLocation();
				gbl = getGlobalSize(gblSize, selNamespace, dbTargetConnection, gbl);
				retValue.put("Stream (" + i + ")", gbl);
			}
		}
		return retValue;
	}

    /**gets the Present Size of a Cache Global via Global Query^
     * 
     * @param gblSizeMap
     * @param selNamespace
     * @param dbTargetConnection
     * @param gbl
     * @return
     * @throws Exception
     */
    private static String getGlobalSize(Map<String, String> gblSizeMap, String selNamespace,
			Database dbTargetConnection, String gbl) throws Exception {
	// Null or empty locations yield "" and are not cached.
	if (gbl!=null && gbl.length()!=0) {
			if (gbl.charAt(0)=='^') {
			    gbl = gbl.substring(1); //get rid of the sign
			}
			// The cache key is the name without the caret, so "^ABC" and "ABC" share one entry.
			if (gblSizeMap.containsKey(gbl))
			    return gblSizeMap.get(gbl);
			
			//Look up the global's location via the NameSpaceList QUERY
			CacheQuery qry= new CacheQuery(dbTargetConnection,"%SYS.GlobalQuery", "NameSpaceList");
			// Only the first row of the namespace list is used; further matches are ignored.
			ResultSet rs = qry.execute(new Object[]{selNamespace, gbl});
			if (rs.next()) {
			    String globalName = rs.getString(1), globalLocation = rs.getString(2);
				Dataholder[] args = new Dataholder[4];
				args[0] = new Dataholder(globalLocation);
				args[1] = new Dataholder(globalName);
				args[2] = Dataholder.create(0);
				args[3] = Dataholder.create(0);
				// Positions 3 and 4 are passed by reference, which is why the sizes are read back
				// from res[1] and res[2] rather than from the arguments.
				int refs[] = { 3, 4 };
				Dataholder[] res = dbTargetConnection.runClassMethod("%Library.GlobalEdit","GetGlobalSize", refs, args, 0);
				String allocated = "Allocated "+res[1].getString()+" MB";
				String used = "Used "+res[2].getString()+" MB";
				gblSizeMap.put(gbl, gbl+" "+allocated+"\\"+used); // remember gbl->size pair!
			} else {
			    // Unknown globals are cached as their bare name, so a later lookup of the same
			    // name returns it without sizes and without querying again.
			    gblSizeMap.put(gbl, gbl);
			}
			rs.close();
			return gblSizeMap.get(gbl);
		}
		return "";
    }
    
    private static boolean isNotEmpty(String value){
		return value != null && value.trim().length()>0;
	}
    
    /**
     * Runs the class method %SQL.Manager.API.FindClassName
     * returns the ClassName
     * 
     * @param tblschema
     * @param tblName
     * @param dbconnection
     * @return
     * @throws CacheException
     */
    static String getClassNameForTable(String tblschema, String tblName, Database dbconnection)
    														throws CacheException {
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder(tblschema+"."+tblName);
		int refs[] = {};
		Dataholder[] res = dbconnection.runClassMethod("%SQL.Manager.API", "FindClassName", refs, args, 0);
		// Returns the first result element as text. The lookup key is schema and table joined with
		// a dot, e.g. "SQLUser.Person".
		return res[0].toString();
    }
    
	/** closes the given connection info
	 * 
	 */
	static void closeConnections(ISysCacheConnectionInfo ci) throws SQLException {
	
		ci.close();
	}
	

	
	
	//totally internal Cache Manamgment
	
	void createCMMethod1(Database db) {
		try (Statement stat = db.createStatement()) {
			// All failures go only to the message listener and are not rethrown.
			stat.executeUpdate(METHOD_GETLOCKS);
		} catch (Exception e) {
			_messageListener.handle(e);
		}
	}
	/**
	 * The namespace argument is not used; the method is created in whatever namespace db is
	 * connected to.
	 */
	void createCMMethod3(Database db, String namespace) {
		try (Statement stat = db.createStatement()) {
			stat.executeUpdate(METHOD_GETCODE);
		} catch (Exception e) {
			_messageListener.handle(e);
		}
	}
	
	/**
	 * Unlike the other creators this one takes a plain JDBC Connection, so it can run on a
	 * connection that is not a Cache Database.
	 */
	void createCMMethod2(Connection c) {
		try (Statement stat = c.createStatement()) {
			stat.executeUpdate(METHOD_GETSQLPLAN);
		} catch (Exception e) {
			_messageListener.handle(e);
		}
	}
	
	void createCMMethod4(Database db) {
		try (Statement stat = db.createStatement()) {
			stat.executeUpdate(METHOD_GETPTOOLSDATA);
		} catch (Exception e) {
			_messageListener.handle(e);
		}
	}
	
	/** Message Listener 
	 * 
	 */
	private IMessageListener _messageListener;
	
	/**
	 * The listener is required by every createCMMethod path; a null listener turns any creation
	 * failure into a NullPointerException.
	 */
	MgrUtil(IMessageListener ml) {
		_messageListener = ml;
	}
	/**
	 * cache functions
	 */
	
	private static final String METHOD_GETLOCKS = "CREATE METHOD CM.M1()  RETURNS %GlobalCharacterStream  LANGUAGE COS  {     SET outStream = ##class(%GlobalCharacterStream).%New()     SET c=\"\"     DO list^%Wslocks(.d,.c)     SET lockCount=$Length(d,$$del1^%Wprim)     FOR index=1:1:lockCount-1 {         DO outStream.WriteLine($PIECE(d,$$del1^%Wprim,index))     }     quit outStream  }";
										  
	/**
	 * The plan is read from %plan(1) up to %plan, which is killed before and after so stale lines
	 * from an earlier call cannot leak into the output; an empty sql returns "".
	 */
	private static final String METHOD_GETSQLPLAN = "CREATE METHOD CM.M2(IN sql %String)  RETURNS %GlobalCharacterStream  LANGUAGE COS  {     quit:$get(sql)=\"\" \"\"     kill %plan\n     set outStream = ##class(%GlobalCharacterStream).%New()     set sql(1)=sql,sql=1     do ShowPlan^%apiSQL(.sql,1)     set nSub = 1,line = \"\"     set to = +$g(%plan)+1     while nSub<to      {        set line = $g(%plan(nSub))        do outStream.WriteLine(line)        set nSub = nSub + 1     }     kill %plan\n     quit outStream  }";
										  
    /**
     * The method creates a binary stream even though it declares a character stream as its return
     * type.
     */
    private static final String METHOD_GETCODE = "CREATE METHOD CM.M3(IN routine %String)   RETURNS %GlobalCharacterStream   LANGUAGE COS   {    Set retValue = ##class(%GlobalBinaryStream).%New()    Set manager = ##class(%Library.RoutineMgr).%OpenId(routine)    Do manager.Code.Rewind()    Do retValue.CopyFrom(manager.Code)    Quit retValue   }";
									
	private static final String METHOD_GETPTOOLSDATA = "CREATE METHOD CM.M4(IN stat %Integer)   RETURNS %Integer   LANGUAGE COS   {    DO SetSQLStats^%apiSQL(stat)    Quit 0   }";	
}
