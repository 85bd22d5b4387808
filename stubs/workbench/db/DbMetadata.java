/*
 * Stand-in for SQL Workbench/J's DbMetadata, not the real library: only what the back end calls.
 */
package workbench.db;

import java.sql.Connection;
import java.sql.SQLException;

public class DbMetadata {

	private final String _productName;

	DbMetadata(Connection con) throws SQLException {
		_productName = con.getMetaData().getDatabaseProductName();
	}

	public String getProductName() {
		return _productName;
	}

	public void close() {
	}
}
