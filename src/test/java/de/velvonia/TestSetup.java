package de.velvonia;

import static org.junit.Assert.assertNotNull;

import com.intersys.jdbc.CacheConnection;
import com.intersys.jdbc.CacheDriver;
import com.intersys.jdbc.StandInServer;

import de.ixdb.cachemonitor.config.Server;
import de.velvonia.core.ICacheManager;
import de.velvonia.core.IMessageListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLoginPane;

/**
 * The one setup that all tests share: servers, managers set up as a caller does, a listener that
 * records what it is told, and the hands that type into the login dialog.
 */
final class TestSetup {

	/**
	 * Every Caché server here has the user "_SYSTEM" with this password, and connect uses it too.
	 */
	static final String PASSWORD = "secret";
	private static int _servers;

	/** Records what a manager reports. */
	static final class Listener implements IMessageListener {
		final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		public void handle(Exception e) {
			errors.add(e);
		}

		public void sendStatusMsg(String msg) {
			messages.add(msg);
		}

		public Component getParentComp() {
			// null gives the dialogs no parent window.
			return null;
		}
	}

	private TestSetup() {
	}

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		// An unset or empty variable gives the fallback.
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** The PostgreSQL server of the PG* settings. */
	static Server pgServer() {
		Server srv = new Server();
		srv.setLogicalName("pg");
		srv.setJdbcUrl("jdbc:postgresql://" + env("PGHOST", "localhost") + ":" + env("PGPORT", "5432") + "/" + pgDatabase());
		srv.setDriverClassName("org.postgresql.Driver");
		srv.setUser(env("PGUSER", "monitor"));
		srv.setPasswd(env("PGPASSWORD", "monitor"));
		return srv;
	}

	static String pgDatabase() {
		return env("PGDATABASE", "monitor");
	}

	/** A new stand-in Caché server of its own, with user "_SYSTEM" and namespace USER. */
	static Server cacheServer() throws Exception {
		// The counter and the time together make each host name unique.
		String host = "cache" + (++_servers) + System.nanoTime();
		// The user must be registered at host:port before anything connects there.
		StandInServer.addUser(host + ":1972", "_SYSTEM", PASSWORD);
		Server srv = new Server();
		srv.setLogicalName(host);
		// The URL ends in "/", so connect only has to append the namespace.
		srv.setUrl("jdbc:Cache://" + host + ":1972/");
		srv.setDriverClassName(CacheDriver.class.getName());
		srv.setDefaultNamespace("USER");
		srv.setUser("_SYSTEM");
		srv.setPasswd(PASSWORD);
		return srv;
	}

	/** Sets the manager up as the front end does. */
	static <T extends ICacheManager> T setUp(T manager, Server srv, Listener listener, Properties config) throws Exception {
		manager.setServer(srv);
		// The code source of the test classes is passed as the drivers' location.
		List<URL> drivers = Collections.singletonList(TestSetup.class.getProtectionDomain().getCodeSource().getLocation());
		manager.setClassLoader(TestSetup.class.getClassLoader(), drivers);
		manager.addListener(listener);
		manager.setVersion("test");
		manager.setConfigProperties(config);
		return manager;
	}

	/** Runs SQL on a connection, as whoever plays the server. */
	static void sql(Connection con, String... statements) throws Exception {
		Statement stat = con.createStatement();
		for (String sql : statements) {
			stat.execute(sql);
		}
		stat.close();
	}

	/** @return a connection of the server's user to one of its namespaces, through the stand-in driver */
	static CacheConnection connect(Server srv, String namespace) throws Exception {
		Properties props = new Properties();
		props.put("user", "_SYSTEM");
		props.put("password", PASSWORD);
		// This always connects as "_SYSTEM", whatever user the server holds.
		return (CacheConnection) new CacheDriver().connect(srv.getUrl() + namespace, props);
	}

	/** Plays the server: runs SQL in one of its namespaces through the stand-in driver. */
	static void serverSql(Server srv, String namespace, String... statements) throws Exception {
		Connection con = connect(srv, namespace);
		sql(con, statements);
		con.close();
	}

	/** @return the rows of the result, the given columns of each joined by blanks */
	static List<String> rows(Object result, int... columns) throws Exception {
		// The result must be a ResultSet, and it is closed afterwards; columns count from 1, and a
		// SQL NULL shows as "null".
		ResultSet rs = (ResultSet) result;
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int c : columns) {
				// A blank goes only between columns, never before the first.
				row.append(row.length() > 0 ? " " : "").append(rs.getString(c));
			}
			rows.add(row.toString());
		}
		rs.close();
		return rows;
	}

	static <T> Future<T> inBackground(Callable<T> call) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<T> future = executor.submit(call);
		// shutdown lets the one thread end once the task is done; the task still runs.
		executor.shutdown();
		return future;
	}

	/** @return the login pane of the dialog that is open now, waiting for it up to 20 s */
	static JXLoginPane loginPane() throws Exception {
		// 200 tries every 100 ms make the 20 s.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing windows count, so dialogs already closed by earlier tests are
				// skipped.
				JXLoginPane pane = w.isShowing() ? find(w, JXLoginPane.class) : null;
				if (pane != null) {
					return pane;
				}
			}
			Thread.sleep(100);
		}
		// This always fails, so the return below is never reached.
		assertNotNull("no login dialog", null);
		return null;
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			// The search is depth first and returns the first match.
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types user and password into the dialog, ticks "remember password" and presses login. */
	static void login(JXLoginPane pane, String user, String password) throws Exception {
		// invokeAndWait runs this on the event thread and returns when it is done.
		SwingUtilities.invokeAndWait(() -> {
			pane.setUserName(user);
			pane.setPassword(password.toCharArray());
			// The first check box in the pane is taken as the "remember password" box.
			find(pane, JCheckBox.class).setSelected(true);
			// This runs the login action as pressing the button does.
			pane.getActionMap().get(JXLoginPane.LOGIN_ACTION_COMMAND).actionPerformed(new ActionEvent(pane, 0, JXLoginPane.LOGIN_ACTION_COMMAND));
		});
	}

	/** Closes the dialog as the user does who cancels it. */
	static void cancel(JXLoginPane pane) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Window w = SwingUtilities.getWindowAncestor(pane);
			// WINDOW_CLOSING is what the window's close button sends.
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		});
	}
}
