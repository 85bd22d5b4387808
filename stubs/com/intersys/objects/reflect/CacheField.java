/*
 * Stand-in for the Caché Java binding's CacheField, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects.reflect;

public class CacheField {

	private final String _name;

	CacheField(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
