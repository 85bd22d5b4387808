package de.velvonia;

/**
 * One catalog query of the server, called as a JDBC stored procedure with schema and table (or
 * view) as its two arguments.
 */
final class APICall {

	private final String _query;

	APICall(String query) {
		_query = query;
	}

	/** @return the JDBC call of the query */
	String getSPCall() {
		// E.g. ViewInfo gives "{call %SQL_Manager.ViewInfo(?,?)}"; the caller binds schema and
		// table to the two placeholders.
		return "{call %SQL_Manager." + _query + "(?,?)}";
	}
}
