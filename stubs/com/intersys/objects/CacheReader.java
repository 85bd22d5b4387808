/*
 * Stand-in for the Caché Java binding's CacheReader, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

import java.io.StringReader;

public class CacheReader extends StringReader {

	public CacheReader(String text) {
		super(text);
	}
}
