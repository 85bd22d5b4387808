/*
 * Runs JdbcManager against a PostgreSQL server set by the PG* environment variables through
 * TestSetup.pgServer, so a reachable database is needed. The tests cover sharing and closing
 * connections, the login dialog, queries, server info, catalogs and schemas. The login tests call
 * getConnection on a background thread, because it waits for the dialog while the test thread
 * fills it in through TestSetup.
 */
package de.velvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jdesktop.swingx.JXLoginPane;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** JdbcManager's jobs on the PostgreSQL server. */
public class JdbcManagerTest {

	private Server _srv;
	private TestSetup.Listener _listener;
	private JdbcManager _manager;

	@Before
	public void setUp() throws Exception {
		_srv = TestSetup.pgServer();
		_listener = new TestSetup.Listener();
		_manager = TestSetup.setUp(new JdbcManager(), _srv, _listener, new Properties());
	}

	@After
	public void tearDown() throws Exception {
		_manager.close();
	}

	@Test
	public void connectReusesOneConnectionAndClosesIt() throws Exception {
		_manager.connectToServer();
		Connection con = _manager.getConnection(TestSetup.pgDatabase());
		// The same database, or null, returns the one shared connection. An exclusive connection
		// is a separate one and does not replace it.
		assertSame(con, _manager.getConnection(TestSetup.pgDatabase()));
		Connection exclusive = _manager.getExclusivConnection(null, TestSetup.pgDatabase());
		assertNotSame(con, exclusive);
		assertSame(con, _manager.getConnection(null));
		exclusive.close();
		_manager.disconnect();
		assertTrue(con.isClosed());
		// After disconnect, a new connection is opened, and close() shuts it down.
		Connection next = _manager.getConnection(null);
		assertNotSame(con, next);
		_manager.close();
		assertTrue(next.isClosed());
	}

	@Test
	public void loginDialogKeepsTypedCredentialsAndReportsWrongPassword() throws Exception {
		String password = _srv.getPasswd();
		// With an empty password, getConnection opens the login dialog.
		_srv.setPasswd("");
		Future<Connection> con = TestSetup.inBackground(() -> _manager.getConnection(null));
		JXLoginPane pane = TestSetup.loginPane();
		TestSetup.login(pane, _srv.getUser(), "wrong");
		// Waits until the wrong password has been reported to the listener. By then the dialog
		// must still be showing and the connection still pending.
		while (_listener.errors.isEmpty()) {
			Thread.sleep(50);
		}
		assertTrue(pane.isShowing());
		assertFalse(con.isDone());
		TestSetup.login(pane, _srv.getUser(), password);
		assertFalse(con.get().isClosed());
		// TestSetup.login ticks "remember password", so the typed password is stored encoded on
		// the Server and decodes back to the original.
		assertTrue(_srv.isPwdIsEncoded());
		assertEquals(password, CPwdCoder.decode(_srv.getPasswd()));
	}

	@Test
	public void cancelledLoginDialogEndsInInterruptedException() throws Exception {
		// Without a user the dialog opens. Closing it makes getConnection throw
		// InterruptedException, which Future.get wraps in an ExecutionException.
		_srv.setUser(null);
		Future<Connection> con = TestSetup.inBackground(() -> _manager.getConnection(null));
		TestSetup.cancel(TestSetup.loginPane());
		try {
			con.get();
			fail("connected without login");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof InterruptedException);
		}
	}

	@Test
	public void executeQueryReturnsTheRows() throws Exception {
		// Dropping first lets reruns on the same database start from a clean table.
		TestSetup.sql(_manager.getConnection(null), "DROP TABLE IF EXISTS j3", "CREATE TABLE j3(n int)", "INSERT INTO j3 VALUES (1), (2)");
		ResultSet rs = _manager.executeQuery("SELECT n FROM j3 ORDER BY n");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
	}

	@Test
	public void serverInfoReportsAndStoresTheVersion() throws Exception {
		String info = _manager.getServerInfo();
		String version = _manager.getConnection(null).getMetaData().getDatabaseProductVersion();
		assertTrue(info, info.contains("Database:  PostgreSQL\nVersion:   " + version));
		assertEquals(version, _srv.getServerversion());
	}

	@Test
	public void namespacesAreTheCatalogs() throws Exception {
		Namespace[] namespaces = _manager.getNamespaces();
		boolean found = false;
		for (Namespace ns : namespaces) {
			// The |= keeps found true once any catalog matches by name and is available.
			found |= ns.getNamespaceName().equals(TestSetup.pgDatabase()) && ns.isAvailable();
		}
		assertTrue(found);
	}

	@Test
	public void schemasAndMetadataOfTheDatabase() throws Exception {
		// IF NOT EXISTS, because the schema stays in the database between runs.
		TestSetup.sql(_manager.getConnection(null), "CREATE SCHEMA IF NOT EXISTS j6");
		List<String> schemas = _manager.getSQLSchemas(TestSetup.pgDatabase());
		assertTrue(schemas.toString(), schemas.contains("j6") && schemas.contains("public"));
		assertEquals("PostgreSQL", _manager.getMetadata(TestSetup.pgDatabase()).getProductName());
	}
}
