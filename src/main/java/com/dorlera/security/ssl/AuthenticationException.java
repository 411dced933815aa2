package com.dorlera.security.ssl;

/**
 * Authentication material could not be prepared.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(Throwable cause) {
		super(cause);
	}
}
