/*
 * Stand-in for the Caché Java binding's RelationshipObject, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes;

import java.util.List;

/** The objects of a relationship, numbered from 1. */
public class RelationshipObject {

	private final List<?> _items;

	public RelationshipObject(List<?> items) {
		_items = items;
	}

	public int _count() {
		return _items.size();
	}

	public Object get(int index) {
		return _items.get(index - 1);
	}
}
