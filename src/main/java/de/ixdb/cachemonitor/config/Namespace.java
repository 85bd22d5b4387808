/*
 * Holds a namespace's name plus two flags, available and remote, which getNamespaces fills in and
 * callers print as markers.
 */
package de.ixdb.cachemonitor.config;

/**
 * One namespace of a server, as the managers list it.
 */
public class Namespace {

	private String _namespaceName;
	private boolean _available;
	private boolean _remote;

	public String getNamespaceName() {
		return _namespaceName;
	}

	public void setNamespaceName(String namespaceName) {
		_namespaceName = namespaceName;
	}

	public boolean isAvailable() {
		return _available;
	}

	public void setAvailable(boolean available) {
		_available = available;
	}

	public boolean isRemote() {
		return _remote;
	}

	public void setRemote(boolean remote) {
		_remote = remote;
	}
}
