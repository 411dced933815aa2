package com.dorlera.security.token;

/**
 * The identity token could not be verified.
 */
public class IllegalTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalTokenException() {
	}

}
