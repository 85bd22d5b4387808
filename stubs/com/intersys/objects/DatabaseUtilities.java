/*
 * Stand-in for the Caché Java binding's DatabaseUtilities, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.jdbc.StandInServer;
import com.intersys.objects.reflect.CacheClass;
import com.intersys.objects.reflect.CacheMethod;
import com.intersys.objects.reflect.CacheQueryDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The system utilities of a database: class files, compiling, the server's files.
 */
public class DatabaseUtilities {

	private static final Pattern CREATE_TABLE = Pattern.compile("CREATE (?:\\w+ )?TABLE \"([^\"]+)\"\\.\"([^\"]+)\"");
	private static final Pattern STORAGE = Pattern.compile("-- Storage (.*)");
	private static final Pattern OTHER_NAMESPACE = Pattern.compile("\\^\\|\"([^\"]+)\"\\|");

	private final Database _db;

	DatabaseUtilities(Database db) {
		_db = db;
	}

	/**
	 * Writes the class (name.CLS) to the file: its table without rows, its own methods and queries
	 * (H2's SCRIPT of them) and its storages, a comment line each.
	 */
	public void exportClass(String name, String file, String flags, boolean any) throws SQLException, CacheException, IOException {
		String[] t = ClassMethods.table(_db, name.replaceFirst("(?i)\\.cls$", ""));
		String own = "\"" + t[0] + "\".\"" + t[1];
		StringBuilder tables = new StringBuilder(own + "\"");
		for (CacheQueryDefinition query : _db.getCacheClass(t[2]).getQueries()) {
			tables.append(", ").append(own).append('_').append(query.getName()).append('"');
		}
		StringBuilder sb = new StringBuilder();
		PreparedStatement stat = StandInServer.prepare(_db.connection(), "SCRIPT NODATA TABLE " + tables);
		ResultSet rs = stat.executeQuery();
		while (rs.next()) {
			// The script also holds the users and every method of the schema: only the class's own statements stay.
			String line = rs.getString(1);
			if (line.startsWith("CREATE SCHEMA") || line.contains(own + "\"") || line.contains(own + "_")) {
				sb.append(line).append('\n');
			}
		}
		stat.close();
		stat = StandInServer.prepare(_db.connection(), "SELECT '-- Storage '||CLASSNAME, NAME, COALESCE(DATALOCATION, ''), COALESCE(INDEXLOCATION, ''),"
				+ " COALESCE(IDLOCATION, ''), COALESCE(STREAMLOCATION, '') FROM \"%NS\".STORAGES WHERE CLASSNAME=?", t[2]);
		sb.append(Database.lines(stat.executeQuery()));
		stat.close();
		Files.write(Paths.get(file), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** @return the classes that the file held, now loaded into the namespace, each replacing one of that name */
	public String[] importClass(String file, String flags) throws SQLException, IOException, CacheException {
		String script = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		List<String> tables = new ArrayList<String>();
		Matcher m = CREATE_TABLE.matcher(script);
		while (m.find()) {
			String table = m.group(1) + "." + m.group(2);
			tables.add(table);
			String existing = StandInServer.classOfTable(_db.connection(), table);
			if (existing != null) {
				deleteClassDefintion(existing);
			}
		}
		StandInServer.update(_db.connection(), "RUNSCRIPT FROM ?", file);
		m = STORAGE.matcher(script);
		while (m.find()) {
			StandInServer.update(_db.connection(), "MERGE INTO \"%NS\".STORAGES KEY(CLASSNAME, NAME) VALUES(?, ?, ?, ?, ?, ?)", (Object[]) m.group(1).split("\t", -1));
		}
		String[] classes = new String[tables.size()];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = StandInServer.classOfTable(_db.connection(), tables.get(i));
		}
		return classes;
	}

	/**
	 * Checks that each class of the comma-separated list exists. A class whose storage names
	 * another namespace (^|"NS"|...) gets that namespace's table.
	 */
	public void compileCacheClass(String classes, String flags) throws SQLException, CacheException {
		for (String c : classes.split(",")) {
			String[] t = ClassMethods.table(_db, c.trim());
			String location = StandInServer.first(_db.connection(), "SELECT DATALOCATION FROM \"%NS\".ALLSTORAGES WHERE CLASSNAME=? ORDER BY NAME", t[2]);
			Matcher m = OTHER_NAMESPACE.matcher(String.valueOf(location));
			if (m.lookingAt()) {
				StandInServer.link(_db.connection(), t[0], t[1], m.group(1));
			}
		}
	}

	/** Drops the class's queries, methods and table, and its storages. */
	public void deleteClassDefintion(String className) throws SQLException, CacheException {
		String[] t = ClassMethods.table(_db, className);
		String own = "\"" + t[0] + "\".\"" + t[1];
		CacheClass cacheClass = _db.getCacheClass(t[2]);
		for (CacheQueryDefinition query : cacheClass.getQueries()) {
			StandInServer.update(_db.connection(), "DROP VIEW " + own + "_" + query.getName() + "\"");
		}
		for (CacheMethod method : cacheClass.getMethods()) {
			StandInServer.update(_db.connection(), "DROP ALIAS " + own + "_" + method.getName() + "\"");
		}
		StandInServer.update(_db.connection(), "DROP TABLE " + own + "\"");
		StandInServer.update(_db.connection(), "DELETE FROM \"%NS\".STORAGES WHERE UPPER(CLASSNAME)=UPPER(?)", className);
	}

	public InputStream readRemoteFile(String path) throws IOException {
		// This reads the path on this machine's file system, whereas the Caché binding reads the
		// file from the server's host.
		return new FileInputStream(path);
	}

	public String getInstallDirectory() throws SQLException {
		return StandInServer.config(_db.connection().getServer(), "InstallDirectory");
	}

	public char remoteFileSeparatorChar() {
		// This gives this machine's separator, whereas the Caché binding gives the server's.
		return File.separatorChar;
	}

	/** @return the URL of the class's XML schema on the server's web server */
	public String getClassSchemaURL(String className) throws SQLException, CacheException {
		ClassMethods.table(_db, className);
		return StandInServer.config(_db.connection().getServer(), "WebURL") + "/csp/" + _db.connection().getNamespace().toLowerCase() + "/" + className + ".xsd";
	}
}
