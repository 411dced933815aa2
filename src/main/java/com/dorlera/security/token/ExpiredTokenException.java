package com.dorlera.security.token;

/**
 * The identity token has exceeded its lifetime.
 */
public class ExpiredTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpiredTokenException() {
	}

}
