/*
 * Prints what two back ends report: a PostgreSQL server through JdbcManager and a Caché server
 * through FileBasedCacheManager, the latter served by StandInServer. For each back end, main fills
 * a Server, setUp makes the calls that ICacheManager requires before any other method, report
 * connects, prints server info, namespaces and query rows, and close ends the back end. On the
 * Caché side, main first prepares the server over a plain driver connection: a login, namespace
 * and config rows, a table, and a cache.cpf in a temporary install directory. Example is also the
 * listener, so each manager's errors and status messages go to the console.
 */
package de.velvonia.example;

import com.intersys.jdbc.CacheDriver;
import com.intersys.jdbc.StandInServer;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.FileBasedCacheManager;
import de.velvonia.JdbcManager;
import de.velvonia.core.ICacheManager;
import de.velvonia.core.IMessageListener;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

/**
 * Sets the back end up as the monitor's front end does and prints what it reports of a
 * PostgreSQL server (settings PGHOST, PGPORT, PGDATABASE, PGUSER, PGPASSWORD) and of a Caché
 * server, played here by the stand-in of stubs/ with one user, a table and a cache.cpf.
 */
public final class Example implements IMessageListener {

	public static void main(String[] args) throws Exception {
		Server pg = new Server();
		pg.setLogicalName("postgresql");
		pg.setJdbcUrl("jdbc:postgresql://" + setting("PGHOST", "localhost") + ":" + setting("PGPORT", "5432") + "/" + setting("PGDATABASE", "monitor"));
		pg.setDriverClassName("org.postgresql.Driver");
		pg.setUser(setting("PGUSER", "monitor"));
		pg.setPasswd(setting("PGPASSWORD", "monitor"));
		ICacheManager jdbc = setUp(new JdbcManager(), pg, new Properties());
		report(jdbc, "SELECT datname, encoding FROM pg_database ORDER BY datname");
		// The database name stands in the namespace argument here, because PostgreSQL has no
		// namespaces in the Caché sense.
		System.out.println("Schemas:   " + jdbc.getSQLSchemas(setting("PGDATABASE", "monitor")));
		jdbc.close();

		// The Caché side, on the stand-in server of stubs/: first the example plays the server.
		File install = Files.createTempDirectory("cache-install").toFile();
		// The InstallDirectory row inserted below names this directory, which is where the manager
		// looks for cache.cpf once cache.loadNamespacesFromCPF is set.
		Files.write(new File(install, "cache.cpf").toPath(), "[Namespaces]\n%SYS=CACHESYS\nUSER=USER\n".getBytes());
		// The user must exist before the connect below, which logs in with the same name and
		// password.
		StandInServer.addUser("localhost:1972", "_SYSTEM", "SYS");
		Properties login = new Properties();
		login.put("user", "_SYSTEM");
		login.put("password", "SYS");
		Connection con = new CacheDriver().connect("jdbc:Cache://localhost:1972/USER", login);
		Statement stat = con.createStatement();
		// The manager later reports these rows through getNamespaces and getServerInfo, so they
		// must be in place before the manager connects.
		stat.execute("INSERT INTO %SYS.NAMESPACES(NAME) VALUES ('%SYS'), ('USER')");
		stat.execute("INSERT INTO %SYS.CONFIG VALUES ('Version', 'Cache for UNIX (Debian) 2013.1 (Build 446)'), ('InstallDirectory', '" + install + "')");
		stat.execute("CREATE TABLE SQLUser.Person(ID INT PRIMARY KEY, Name VARCHAR(30), City VARCHAR(30))");
		stat.execute("INSERT INTO SQLUser.Person VALUES (1, 'Ada', 'London'), (2, 'Grace', 'New York'), (3, 'Konrad', 'Berlin')");
		// The manager opens its own connections, so this one is closed once the seeding is done.
		con.close();

		Server cache = new Server();
		cache.setLogicalName("cache");
		// The URL ends at "/" because the manager appends the namespace name. It goes to setUrl,
		// unlike the complete URL that the PostgreSQL side passes to setJdbcUrl.
		cache.setUrl("jdbc:Cache://localhost:1972/");
		cache.setDriverClassName(CacheDriver.class.getName());
		cache.setDefaultNamespace("USER");
		cache.setUser("_SYSTEM");
		cache.setPasswd("SYS");
		Properties config = new Properties();
		// With this property set, getNamespaces lists the names from the cache.cpf written above.
		config.setProperty("cache.loadNamespacesFromCPF", "true");
		ICacheManager fileBased = setUp(new FileBasedCacheManager(), cache, config);
		// The query carries no namespace, so it runs in the default namespace USER set above.
		report(fileBased, "SELECT Name, City FROM SQLUser.Person ORDER BY ID");
		fileBased.close();
	}

	/**
	 * An empty variable counts as unset, so PGPORT="" still yields "5432".
	 */
	private static String setting(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	/**
	 * The calls follow the order that ICacheManager asks for. The code-source URL of Example is
	 * the only driver location given, and each manager gets its own Example as listener.
	 */
	private static ICacheManager setUp(ICacheManager manager, Server srv, Properties config) {
		manager.setServer(srv);
		manager.setClassLoader(Example.class.getClassLoader(), Collections.singletonList(Example.class.getProtectionDomain().getCodeSource().getLocation()));
		manager.addListener(new Example());
		manager.setVersion("example");
		manager.setConfigProperties(config);
		return manager;
	}

	/** Prints the server info, the namespaces and the rows of the query. */
	private static void report(ICacheManager manager, String query) throws Exception {
		// Connecting comes first, so that the info and namespace calls below find a server.
		manager.connectToServer();
		System.out.println(manager.getServerInfo());
		for (Namespace ns : manager.getNamespaces()) {
			// Markers are added only for a namespace that is unavailable or remote.
			System.out.println("Namespace: " + ns.getNamespaceName() + (ns.isAvailable() ? "" : " (not available)") + (ns.isRemote() ? " (remote)" : ""));
		}
		ResultSet rs = manager.executeQuery(query);
		while (rs.next()) {
			StringBuilder row = new StringBuilder("Row:      ");
			// JDBC columns count from 1, and a SQL NULL prints as "null".
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(' ').append(rs.getString(i));
			}
			System.out.println(row);
		}
		// Only the result set is closed here, because the connection stays with the manager until
		// close.
		rs.close();
	}

	public void handle(Exception e) {
		e.printStackTrace();
	}

	public void sendStatusMsg(String msg) {
		System.out.println(msg);
	}

	/**
	 * A login dialog opened by the manager therefore has no parent component.
	 */
	public Component getParentComp() {
		return null;
	}
}
