package de.velvonia.core;

import java.awt.Component;

/**
 * Receives the errors and status messages of a manager; implemented by the manager's caller.
 */
public interface IMessageListener {

	/**
	 * Gets errors that the manager reports instead of throwing, such as a wrong login or disabled
	 * helper classes.
	 */
	void handle(Exception e);

	void sendStatusMsg(String msg);

	/** @return the parent component of the login dialog */
	Component getParentComp();
}
