/*
 * Stand-in for the Caché Java binding's StorageDefinition, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes.Dictionary;

import com.intersys.jdbc.StandInServer;
import com.intersys.objects.Database;

import java.sql.SQLException;

/** A storage of a class and the globals it uses. */
public class StorageDefinition {

	private final Database _db;
	private final String _className;
	private final String _name;
	private String _dataLocation;
	private String _indexLocation;
	private String _idLocation;
	private String _streamLocation;

	StorageDefinition(Database db, String className, String name, String data, String index, String id, String stream) {
		_db = db;
		_className = className;
		_name = name;
		_dataLocation = data;
		_indexLocation = index;
		_idLocation = id;
		_streamLocation = stream;
	}

	public String getName() {
		return _name;
	}

	public String getDataLocation() {
		return _dataLocation;
	}

	public void setDataLocation(String location) {
		_dataLocation = location;
	}

	public String getIndexLocation() {
		return _indexLocation;
	}

	public void setIndexLocation(String location) {
		_indexLocation = location;
	}

	public String getIdLocation() {
		return _idLocation;
	}

	public void setIdLocation(String location) {
		_idLocation = location;
	}

	public String getStreamLocation() {
		return _streamLocation;
	}

	public void setStreamLocation(String location) {
		_streamLocation = location;
	}

	public void save() throws SQLException {
		StandInServer.update(_db.connection(), "MERGE INTO \"%NS\".STORAGES KEY(CLASSNAME, NAME) VALUES(?, ?, ?, ?, ?, ?)", _className, _name, _dataLocation,
				_indexLocation, _idLocation, _streamLocation);
	}
}
