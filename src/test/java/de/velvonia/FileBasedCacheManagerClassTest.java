/*
 * Tests FileBasedCacheManager's routine, class, export and import, mapped-table, description and
 * storage jobs against a Caché server prepared through TestSetup. setUp seeds a web URL in %SYS,
 * and in USER a Person table, a Secret table listed as hidden, and two routines. It then builds a
 * fresh manager for each test, which tearDown closes. Several tests switch the Server's version
 * string between calls to choose the manager's branch, because getServerversionAsDouble parses
 * that string anew on every call.
 */
package de.velvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ixdb.cachemonitor.config.Server;

import java.io.File;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileBasedCacheManager's routine and class jobs on the Caché stand-in. */
public class FileBasedCacheManagerClassTest {

	/**
	 * A TemporaryFolder, removed after each test, serves as the second export target.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private Server _srv;
	private FileBasedCacheManager _manager;

	@Before
	public void setUp() throws Exception {
		_srv = TestSetup.cacheServer();
		// This WebURL becomes the prefix of the schema URL asserted in
		// classTextTreeSchemaUrlAndDelete.
		TestSetup.serverSql(_srv, "%SYS", "INSERT INTO %SYS.CONFIG VALUES ('WebURL', 'http://cache:57772')");
		// SECRET is entered in %NS.HIDDEN so that it drops out of class lists. Hello.MAC has an
		// empty second line, which getSourceCode leaves out.
		TestSetup.serverSql(_srv, "USER", "CREATE TABLE SQLUser.Person(ID INT PRIMARY KEY, Name VARCHAR(20))", "INSERT INTO SQLUser.Person VALUES (1, 'Ada'), (2, 'Bob')",
				"CREATE TABLE SQLUser.Secret(ID INT)", "INSERT INTO %NS.HIDDEN VALUES ('User.SECRET')",
				"INSERT INTO %NS.ROUTINES VALUES ('Hello.MAC', 'Hello\n\n  write \"hi\"\n  quit\n'), ('Other.INT', '')");
		_manager = TestSetup.setUp(new FileBasedCacheManager(), _srv, new TestSetup.Listener(), new Properties());
	}

	@After
	public void tearDown() throws Exception {
		_manager.close();
	}

	@Test
	public void routinesInEachServerVersionBranchAndTheirCode() throws Exception {
		// These strings parse to 2013.1, 2011.1 and 0, the null counting as 0. Each one is the
		// assertion message, so a failure names the version.
		for (String version : new String[] { "2013.1", "2011.1", null }) {
			_srv.setServerversion(version);
			assertEquals(version, "[Hello.MAC, Other.INT]", TestSetup.rows(_manager.getRoutineList("USER"), 1).toString());
		}
		// The stored text is "Hello\n\n  write…", and the expected text has no empty line after
		// Hello.
		assertEquals("Hello\n  write \"hi\"\n  quit\n", _manager.getSourceCode("USER", "Hello.MAC"));
	}

	@Test
	public void classListHidesSystemAndHiddenClassesOutsideSys() throws Exception {
		// At 2013.1, USER lists only PERSON: SECRET is hidden, and system classes are left out
		// outside %SYS.
		_srv.setServerversion("2013.1");
		assertEquals("[User.PERSON]", TestSetup.rows(_manager.getClassList("USER"), 1).toString());
		List<String> sys = TestSetup.rows(_manager.getClassList("%SYS"), 1);
		assertTrue(sys.toString(), sys.contains("%SYS.USERS"));
		// 5.0 parses to 5.0, which is not greater than 5.0, and in this branch both the hidden and
		// the system classes appear.
		_srv.setServerversion("5.0");
		List<String> all = TestSetup.rows(_manager.getClassList("USER"), 1);
		assertTrue(all.toString(), all.contains("User.SECRET") && all.contains("%SYS.USERS"));
	}

	@Test
	public void classTextTreeSchemaUrlAndDelete() throws Exception {
		String text = _manager.getSourceCodeForClass("USER", "User.PERSON");
		// Table SQLUser.Person shows up as class User.PERSON, with its columns as properties in
		// upper case.
		assertTrue(text, text.startsWith("Class User.PERSON Extends %Persistent [ SqlTableName = PERSON ]\n{\nProperty ID As INTEGER;\nProperty NAME As CHARACTER VARYING;"));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("User.PERSON");
		_manager.fillClassInformation("USER", root);
		// Child 1 of the tree is the Fields node, and its child 1 is NAME, the column after ID.
		assertEquals("Fields", root.getChildAt(1).toString());
		assertEquals("NAME", root.getChildAt(1).getChildAt(1).toString());
		DefaultMutableTreeNode storage = (DefaultMutableTreeNode) root.getChildAt(3).getChildAt(0);
		assertEquals("Default: ^User.PERSOND ^User.PERSONI ^User.PERSONS", storage + ": " + storage.getChildAt(0) + " " + storage.getChildAt(1) + " " + storage.getChildAt(2));
		assertEquals("http://cache:57772/csp/user/User.PERSON.xsd", _manager.getClassSchemaURL("USER", "User.PERSON"));
		_srv.setServerversion("2013.1");
		_manager.deleteClass("USER", "User.PERSON");
		// The list comes back empty because PERSON is deleted and SECRET stays hidden.
		assertEquals("[]", TestSetup.rows(_manager.getClassList("USER"), 1).toString());
	}

	@Test
	public void exportImportAndCompileTwoClassesOfOnePackageIntoAnotherNamespace() throws Exception {
		TestSetup.serverSql(_srv, "USER", "CREATE ALIAS SQLUser.Person_Count FOR 'java.lang.Math.abs(int)'");
		File tmp = new File(System.getProperty("user.home"), ".cm" + File.separator + "clstmp");
		String file = _manager.exportClass(tmp, "USER", "User.PERSON");
		// The export path is the root, then the server's logical name, then the namespace, then
		// <class>.cls.
		assertEquals(new File(tmp, _srv.getLogicalName() + File.separator + "USER" + File.separator + "User.PERSON.cls").getAbsolutePath(), file);
		assertTrue(new File(_manager.exportClass(_folder.getRoot(), "USER", "User.PERSON")).isFile());
		_manager.importClass(new File(file), "TARGET");
		// Importing the same file a second time must not fail.
		_manager.importClass(new File(file), "TARGET");
		_manager.importClass(new File(_manager.exportClass(tmp, "USER", "User.SECRET")), "TARGET");
		// Class names are passed as one comma-separated string.
		_manager.compileClasses("User.PERSON,User.SECRET", "TARGET");
		_srv.setServerversion("2013.1");
		assertEquals("[User.PERSON, User.SECRET]", TestSetup.rows(_manager.getClassList("TARGET"), 1).toString());
	}

	@Test
	public void mappedTableShowsTheRowsAndSizesOfTheClassesOwnStorageInTheSourceNamespace() throws Exception {
		// This storage row, named Own, replaces the default globals of PERSON with ^PD, ^PI and
		// ^PS.
		TestSetup.serverSql(_srv, "USER", "INSERT INTO %NS.STORAGES VALUES ('User.PERSON', 'Own', '^PD', '^PI', '^PD', '^PS')");
		_manager.createMappedTable(_manager.getConnection("USER"), "SQLUser.Person", "TARGET");
		// The row is inserted into USER after the mapping, and the TARGET query below still
		// returns it, so the mapped table reads USER's data in place.
		TestSetup.serverSql(_srv, "USER", "INSERT INTO SQLUser.Person VALUES (3, 'Cy')");
		String text = _manager.getSourceCodeForClass("TARGET", "User.PERSON");
		assertTrue(text, text.startsWith("/// !! MAPPED TABLE !! Data location in ^|\"USER\"|PD\n"));
		assertEquals("[Ada, Bob, Cy]", TestSetup.rows(_manager.getConnection("TARGET").createStatement().executeQuery("SELECT Name FROM SQLUser.Person ORDER BY ID"), 1).toString());
		Map<String, String> storage = _manager.getStorageInfo("TARGET", "SQLUser", "Person");
		// Keys carry a trailing space, and values join allocated and used sizes with a backslash,
		// the globals named by an extended reference to USER.
		assertEquals("|\"USER\"|PI Allocated 0.007813 MB\\Used 0.000010 MB", storage.get("Index "));
		assertTrue(storage.toString(), storage.get("Stream ").startsWith("|\"USER\"|PS "));
	}

	@Test
	public void descriptionsOfTableAndColumn() throws Exception {
		_manager.updateTableDesc(_manager.getConnection("USER"), "SQLUser", "Person", "People we know");
		// The lower-case "name" still finds column NAME.
		_manager.updateTableColumnDesc(_manager.getConnection("USER"), "SQLUser", "Person", "name", "Their name");
		assertTrue(_manager.getSourceCodeForClass("USER", "User.PERSON").startsWith("/// People we know\n"));
		ResultSet fields = _manager.getTableFields("USER", "SQLUser", "Person");
		// Column 5 holds the column description: null for ID and the new text for NAME.
		assertEquals("[null, Their name]", TestSetup.rows(fields, 5).toString());
	}

	@Test
	public void storageInfoOfOneAndOfSeveralStorages() throws Exception {
		Map<String, String> info = _manager.getStorageInfo("USER", "SQLUser", "Person");
		// 8 bytes / 1048576 = 0.00000763 MB, which formats as "0.000008" with Locale.ROOT.
		String used = String.format(java.util.Locale.ROOT, "%.6f", 8 / 1048576.0);
		assertEquals("User.PERSOND Allocated 0.007813 MB\\Used " + used + " MB", info.get("Data "));
		assertEquals(info.get("Data "), info.get("Id "));
		// With two storages, the keys gain "(1)" and "(2)", and the empty stream of storage B
		// yields "".
		TestSetup.serverSql(_srv, "USER", "INSERT INTO %NS.STORAGES VALUES ('User.PERSON', 'A', '^PA', '^PI', '^PA', ''), ('User.PERSON', 'B', '^PB', '', '', '')");
		info = _manager.getStorageInfo("USER", "SQLUser", "Person");
		assertEquals("PA Allocated 0.007813 MB\\Used " + used + " MB", info.get("Data (1)"));
		assertEquals("PB Allocated 0.007813 MB\\Used " + used + " MB", info.get("Data (2)"));
		assertEquals("", info.get("Stream (2)"));
	}
}
