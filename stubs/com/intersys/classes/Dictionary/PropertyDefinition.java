/*
 * Stand-in for the Caché Java binding's PropertyDefinition, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes.Dictionary;

import com.intersys.jdbc.StandInServer;
import com.intersys.objects.Database;

import java.sql.SQLException;

/** A property of a class: a column of its table, whose SQL field name is the property's name. */
public class PropertyDefinition {

	private final Database _db;
	private final String _table;
	private final String _name;
	private String _description;

	PropertyDefinition(Database db, String table, String name, String description) {
		_db = db;
		_table = table;
		_name = name;
		_description = description;
	}

	public String getName() {
		return _name;
	}

	/** @return null: the column is named as the property */
	public String getSqlFieldName() {
		return null;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void _save() throws SQLException {
		StandInServer.update(_db.connection(), "COMMENT ON COLUMN " + _table + ".\"" + _name + "\" IS ?", _description);
	}
}
