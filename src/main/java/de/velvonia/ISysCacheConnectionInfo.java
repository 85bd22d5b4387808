/*
 * Holds an SQL connection to a Caché server, an object-binding Database built lazily on top of it,
 * and the workbench metadata derived from it. Setting a new SQL connection drops the cached
 * Database and rebuilds the metadata. close shuts the Database before the SQL connection, then
 * clears the rest of the state through setSqlCon(null).
 */
package de.velvonia;

import com.intersys.cache.jbind.JBindDatabase;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;

import java.sql.Connection;
import java.sql.SQLException;

import workbench.db.DbMetadata;
import workbench.db.WbConnection;

final class ISysCacheConnectionInfo {

	private Connection _sqlCon;
	
	public Connection getSqlCon() {
		return _sqlCon;
	}

	public void setSqlCon(Connection sqlCon) {
		this._sqlCon = sqlCon;
		// The Database was bound to the old connection, so it is dropped here; getDbCon builds a
		// new one on its next call.
		this._dbCon = null;
		// The metadata of the previous connection is released, whether it is cleared or replaced.
		if (this._dbMetadata != null) {
			this._dbMetadata.close();
			this._dbMetadata = null;
		}
		if (this._sqlCon == null) {
			return;
		}
		// If building the metadata fails, the connection stays set but getMetadata returns null.
		try {
			WbConnection wbCon = new WbConnection("", sqlCon, null);
			this._dbMetadata	= wbCon.getMetadata();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	public DbMetadata getMetadata() {
		return this._dbMetadata;
	}

	/**
	 * Lazily creates the object database connection on top of the SQL connection.
	 * @throws CacheException 
	 */
	public Database getDbCon() throws CacheException {
		if (null == this._dbCon) {
			this._dbCon = JBindDatabase.getDatabase(this._sqlCon);
		}
		return _dbCon;
	}


	public String getSelectedSqlNamespace() {
		return _selectedSqlNamespace;
	}

	public void setSelectedSqlNamespace(String selectedSqlNamespace) {
		this._selectedSqlNamespace = selectedSqlNamespace;
	}

	public void close() throws SQLException {
		// The Database is closed before the SQL connection it was built on. A failure here is
		// wrapped as SQLException and returns before the SQL connection below is closed.
		if (this._dbCon != null) {
			try {
				if (!this._dbCon.isLowLevelConnectionClosed()) {
					this._dbCon.close();
				}
				this._dbCon = null;
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}
		if (this._sqlCon != null) {
			if (!this._sqlCon.isClosed()) {
				this._sqlCon.close();
			}
			setSqlCon(null);
		}
	}

	private Database _dbCon;
	private String _selectedSqlNamespace;
	private String _driverVersion;
	private DbMetadata _dbMetadata;

}
