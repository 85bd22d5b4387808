package de.velvonia.example;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.JdbcManager;
import de.velvonia.core.ICacheManager;
import de.velvonia.core.IMessageListener;

import java.awt.Component;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Properties;

/**
 * Sets the back end up as the monitor's front end does and prints what it reports of a
 * PostgreSQL server (settings PGHOST, PGPORT, PGDATABASE, PGUSER, PGPASSWORD).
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
		System.out.println("Schemas:   " + jdbc.getSQLSchemas(setting("PGDATABASE", "monitor")));
		jdbc.close();
	}

	private static String setting(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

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
		manager.connectToServer();
		System.out.println(manager.getServerInfo());
		for (Namespace ns : manager.getNamespaces()) {
			System.out.println("Namespace: " + ns.getNamespaceName() + (ns.isAvailable() ? "" : " (not available)") + (ns.isRemote() ? " (remote)" : ""));
		}
		ResultSet rs = manager.executeQuery(query);
		while (rs.next()) {
			StringBuilder row = new StringBuilder("Row:      ");
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(' ').append(rs.getString(i));
			}
			System.out.println(row);
		}
		rs.close();
	}

	public void handle(Exception e) {
		e.printStackTrace();
	}

	public void sendStatusMsg(String msg) {
		System.out.println(msg);
	}

	public Component getParentComp() {
		return null;
	}
}
