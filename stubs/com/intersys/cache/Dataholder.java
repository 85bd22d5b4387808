/*
 * Stand-in for the Caché Java binding's Dataholder, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.cache;

public class Dataholder {

	private final Object _value;

	public Dataholder(String value) {
		_value = value;
	}

	public Dataholder(boolean value) {
		_value = value;
	}

	public Dataholder(int value) {
		_value = value;
	}

	private Dataholder(Object value, boolean any) {
		_value = value;
	}

	public static Dataholder create(Object value) {
		return new Dataholder(value, true);
	}

	public Object getValue() {
		return _value;
	}

	public String getString() {
		return _value == null ? null : _value.toString();
	}

	public CacheObject getCacheObject() {
		return (CacheObject) _value;
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
