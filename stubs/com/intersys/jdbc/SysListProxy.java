/*
 * Stand-in for the Caché Java binding's SysListProxy, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.jdbc;

public class SysListProxy {

	public static Object createSysList() {
		return new SysList();
	}

	public static void setRawBytes(SysList list, byte[] raw) {
		list.setRawBytes(raw);
	}

	public static int countItems(SysList list) {
		return list.countItems();
	}

	/** @return the data bytes of the element, null for an undefined one */
	public static byte[] getByte(SysList list, int index) {
		return list.getByte(index);
	}
}
