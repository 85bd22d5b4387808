/*
 * Tests FileBasedCacheManager's process, lock, global, list-build and SQL statistics jobs. setUp
 * opens a second connection, _other, to namespace OTHER, reads that process's id from
 * %SYS.PROCESSQUERY and gives it the variable x = 42. The tests then look at that process through
 * the manager. tearDown closes _other before the manager.
 */
package de.velvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intersys.jdbc.CacheConnection;

import de.ixdb.cachemonitor.config.Server;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FileBasedCacheManager's process, lock, global and SQL statistics jobs on the Caché stand-in. */
public class FileBasedCacheManagerProcessTest {

	private Server _srv;
	private TestSetup.Listener _listener;
	private FileBasedCacheManager _manager;
	private CacheConnection _other;
	private String _pid;

	@Before
	public void setUp() throws Exception {
		_srv = TestSetup.cacheServer();
		_listener = new TestSetup.Listener();
		_manager = TestSetup.setUp(new FileBasedCacheManager(), _srv, _listener, new Properties());
		_other = TestSetup.connect(_srv, "OTHER");
		ResultSet rs = _other.createStatement().executeQuery("SELECT PID FROM %SYS.PROCESSQUERY WHERE NAMESPACE = 'OTHER'");
		rs.next();
		_pid = rs.getString(1);
		TestSetup.sql(_other, "INSERT INTO %SYS.VARIABLES VALUES (" + _pid + ", 'x', '42')");
	}

	@After
	public void tearDown() throws Exception {
		_other.close();
		_manager.close();
	}

	@Test
	public void processesAndTheirVariablesInEachVersionBranchThenTerminate() throws Exception {
		// The three versions parse to 2013.1, 5.0 and 0. In each branch, the manager must list two
		// processes, one of them _other's in OTHER.
		for (String version : new String[] { "2013.1", "5.0", null }) {
			_srv.setServerversion(version);
			List<String> processes = TestSetup.rows(_manager.getProcessList(), 1, 2);
			assertEquals(version + processes, 2, processes.size());
			assertTrue(version + processes, processes.contains(_pid + " OTHER"));
			assertEquals(version, "[x 42]", TestSetup.rows(_manager.getProcessVariables(_pid), 1, 2).toString());
		}
		_manager.terminateProcess(_pid);
		// Terminating the process closes _other's connection, and one process remains listed.
		assertTrue(_other.isClosed());
		_srv.setServerversion("2013.1");
		assertEquals(1, TestSetup.rows(_manager.getProcessList(), 1).size());
	}

	@Test
	public void locksListedDetailedDeletedAndAsItems() throws Exception {
		// Lock and statistics jobs need helper classes allowed on the server;
		// helpersDisabledTellTheListener shows the case where they are not.
		_srv.setCreateHelperClassesOnServer(true);
		_other.sendCustomMessage("LOCK".getBytes(), " LOCK +^Order".getBytes());
		_srv.setServerversion("2013.1");
		List<String> locks = TestSetup.rows(_manager.getLocks(), 1, 2, 3);
		assertEquals(1, locks.size());
		// The first column is the lock id, which getLockDetail and deleteOneLock take.
		String id = locks.get(0).split(" ")[0];
		assertEquals(id + " " + _pid + " ^Order", locks.get(0));
		_srv.setServerversion("5.0");
		assertEquals(locks, TestSetup.rows(_manager.getLocks(), 1, 2, 3));
		assertEquals(locks, TestSetup.rows(_manager.getLockDetail(id), 1, 2, 3));
		List<LockItem> items = _manager.getLockItems();
		// Lock items are parsed from the helper's tab-separated lines; see LockItem.
		assertEquals(_pid + " ^Order Exclusive", items.get(0).getPid() + " " + items.get(0).getLockName() + " " + items.get(0).getMode());
		assertTrue(_manager.deleteOneLock(id));
		// After the delete, only the ^SAN row is left in the lock table.
		assertEquals("[^SAN]", TestSetup.rows(_other.createStatement().executeQuery("SELECT * FROM %SYS.LOCKS"), 3).toString());
	}

	@Test
	public void globalsOfTheNamespaceAndListBuildPieces() throws Exception {
		TestSetup.sql(_other, "CREATE TABLE SQLUser.Person(ID INT)");
		assertEquals("[User.PERSOND, User.PERSONI, User.PERSONS]", TestSetup.rows(_manager.getGlobalList("OTHER"), 1).toString());
		assertEquals("[^User.PERSOND]", TestSetup.rows(_manager.getGlobalInfo("OTHER", "User.PERSOND", "*"), 1).toString());
		// The pattern "*I" matches nothing in this global, so the list is empty.
		assertEquals("[]", TestSetup.rows(_manager.getGlobalInfo("OTHER", "User.PERSOND", "*I"), 1).toString());
		String listBuild = new String(new byte[] { 4, 1, 'a', 'b', 2, 1, 1, 3, 1, 'c' });
		// The expected pieces include empty ones between "ab" and "c", so empty elements must be
		// kept.
		assertEquals(Arrays.asList("ab", "", "", "c"), _manager.getPiecesFromListBuild(listBuild));
	}

	@Test
	public void sqlStatisticsGatheredWhileEnabledThenCleared() throws Exception {
		_srv.setCreateHelperClassesOnServer(true);
		_manager.enablePTools();
		_manager.executeQuery("SELECT 1").close();
		_manager.disablePTools();
		_manager.executeQuery("SELECT 2").close();
		// Only the query run while the tools were enabled is recorded; columns 1 and 3 are its
		// namespace and text.
		assertEquals("[USER SELECT 1]", TestSetup.rows(_manager.getPStats("USER"), 1, 3).toString());
		_manager.clearPStats();
		assertEquals(0, TestSetup.rows(_manager.getPStats("USER"), 1).size());
	}

	@Test
	public void helpersDisabledTellTheListener() throws Exception {
		assertNull(_manager.getLockItems());
		_manager.enablePTools();
		_manager.disablePTools();
		// One error each comes from getLockItems, enablePTools and disablePTools, in that order,
		// so index 2 belongs to disablePTools.
		assertEquals(3, _listener.errors.size());
		assertTrue(_listener.errors.get(2).getMessage().startsWith("Creating server side helper classes are disabled"));
	}
}
