/*
 * Tests FileBasedCacheManager's connection, login, server info, namespace, schema,
 * monitor-service, file, database, user and namespace-creation jobs. setUp seeds %SYS with four
 * namespaces and with config rows for the version and an install directory that points at a
 * TemporaryFolder. It then builds a fresh manager per test around _config, a Properties object
 * kept in a field so that tests can add settings after setUp. Namespace tests go through
 * namespaces(), which turns each entry into its name plus markers for easy comparison.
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jdesktop.swingx.JXLoginPane;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileBasedCacheManager's connection and server jobs on the Caché stand-in. */
public class FileBasedCacheManagerServerTest {

	@Rule
	public TemporaryFolder _install = new TemporaryFolder();

	private Server _srv;
	private TestSetup.Listener _listener;
	private Properties _config;
	private FileBasedCacheManager _manager;

	@Before
	public void setUp() throws Exception {
		_srv = TestSetup.cacheServer();
		// In the namespace tests, SAMPLES comes out unavailable and FAR remote.
		TestSetup.serverSql(_srv, "%SYS", "INSERT INTO %SYS.NAMESPACES(NAME) VALUES ('USER'), ('%SYS')",
				"INSERT INTO %SYS.NAMESPACES VALUES ('SAMPLES', 0, 0), ('FAR', 1, 1)",
				"INSERT INTO %SYS.CONFIG VALUES ('Version', 'Cache for UNIX (Debian) 2013.1 (Build 446)'), ('InstallDirectory', '" + _install.getRoot() + "')");
		_listener = new TestSetup.Listener();
		_config = new Properties();
		_manager = TestSetup.setUp(new FileBasedCacheManager(), _srv, _listener, _config);
	}

	@After
	public void tearDown() throws Exception {
		_manager.close();
	}

	@Test
	public void connectionIsReusedPerNamespaceAndSwitchingClosesIt() throws Exception {
		_manager.connectToServer();
		Connection con = _manager.getConnection("USER");
		// Names are matched ignoring case, so "user" returns the same connection.
		assertSame(con, _manager.getConnection("user"));
		Connection exclusive = _manager.getExclusivConnection(null, "USER");
		assertNotSame(con, exclusive);
		exclusive.close();
		Connection samples = _manager.getConnection("SAMPLES");
		// Switching to another namespace closes the previous connection.
		assertTrue(con.isClosed());
		assertTrue(samples.getMetaData().getURL().endsWith("_SAMPLES"));
		_manager.disconnect();
		assertTrue(samples.isClosed());
		con = _manager.getConnection("USER");
		// close also ends a connection opened after disconnect.
		_manager.close();
		assertTrue(con.isClosed());
	}

	@Test
	public void loginDialogChecksThePasswordAndCancelInterrupts() throws Exception {
		// With no password, getConnection opens the login dialog and blocks, so it runs in the
		// background.
		_srv.setPasswd(null);
		Future<Connection> con = TestSetup.inBackground(() -> _manager.getConnection("USER"));
		JXLoginPane pane = TestSetup.loginPane();
		TestSetup.login(pane, "_SYSTEM", "wrong");
		// The wrong password reaches the listener as an error while the dialog stays open.
		while (_listener.errors.isEmpty()) {
			Thread.sleep(50);
		}
		assertTrue(pane.isShowing());
		TestSetup.cancel(pane);
		try {
			con.get();
			fail("connected without login");
		} catch (ExecutionException e) {
			// Cancelling the dialog surfaces as InterruptedException inside the future.
			assertTrue(e.getCause() instanceof InterruptedException);
		}
		_srv.setPasswd(null);
		con = TestSetup.inBackground(() -> _manager.getConnection("USER"));
		TestSetup.login(TestSetup.loginPane(), "_SYSTEM", TestSetup.PASSWORD);
		assertFalse(con.get().isClosed());
		// After a good login, the password is stored encoded with CPwdCoder, and decoding gives
		// back what was typed.
		assertEquals(TestSetup.PASSWORD, CPwdCoder.decode(_srv.getPasswd()));
	}

