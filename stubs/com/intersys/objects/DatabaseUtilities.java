/*
 * Stand-in for the Caché Java binding's DatabaseUtilities, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import com.intersys.jdbc.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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

	private final Database _db;

	DatabaseUtilities(Database db) {
		_db = db;
	}

	/** Writes the class (name.CLS) to the file: its table by H2's SCRIPT. */
	public void exportClass(String name, String file, String flags, boolean any) throws SQLException, CacheException {
		String[] t = ClassMethods.table(_db, name.replaceFirst("(?i)\\.cls$", ""));
		StandInServer.update(_db.connection(), "SCRIPT TO ? TABLE \"" + t[0] + "\".\"" + t[1] + "\"", file);
	}

	/** @return the classes that the file held, now loaded into the namespace */
	public String[] importClass(String file, String flags) throws SQLException, IOException {
		List<String> classes = new ArrayList<String>();
		Matcher m = CREATE_TABLE.matcher(new String(Files.readAllBytes(Paths.get(file))));
		while (m.find()) {
			classes.add((m.group(1).equals("SQLUSER") ? "User" : m.group(1)) + "." + m.group(2));
		}
		StandInServer.update(_db.connection(), "RUNSCRIPT FROM ?", file);
		return classes.toArray(new String[classes.size()]);
	}

	/** Checks that each class of the comma-separated list exists. */
	public void compileCacheClass(String classes, String flags) throws SQLException, CacheException {
		for (String c : classes.split(",")) {
			ClassMethods.table(_db, c.trim());
		}
	}

	public void deleteClassDefintion(String className) throws SQLException, CacheException {
		String[] t = ClassMethods.table(_db, className);
		StandInServer.update(_db.connection(), "DROP TABLE \"" + t[0] + "\".\"" + t[1] + "\"");
		StandInServer.update(_db.connection(), "DELETE FROM \"%NS\".STORAGES WHERE UPPER(CLASSNAME)=UPPER(?)", className);
	}

	public InputStream readRemoteFile(String path) throws IOException {
		return new FileInputStream(path);
	}

	public String getInstallDirectory() throws SQLException {
		return StandInServer.config(_db.connection().getServer(), "InstallDirectory");
	}

	public char remoteFileSeparatorChar() {
		return File.separatorChar;
	}

	/** @return the URL of the class's XML schema on the server's web server */
	public String getClassSchemaURL(String className) throws SQLException, CacheException {
		ClassMethods.table(_db, className);
		return StandInServer.config(_db.connection().getServer(), "WebURL") + "/csp/" + _db.connection().getNamespace().toLowerCase() + "/" + className + ".xsd";
	}
}
