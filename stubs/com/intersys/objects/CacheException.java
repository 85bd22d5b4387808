/*
 * Stand-in for the Caché Java binding's CacheException, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

public class CacheException extends Exception {

	public CacheException(String msg) {
		super(msg);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}
}
