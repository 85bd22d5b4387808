/*
 * Stand-in for SQL Workbench/J's WbConnection, not the real library: only what the back end calls.
 */
package workbench.db;

import java.sql.Connection;
import java.sql.SQLException;

public class WbConnection {

	private final Connection _sqlConnection;

	public WbConnection(String id, Connection con, Object profile) {
		// This stub drops id and profile, whereas SQL Workbench/J's WbConnection keeps both.
		_sqlConnection = con;
	}

	public DbMetadata getMetadata() throws SQLException {
		return new DbMetadata(_sqlConnection);
	}
}
