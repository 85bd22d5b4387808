/*
 * Stand-in for the Caché Java binding's Persistent, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes;

/** An object opened on the stand-in server, known by its id. */
public class Persistent {

	private final String _id;

	public Persistent(String className, String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}
}
