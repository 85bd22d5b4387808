/*
 * Drives a FileBasedCacheManager against a new Caché server from TestSetup.cacheServer. Before
 * each test, setUp seeds namespace USER with a three-row Person table, an index on Name and two
 * cached query rows. Each test calls manager jobs and checks their result sets as strings, built
 * by TestSetup.rows from the chosen columns. Some tests change the server's version or helper flag
 * on the same Server object that the manager was given, then call the manager again. tearDown
 * closes the manager after each test.
 */
package de.velvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixdb.cachemonitor.config.Server;
import de.velvonia.metaengine.schema.DBTrigger;

import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FileBasedCacheManager's table, cached query and plan jobs on the Caché stand-in. */
public class FileBasedCacheManagerTableTest {

	/**
	 * The same instance is passed to the manager in setUp, so setServerversion and
	 * setCreateHelperClassesOnServer in a test change the object the manager holds.
	 */
	private Server _srv;
	private TestSetup.Listener _listener;
	private FileBasedCacheManager _manager;

	@Before
	public void setUp() throws Exception {
		_srv = TestSetup.cacheServer();
		// The names Ada, Bob, Ada give the counts that later assertions expect, such as two rows
		// for Name = 'Ada'. Only cls1 names table Person, so purging Person should leave cls2
		// alone.
		TestSetup.serverSql(_srv, "USER", "CREATE TABLE SQLUser.Person(ID INT PRIMARY KEY, Name VARCHAR(20))", "CREATE INDEX NameIdx ON SQLUser.Person(Name)",
				"INSERT INTO SQLUser.Person VALUES (1, 'Ada'), (2, 'Bob'), (3, 'Ada')",
				"INSERT INTO %NS.CACHEDQUERIES(ROUTINE, SCHEMANAME, TABLENAME, QUERYTEXT) VALUES ('%sqlcq.USER.cls1', 'SQLUser', 'Person', 'SELECT Name FROM Person'),"
						+ " ('%sqlcq.USER.cls2', 'SQLUser', 'Other', 'SELECT 1 FROM Other')");
		_listener = new TestSetup.Listener();
		_manager = TestSetup.setUp(new FileBasedCacheManager(), _srv, _listener, new Properties());
	}

	@After
	public void tearDown() throws Exception {
		_manager.close();
	}

	@Test
	public void catalogOfTableViewTriggerAndProcedure() throws Exception {
		// These are created through a separate connection to the server, so the manager can only
		// see them by reading the catalog.
		TestSetup.serverSql(_srv, "USER", "CREATE VIEW SQLUser.Adas AS SELECT ID FROM SQLUser.Person WHERE Name = 'Ada'", "CREATE ALIAS SQLUser.Person_Count FOR 'java.lang.Math.abs(int)'",
				"CREATE TRIGGER SQLUser.New_Row BEFORE INSERT ON SQLUser.Person FOR EACH ROW AS $$org.h2.api.Trigger create() { return (c, o, n) -> { }; }$$");
		assertEquals("[ID INTEGER, NAME CHARACTER VARYING]", TestSetup.rows(_manager.getTableFields("USER", "SQLUser", "Person"), 1, 2).toString());
		assertTrue(TestSetup.rows(_manager.getIndexes("USER", "SQLUser", "Person"), 1, 2).toString().matches("\\[NAMEIDX INDEX, PRIMARY_KEY_\\w+ PRIMARY KEY\\]"));
		assertTrue(TestSetup.rows(_manager.getSourceOfSQLView("USER", "SQLUser.Adas"), 1).toString().contains("WHERE \"NAME\" = 'Ada'"));
		// No selectivity is stored before tuneTable, so both fields read null here; the test at
		// tuneTable shows ID 1 and NAME 50.0000% afterwards.
		assertEquals("[ID null, NAME null]", TestSetup.rows(_manager.getFieldCurrentSelectivity("USER", "SQLUser", "Person"), 1, 2).toString());
		// The calculated values already match what tuneTable stores later, though nothing has been
		// stored at this point.
		assertEquals("[ID 1, NAME 50.0000%]", TestSetup.rows(_manager.getFieldCalcSelectivity("USER", "SQLUser", "Person"), 1, 2).toString());
		assertTrue(TestSetup.rows(_manager.getConstraints("USER", "SQLUser", "Person"), 1, 2).toString().endsWith(" PRIMARY KEY]"));
		assertEquals("[NEW_ROW INSERT]", TestSetup.rows(_manager.getTriggers("USER", "SQLUser", "Person"), 1, 2).toString());
		// The trigger is asked for in mixed case as New_Row, but its name, event and timing come
		// back in upper case; it is Person's only trigger, so its order is 1.
		DBTrigger trigger = _manager.loadDBTrigger(_manager.getConnection("USER"), "SQLUser", "Person", "New_Row");
		assertEquals("NEW_ROW INSERT BEFORE 1", trigger.getTriggerName() + " " + trigger.getEvent() + " " + trigger.getEvent_type() + " " + trigger.getOrder());
		assertTrue(trigger.getTrigger_code(), trigger.getTrigger_code().startsWith("CREATE FORCE TRIGGER \"SQLUSER\".\"NEW_ROW\" BEFORE INSERT"));
		assertEquals("[PERSON_COUNT FUNCTION]", TestSetup.rows(_manager.getProcedureInfo("USER", "SQLUser", "Person_Count"), 1, 2).toString());
	}

