/*
 * Stand-in for the Caché Java binding's Id, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

public class Id {

	private final String _id;

	public Id(String id) {
		_id = id;
	}

	@Override
	public String toString() {
		return _id;
	}
}
