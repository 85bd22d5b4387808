package de.velvonia;

/**
 * One entry of the server's lock table, made from one line of the lock helper CM.M1: process id,
 * lock name and mode, separated by tabs.
 */
public final class LockItem {

	private String _pid;
	private String _lockName;
	private String _mode;

	public LockItem(String line) {
		// split drops trailing empty fields, so a line ending in an empty mode has fewer than
		// three fields.
		String[] fields = line.split("\t");
		// With fewer than three fields every field stays null and isValid is false.
		if (fields.length >= 3) {
			// Only the pid is trimmed; lock name and mode are kept as given.
			_pid = fields[0].trim();
			_lockName = fields[1];
			_mode = fields[2];
		}
	}

	/** @return true when the line held a process id, a lock name and a mode */
	public boolean isValid() {
		// E.g. "42\t^Order\tExclusive" is valid; "42\t\tExclusive" is not, the lock name being
		// empty.
		return _pid != null && _pid.matches("\\d+") && _lockName.length() > 0;
	}

	public String getPid() {
		return _pid;
	}

	public String getLockName() {
		return _lockName;
	}

	public String getMode() {
		return _mode;
	}
}
