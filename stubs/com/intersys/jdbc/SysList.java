/*
 * Stand-in for the Caché Java binding's SysList, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A value in $ListBuild format: each element is a length byte (counting itself), a type byte and
 * the data; a length of 1 is an undefined element. Short elements only.
 */
public class SysList {

	private final List<byte[]> _items = new ArrayList<byte[]>();

	void setRawBytes(byte[] raw) {
		_items.clear();
		int pos = 0;
		while (pos < raw.length) {
			int len = raw[pos] & 0xff;
			_items.add(len == 1 ? null : Arrays.copyOfRange(raw, pos + 2, pos + len));
			pos += len;
		}
	}

	int countItems() {
		return _items.size();
	}

	byte[] getByte(int index) {
		return _items.get(index);
	}
}
