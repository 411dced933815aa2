package com.dorlera.util;

/**
 * ConnectionManager defines the basics for managing external connections as
 * JDBC.
 */
public interface ConnectionManager {
	/**
	 * Closes the connection.
	 */
	public void close();

	/**
	 * Tests if the connection is still alive.
	 *
	 * @return {@code true} if still connected.
	 */
	public boolean isConnected();

	/**
	 * Indicates whether connection is opened.
	 *
	 * @return True if connection is opened.
	 */
	public boolean isOpen();
	
	/**
	 * Opens the connection.
	 *
	 * @throws ConnectionManagerException
	 *             if the connection could not be opened.
	 */
	public void open() throws ConnectionManagerException;
}
