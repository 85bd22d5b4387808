/*
 * Wraps one JDBC connection together with its workbench metadata and the lowercased database
 * product name. The is and supports checks use that name to tell UCanAccess, MySQL and Excel
 * connections apart. setSqlCon rebuilds the metadata and product name for each new connection, and
 * close closes the connection and clears the metadata through setSqlCon(null).
 */
package de.velvonia;

import java.sql.Connection;
import java.sql.SQLException;

import workbench.db.DbMetadata;
import workbench.db.WbConnection;

final class JdbcConnectionInfo {

	private String _databaseProductName;

	private Connection _sqlCon;
	private String _selectedSqlNamespace;
	private String _driverVersion;
	private DbMetadata _dbMetadata;
	
	public Connection getSqlCon() {
		return _sqlCon;
	}

	public void setSqlCon(Connection sqlCon) {
		this._sqlCon = sqlCon;
		// The metadata of the previous connection is released, whether it is cleared or replaced.
		if (this._dbMetadata != null) {
			this._dbMetadata.close();
			this._dbMetadata = null;
		}
		// On null the product name keeps its previous value, and only the metadata is cleared.
		if (this._sqlCon == null) {
      return;
		}
		try {
			WbConnection wbCon = new WbConnection("", sqlCon, null);
			this._dbMetadata	= wbCon.getMetadata();
			// Lowercasing makes the contains checks case-insensitive; for example, a product name
			// "UCanAccess" becomes "ucanaccess" and matches isAccess.
			this._databaseProductName = this._dbMetadata.getProductName().toLowerCase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	public DbMetadata getMetadata() {
		return this._dbMetadata;
	}

	public String getSelectedSqlNamespace() {
		return _selectedSqlNamespace;
	}

	public void setSelectedSqlNamespace(String selectedSqlNamespace) {
		this._selectedSqlNamespace = selectedSqlNamespace;
	}

	public void close() throws SQLException {
		if (this._sqlCon != null) {
			if (!this._sqlCon.isClosed()) {
				this._sqlCon.close();
			}
			setSqlCon(null);
		}
	}

  /**
   * @return true if the connected database is accessed through UCanAccess
   */
  public boolean isAccess() {
    // A null product name, as before any successful setSqlCon, throws inside the try and counts as
    // false.
    try {
      if (!this._databaseProductName.contains("ucanaccess")) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }
  
  /**
   * Same rule as isAccess: a missing product name yields false.
   */
  public boolean isMySQL() {
    try {
      if (!this._databaseProductName.contains("mysql")) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public boolean supportsCatalogs() {
    // Access and Excel connections never get setCatalog calls; an unknown product counts as neither.
    return !isAccess() && (this._databaseProductName == null || !this._databaseProductName.contains("microsoft excel"));
  }
}
