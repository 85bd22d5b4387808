/*
 * Stand-in for the Caché Java binding's StringHolder, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

public class StringHolder {

	public String value;

	public StringHolder(String value) {
		this.value = value;
	}

	public void set(String value) {
		this.value = value;
	}
}