	@Test
	public void tuneQueryToTableRebuildDropAndPurge() throws Exception {
		assertEquals("2", _manager.tuneTable("USER", "SQLUser.Person"));
		assertEquals("[ID 1, NAME 50.0000%]", TestSetup.rows(_manager.getFieldCurrentSelectivity("USER", "SQLUser", "Person"), 1, 2).toString());
		// The returned "2" matches the two Ada rows, IDs 1 and 3, which the next line reads back
		// from the new table.
		assertEquals("2", _manager.queryToTable("USER", "SQLUser.Adas", "SELECT * FROM SQLUser.Person WHERE Name = 'Ada'"));
		assertEquals("[1 Ada, 3 Ada]", TestSetup.rows(_manager.executeQuery("SELECT * FROM SQLUser.Adas ORDER BY ID"), 1, 2).toString());
		TestSetup.serverSql(_srv, "USER", "CREATE TABLE SQLUser.Stock_Move(ID INT PRIMARY KEY, Item VARCHAR(20))", "CREATE INDEX ItemIdx ON SQLUser.Stock_Move(Item)");
		assertEquals("1", _manager.rebuildIndices("USER", "SQLUser.Stock_Move"));
		assertEquals("1", _manager.dropTable("USER", "SQLUser.Adas"));
		// Catalog names are stored in upper case, so the lookup uses SQLUSER and ADAS; an empty
		// list means the table is gone.
		assertEquals("[]", TestSetup.rows(_manager.getConnection("USER").getMetaData().getTables(null, "SQLUSER", "ADAS", null), 3).toString());
		// Purging by table removes only cls1, the cached query on Person.
		assertEquals("1", _manager.purgeForTable("USER", "SQLUser.Person"));
		assertEquals("[%sqlcq.USER.cls2 Other]", TestSetup.rows(_manager.getCachedQueryInfo("USER"), 1, 2).toString());
	}

	@Test
	public void tuneTableRunsInItsNamespace() throws Exception {
		// The table exists only in namespace OTHER, so this passes only if tuneTable runs in the
		// namespace it is given and not the default USER.
		TestSetup.serverSql(_srv, "OTHER", "CREATE TABLE SQLUser.Item(ID INT)");
		assertEquals("1", _manager.tuneTable("OTHER", "SQLUser.Item"));
	}

	@Test
	public void cachedQueryDetailInBothBranchesAndPurge() throws Exception {
		assertEquals("[%sqlcq.USER.cls1 Person, %sqlcq.USER.cls2 Other]", TestSetup.rows(_manager.getCachedQueryInfo("USER"), 1, 2).toString());
		// Versions 2013.1 and 5.0 select the two branches of getCachedQueryInfoDetail, and both
		// must return the same query text.
		_srv.setServerversion("2013.1");
		assertEquals("SELECT Name FROM Person", _manager.getCachedQueryInfoDetail("USER", "%sqlcq.USER.cls1"));
		_srv.setServerversion("5.0");
		assertEquals("SELECT Name FROM Person", _manager.getCachedQueryInfoDetail("USER", "%sqlcq.USER.cls1"));
		assertEquals("1", _manager.purgeForRoutine("USER", "%sqlcq.USER.cls1"));
		assertEquals("[%sqlcq.USER.cls2 Other]", TestSetup.rows(_manager.getCachedQueryInfo("USER"), 1, 2).toString());
	}

	@Test
	public void planCreatesItsHelperOnFirstUse() throws Exception {
		// The first plan creates the helper and sends one status message. The second call must
		// return the same plan without sending another, so the helper is created only once.
		_srv.setCreateHelperClassesOnServer(true);
		Connection con = _manager.getConnection("USER");
		String plan = _manager.getExecutionPlan(con, "USER", "SELECT ID FROM SQLUser.Person WHERE Name = 'Ada'");
		assertTrue(plan, plan.contains("/* SQLUSER.NAMEIDX: NAME = 'Ada' */"));
		assertEquals(1, _listener.messages.size());
		assertEquals(plan, _manager.getExecutionPlan(con, "USER", "SELECT ID FROM SQLUser.Person WHERE Name = 'Ada'"));
		assertEquals(1, _listener.messages.size());
	}

	@Test
	public void planIsRefusedWhenHelpersAreDisabled() throws Exception {
		// The helper flag is left unset here, so the plan is refused: null comes back and the
		// reason goes to the listener.
		assertNull(_manager.getExecutionPlan(_manager.getConnection("USER"), "USER", "SELECT 1"));
		assertTrue(_listener.errors.get(0).getMessage().startsWith("Creating server side helper classes are disabled"));
	}
}