	@Test
	public void executeQueryRunsInTheDefaultNamespace() throws Exception {
		TestSetup.serverSql(_srv, "USER", "CREATE TABLE SQLUser.Person(ID INT PRIMARY KEY, Name VARCHAR(20))", "INSERT INTO SQLUser.Person VALUES (1, 'Ada'), (2, 'Bob')");
		ResultSet rs = _manager.executeQuery("SELECT Name FROM SQLUser.Person ORDER BY ID");
		assertTrue(rs.next());
		assertEquals("Ada", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("Bob", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void serverInfoReportsAndStoresTheObjectVersion() throws Exception {
		String info = _manager.getServerInfo();
		// The info starts with the Version row, then the object version, taken as the first number
		// 2013.1.
		assertTrue(info, info.startsWith("Cache for UNIX (Debian) 2013.1 (Build 446)\nObject Version:\t2013.1\n"));
		assertEquals("2013.1", _srv.getServerversion());
		// 2013.1 is greater than 5.0, so this check turns true once getServerInfo has run.
		assertTrue(_srv.isServerVersionGreater50());
	}

	private List<String> namespaces() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Namespace ns : _manager.getNamespaces()) {
			names.add(ns.getNamespaceName() + (ns.isAvailable() ? "" : " unavailable") + (ns.isRemote() ? " remote" : ""));
		}
		return names;
	}

	@Test
	public void namespacesOfTheServer() throws Exception {
		// By default %SYS and the remote FAR are left out, SAMPLES is listed without a check, and
		// names come sorted.
		assertEquals("[SAMPLES, USER]", namespaces().toString());
	}

	@Test
	public void namespaceRulesForSystemRemoteAndAvailability() throws Exception {
		_srv.setShowSystemsObjects(true);
		_srv.setUseRemoteNamespaces(true);
		_srv.setCheckNamespacesAvailability(true);
		// With all three flags on, all four namespaces appear with their markers.
		assertEquals("[%SYS, FAR remote, SAMPLES unavailable, USER]", namespaces().toString());
	}

	@Test
	public void namespacesFromTheCpfFileAndItsParserError() throws Exception {
		File cpf = new File(_install.getRoot(), "cache.cpf");
		Files.write(cpf.toPath(), "[Startup]\nx=1\n\n[Namespaces]\n%SYS=CACHESYS\nDOCBOOK=DOCBOOK\n\n[Map.DOCBOOK]\n".getBytes());
		// Upper-case "TRUE" is accepted, and it works even though it is set after setUp.
		_config.setProperty("cache.loadNamespacesFromCPF", "TRUE");
		// Only keys of the [Namespaces] section count; [Startup] and [Map.DOCBOOK] are skipped.
		assertEquals("[%SYS, DOCBOOK]", namespaces().toString());
		// A line in the section without "=" makes getNamespaces fail, with the message naming that
		// line.
		Files.write(cpf.toPath(), "[Namespaces]\nUSER=USER\nbroken\n".getBytes());
		try {
			_manager.getNamespaces();
			fail("no parser error");
		} catch (Exception e) {
			assertEquals("CPF File parser error in line broken", e.getMessage());
		}
	}

	@Test
	public void schemasHideSystemOnesUnlessShown() throws Exception {
		List<String> schemas = _manager.getSQLSchemas("USER");
		// Schema names come in upper case, and %SYS is hidden until system objects are shown.
		assertTrue(schemas.toString(), schemas.contains("SQLUSER") && !schemas.contains("%SYS"));
		_srv.setShowSystemsObjects(true);
		assertTrue(_manager.getSQLSchemas("USER").contains("%SYS"));
		assertEquals("H2", _manager.getMetadata("USER").getProductName());
	}

	@Test
	public void monitorServiceAnswersFromItsState() throws Exception {
		// Stopping a patrol that is not running reports this instead of failing, and a second
		// start reports the running patrol.
		assertEquals("Patrol not running", _manager.stopPatrol());
		assertEquals("Patrol started (rate=100, 1)", _manager.startMonitorService());
		assertEquals("Patrol already running (rate=100, 1)", _manager.startMonitorService());
		assertEquals("Patrol stopped", _manager.stopPatrol());
	}

	@Test
	public void serverFilesAreReadFromTheInstallDirectory() throws Exception {
		Files.write(new File(_install.getRoot(), "cache.cpf").toPath(), "[Namespaces]\nUSER=USER\n".getBytes());
		_install.newFolder("mgr");
		Files.write(new File(_install.getRoot(), "mgr/cconsole.log").toPath(), "started".getBytes());
		// cache.cpf is read from InstallDirectory, and loadRemoteFileFromMgrDir reads from its mgr
		// subdirectory.
		assertEquals("[Namespaces]\nUSER=USER\n", _manager.loadCpfFile());
		InputStream in = _manager.loadRemoteFileFromMgrDir("cconsole.log");
		assertEquals("started", new String(in.readAllBytes()));
		in.close();
	}

	@Test
	public void databasesAndUsersOfTheServer() throws Exception {
		TestSetup.serverSql(_srv, "%SYS", "INSERT INTO %SYS.USERS VALUES ('Admin', 'pw', 'The admin')");
		List<String> rows = TestSetup.rows(_manager.getDatabaseList(), 1, 2);
		assertEquals(4, rows.size());
		// The %SYS database lies under InstallDirectory/mgr/%sys, in lower case.
		assertEquals("%SYS " + _install.getRoot() + "/mgr/%sys", rows.get(0));
		// _SYSTEM has no comment, so it prints as null.
		assertEquals("[Admin The admin, _SYSTEM null]", TestSetup.rows(_manager.getUsers(), 1, 2).toString());
	}

	@Test
	public void newNamespaceIsRefusedWhenItExists() throws Exception {
		try {
			_manager.createNamespaceAndDb("user");
			fail("existing namespace made again");
		} catch (Exception e) {
			assertEquals("Namespace 'user' already exists!", e.getMessage());
		}
		// A new name goes through without error.
		_manager.createNamespaceAndDb("NEWNS");
	}
}
