/*
 * Stand-in for the Caché Java binding's ObjectServerInfo, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.objects;

public class ObjectServerInfo {

	public String cacheSystemVersion;
	public String cacheObjectVersion;
	public int protocolServerVersion;
	public int protocolClientVersion;
	public int processNumber;
	public boolean isUnicode;
	public boolean clientVersionSupported;
	public String connectionInfo;
	public String webURL;
	public String namespace;
}
