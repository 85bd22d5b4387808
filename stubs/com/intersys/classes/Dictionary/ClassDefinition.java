/*
 * Stand-in for the Caché Java binding's ClassDefinition, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes.Dictionary;

import com.intersys.classes.RelationshipObject;
import com.intersys.jdbc.StandInServer;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A class's definition: its table's description, columns and storages. */
public class ClassDefinition {

	private final Database _db;
	private final String _name;
	private final String _table;
	private String _description;

	private ClassDefinition(Database db, String name, String table) {
		_db = db;
		_name = name;
		_table = table;
	}

	public static Object _open(Database db, Id id) throws SQLException, CacheException {
		PreparedStatement stat = StandInServer.prepare(db.connection(),
				"SELECT ID, '\"'||SQLSCHEMANAME||'\".\"'||SQLTABLENAME||'\"', DESCRIPTION FROM \"%Dictionary\".CLASSDEFINITION WHERE UPPER(ID)=UPPER(?)", id.toString());
		try {
			ResultSet rs = stat.executeQuery();
			if (!rs.next()) {
				throw new CacheException("Class '" + id + "' does not exist");
			}
			ClassDefinition cd = new ClassDefinition(db, rs.getString(1), rs.getString(2));
			cd._description = rs.getString(3);
			return cd;
		} finally {
			stat.close();
		}
	}

	public void setDescription(String description) {
		_description = description;
	}

	public RelationshipObject getStorages() throws SQLException {
		PreparedStatement stat = StandInServer.prepare(_db.connection(), "SELECT * FROM \"%NS\".ALLSTORAGES WHERE CLASSNAME=? ORDER BY NAME", _name);
		ResultSet rs = stat.executeQuery();
		List<StorageDefinition> storages = new ArrayList<StorageDefinition>();
		while (rs.next()) {
			storages.add(new StorageDefinition(_db, _name, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)));
		}
		stat.close();
		return new RelationshipObject(storages);
	}

	public RelationshipObject getProperties() throws SQLException {
		PreparedStatement stat = StandInServer.prepare(_db.connection(), "SELECT c.COLUMN_NAME, c.REMARKS FROM INFORMATION_SCHEMA.COLUMNS c"
				+ " WHERE '\"'||c.TABLE_SCHEMA||'\".\"'||c.TABLE_NAME||'\"'=? ORDER BY c.ORDINAL_POSITION", _table);
		ResultSet rs = stat.executeQuery();
		List<PropertyDefinition> properties = new ArrayList<PropertyDefinition>();
		while (rs.next()) {
			properties.add(new PropertyDefinition(_db, _table, rs.getString(1), rs.getString(2)));
		}
		stat.close();
		return new RelationshipObject(properties);
	}

	public void save() throws SQLException {
		StandInServer.update(_db.connection(), "COMMENT ON TABLE " + _table + " IS ?", _description);
	}

	/**
	 * In this stub, _save only calls save(), which writes just the description as a COMMENT ON
	 * TABLE. In the Caché binding, _save stores the whole class definition.
	 */
	public void _save() throws SQLException {
		save();
	}
}
