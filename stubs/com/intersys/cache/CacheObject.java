/*
 * Stand-in for the Caché Java binding's CacheObject, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.cache;

/** An object that a class method returned; here a character stream. */
public class CacheObject {

	private final Object _javaInstance;

	public CacheObject(Object javaInstance) {
		_javaInstance = javaInstance;
	}

	public Object newJavaInstance() {
		return _javaInstance;
	}
}
